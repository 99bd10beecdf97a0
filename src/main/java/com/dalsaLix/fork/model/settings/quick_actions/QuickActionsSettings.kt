package com.dalsaLix.fork.model.settings.quick_actions

import com.dalsaLix.fork.enums.MessageGestureType
import com.dalsaLix.fork.enums.MessageQuickAction
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.model.settings.base.ISettings
import org.telegram.messenger.R

/**
 * Настройки быстрых действий для жестов над сообщениями.
 *
 * @property ownActions Действие для жеста в своём случае; по умолчанию для ключа берётся
 * [MessageGestureType.getDefaultAction], пока пользователь не выбрал другое.
 * @property otherActions Действие для жеста в чужом случае; по умолчанию для ключа берётся
 * [MessageGestureType.getDefaultAction], пока пользователь не выбрал другое.
 * @property disabledOwnGestures
 * Отключённые жесты для своего случая.
 * @property disabledOtherGestures
 * Отключённые жесты для чужого случая.
 */
data class QuickActionsSettings(
    val ownActions: Map<MessageGestureType, MessageQuickAction>,
    val otherActions: Map<MessageGestureType, MessageQuickAction>,
    val disabledOwnGestures: Set<MessageGestureType>,
    val disabledOtherGestures: Set<MessageGestureType>
) : ISettings {

    // region Привязка действия к жесту

    /**
     * Возвращает действие для пары «свой/чужой — жест», с откатом к [MessageGestureType.getDefaultAction],
     * если в настройках нет записи или сохранённое действие недоступно.
     */
    fun getAction(gesture: MessageGestureType, own: Boolean): MessageQuickAction =
        (if (own) ownActions else otherActions)[gesture]
            ?.takeIf { it.isAvailableFor(own) }
            ?: gesture.defaultAction

    /**
     * Включён ли жест для своего или чужого случая.
     */
    fun isEnabled(gesture: MessageGestureType, own: Boolean): Boolean =
        gesture !in (if (own) disabledOwnGestures else disabledOtherGestures)

    /**
     * Действие для выполнения, либо `null`, если жест отключён.
     */
    fun getEnabledAction(gesture: MessageGestureType, own: Boolean): MessageQuickAction? =
        if (isEnabled(gesture, own)) getAction(gesture, own) else null

    /**
     * Подпись значения для опции: «Выкл.», если жест отключён, иначе выбранное действие.
     */
    fun getValueTitle(gesture: MessageGestureType, own: Boolean): String =
        if (isEnabled(gesture, own)) {
            // getAction falls back to the gesture's default when no action is stored or the stored
            // one is not available for this side, so the title can differ from what setAction
            // stored.
            getAction(gesture, own).title
        } else {
            // A disabled gesture shows the off label even when an action is stored for it;
            // setEnabled leaves the action maps alone, so that action returns when the gesture is
            // enabled again.
            forkString(R.string.folder_tabs_sorting_settings_item_value_off)
        }

    // endregion
    // region Обновления

    /**
     * Меняет действие жеста для выбранного случая ([own]); второй не задевается.
     *
     * @return Копия настроек с обновлённым действием.
     */
    fun setAction(
        gesture: MessageGestureType,
        own: Boolean,
        action: MessageQuickAction
    ): QuickActionsSettings = if (own) {
        // The action is stored without an isAvailableFor check; an unavailable choice stays in the
        // map, but getAction passes over it and returns the default.
        copy(ownActions = ownActions + (gesture to action))
    } else {
        copy(otherActions = otherActions + (gesture to action))
    }

    /**
     * Включает или отключает жест для выбранного случая ([own]). Пересчитывает отключённый
     * набор, набор другого случая не трогает.
     *
     * @return Копия настроек с обновлённым набором отключённых жестов.
     */
    fun setEnabled(
        gesture: MessageGestureType,
        own: Boolean,
        enabled: Boolean
    ): QuickActionsSettings {
        val current = if (own) disabledOwnGestures else disabledOtherGestures
        // Set minus and plus make this idempotent: enabling an enabled gesture or disabling a
        // disabled one yields an equal set.
        val updated = if (enabled) current - gesture else current + gesture
        // Only the set chosen by own is replaced; the other side's set and both action maps stay
        // as they are.
        return if (own) copy(disabledOwnGestures = updated) else copy(disabledOtherGestures = updated)
    }

    /**
     * Переключает состояние жеста для выбранного случая ([own]).
     */
    fun toggleEnabled(gesture: MessageGestureType, own: Boolean): QuickActionsSettings =
        setEnabled(gesture, own, enabled = !isEnabled(gesture, own))

    // endregion
}
