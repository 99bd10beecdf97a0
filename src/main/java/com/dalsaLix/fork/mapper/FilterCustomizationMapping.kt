/*
 * Converts stored filter-tab customization between the string-based database columns and the
 * enum-based FilterCustomizationSettings.
 */
package com.dalsaLix.fork.mapper

import com.dalsaLix.fork.enums.FilterIconType
import com.dalsaLix.fork.enums.FloatingActionButtonType
import com.dalsaLix.fork.model.settings.common.FloatingActionButtonSettings
import com.dalsaLix.fork.model.settings.filters.FilterCustomizationSettings
import com.dalsaLix.storage.data.locale.db.model.filter.FilterCustomizationDbEntity
import com.dalsaLix.storage.data.utils.extentions.equalsIgnoreCase

fun FilterCustomizationDbEntity.mapToDomain(): FilterCustomizationSettings =
    FilterCustomizationSettings(
        filterId = filterId,
        tabIcon = icon?.let { icon ->
            FilterIconType.entries.firstOrNull { type -> type.name.equalsIgnoreCase(icon) }
        },
        isTabHidden = isHidden,
        buttons = buttons.mapNotNull { icon ->
            FloatingActionButtonType.entries.firstOrNull { type -> type.name.equalsIgnoreCase(icon) }
        }.let { enabledButtons ->
            FloatingActionButtonType.entries.associateWith { type ->
                FloatingActionButtonSettings(
                    buttonType = type,
                    isEnabled = enabledButtons.any { button -> type == button }
                )
            }
        }
    )

fun FilterCustomizationSettings.mapToDb(id: Long): FilterCustomizationDbEntity =
    FilterCustomizationDbEntity(
        userId = id,
        filterId = filterId,
        icon = tabIcon?.name,
        isHidden = isTabHidden,
        buttons = enabledButtons.map { button -> button.name }
    )
