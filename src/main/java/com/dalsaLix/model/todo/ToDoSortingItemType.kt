/*
 * Pairs each sort option with the drawable and string resources used to show it, one constant per
 * option; the enum keeps no reverse map, so finding a constant from an option means scanning the
 * constants.
 */
package com.dalsaLix.model.todo

import com.dalsaLix.storage.domain.model.todo.ToDoSortOption

import org.telegram.messenger.R

/**
 * Declaration order fixes each constant's ordinal and the order of values(), so moving a constant
 * changes both for any code that relies on them.
 */
enum class ToDoSortingItemType(
    val option: ToDoSortOption,
    val iconResId: Int,
    val titleResId: Int
) {
    PRIORITY_HIGH_LOW(
        option = ToDoSortOption.PRIORITY_HIGH_LOW,
        iconResId = R.drawable.fork_ic_sort_priority_high_low,
        titleResId = R.string.todo_main_menu_sort_priority_high_low
    ),
    PRIORITY_LOW_HIGH(
        option = ToDoSortOption.PRIORITY_LOW_HIGH,
        iconResId = R.drawable.fork_ic_sort_priority_low_high,
        titleResId = R.string.todo_main_menu_sort_priority_low_high
    ),
    DATE_TIME(
        option = ToDoSortOption.DATE_TIME,
        iconResId = R.drawable.menu_sort_date,
        titleResId = R.string.todo_main_menu_sort_date_time,
    ),
    NEWEST_FIRST(
        option = ToDoSortOption.NEWEST_FIRST,
        iconResId = R.drawable.fork_ic_sort_latest_top,
        titleResId = R.string.todo_main_menu_sort_newest_first
    ),
    OLDEST_FIRST(
        option = ToDoSortOption.OLDEST_FIRST,
        iconResId = R.drawable.fork_ic_sort_latest_bottom,
        titleResId = R.string.todo_main_menu_sort_oldest_first
    ),
    A_TO_Z(
        option = ToDoSortOption.A_TO_Z,
        iconResId = R.drawable.fork_ic_sort_a_z,
        titleResId = R.string.todo_main_menu_sort_a_z
    ),
    Z_TO_A(
        option = ToDoSortOption.Z_TO_A,
        iconResId = R.drawable.fork_ic_sort_z_a,
        titleResId = R.string.todo_main_menu_sort_z_a
    ),
    /**
     * This is the last constant, and its semicolon closes the entry list, so any added constant
     * must come before it.
     */
    CUSTOM(
        option = ToDoSortOption.CUSTOM,
        iconResId = R.drawable.fork_custom_order,
        titleResId = R.string.todo_main_menu_sort_custom
    );
}
