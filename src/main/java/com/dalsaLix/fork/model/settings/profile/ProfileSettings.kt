package com.dalsaLix.fork.model.settings.profile

import com.dalsaLix.fork.enums.ProfileDataField
import com.dalsaLix.fork.enums.ProfileFeatureField
import com.dalsaLix.fork.enums.ProfileIdType
import com.dalsaLix.fork.model.settings.base.ISettings

/**
 * Профильные настройки открываемого профиля.
 *
 * @property idType  Тип идентификатора профиля.
 * @property applyToOtherProfiles  Применять скрытие данных и к другим профилям.
 * @property hiddenDataFields  Скрытые поля в блоке данных.
 * @property hiddenFeatureFields  Скрытые элементы в блоке функций.
 */
data class ProfileSettings(
    val idType: ProfileIdType,
    val applyToOtherProfiles: Boolean,
    val hiddenDataFields: Set<ProfileDataField>,
    val hiddenFeatureFields: Set<ProfileFeatureField>
) : ISettings {

    // region Тип ID

    // endregion
    // region Всё поле данных: показать всё ⇄ скрыть

    val isShowDataEnabled: Boolean
        get() = hiddenDataFields.size < ProfileDataField.entries.size

    fun setIdType(newValue: ProfileIdType): ProfileSettings =
        copy(idType = newValue)

    /**
     * «Показать данные» включено, пока видно хотя бы одно поле.
     * Если включено — переключение скрывает все поля; иначе — показывает все.
     */
    fun toggleShowDataEnabled(): ProfileSettings = copy(
        hiddenDataFields = if (isShowDataEnabled) {
            // Hiding everything makes isShowDataEnabled false, so the next toggle clears the set.
            // A partly hidden set still counts as enabled, so it gets fully hidden here.
            ProfileDataField.entries.toSet()
        } else {
            emptySet()
        }
    )

    fun toggleApplyToOtherProfiles(): ProfileSettings =
        copy(applyToOtherProfiles = !applyToOtherProfiles)

    fun isDataFieldEnabled(field: ProfileDataField): Boolean =
        field !in hiddenDataFields

    /**
     * Flips exactly one field, so calling twice with the same field restores the original set.
     */
    fun toggleDataField(field: ProfileDataField): ProfileSettings = copy(
        hiddenDataFields = if (field in hiddenDataFields) hiddenDataFields - field
        else hiddenDataFields + field
    )

    /**
     * Stays within 0..entries.size because hiddenDataFields is a set of the same enum; with 5
     * entries and 2 hidden this gives 3.
     */
    val enabledDataFieldsCount: Int
        get() = ProfileDataField.entries.size - hiddenDataFields.size

    /**
     * Решение о видимости поля по профилю.
     * С включённым [applyToOtherProfiles] скрытие распространяется на все профили; иначе — только
     * на [isCurrentProfile].
     */
    fun isDataFieldHiddenFor(field: ProfileDataField, isCurrentProfile: Boolean): Boolean =
        field in hiddenDataFields && (isCurrentProfile || applyToOtherProfiles)

    // endregion
    // region Функции: показать всё ⇄ скрыть

    val isShowFeaturesEnabled: Boolean
        get() = hiddenFeatureFields.size < ProfileFeatureField.entries.size

    /**
     * «Показать функции» включено, пока виден хотя бы один элемент.
     * Если включено — переключение скрывает все элементы; иначе — показывает все.
     */
    fun toggleShowFeaturesEnabled(): ProfileSettings = copy(
        hiddenFeatureFields = if (isShowFeaturesEnabled) {
            ProfileFeatureField.entries.toSet()
        } else {
            emptySet()
        }
    )

    fun isFeatureFieldEnabled(field: ProfileFeatureField): Boolean =
        field !in hiddenFeatureFields

    /**
     * Returns a new instance and leaves this object's set unchanged.
     */
    fun toggleFeatureField(field: ProfileFeatureField): ProfileSettings = copy(
        hiddenFeatureFields = if (field in hiddenFeatureFields) {
            hiddenFeatureFields - field
        } else {
            hiddenFeatureFields + field
        }
    )

    val enabledFeatureFieldsCount: Int
        get() = ProfileFeatureField.entries.size - hiddenFeatureFields.size

    /**
     * Unlike isDataFieldHiddenFor, feature hiding has no per-profile rule and ignores
     * applyToOtherProfiles.
     */
    fun isFeatureFieldHidden(field: ProfileFeatureField): Boolean =
        field in hiddenFeatureFields

    // endregion
}
