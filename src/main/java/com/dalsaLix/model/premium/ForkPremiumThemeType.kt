package com.dalsaLix.model.premium

import com.dalsaLix.storage.data.utils.time.TimeController
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import org.telegram.messenger.R

/**
 * How the premium screen is themed: the plain look, or a holiday's colours and effects. A dated
 * holiday's theme applies from DAYS_BEFORE days ahead of it through the day itself; BIRTHDAY comes
 * from the user's birthday, not from the calendar.
 */
enum class ForkPremiumThemeType(
    private val month: Int?,
    private val day: Int?,
    private val colorResIds: IntArray,
) {
    DEFAULT(null, null, intArrayOf(R.color.premium_gradient_0, R.color.premium_gradient_1, R.color.premium_gradient_2)),
    NEW_YEAR(1, 1, intArrayOf(R.color.fork_color, R.color.premium_lite_gradient_0, R.color.app_update_gradient_1)),
    VALENTINE(2, 14, intArrayOf(R.color.premium_gradient_2, R.color.share_gradient_1, R.color.share_gradient_1)),
    BIRTHDAY(null, null, intArrayOf(R.color.share_gradient_0, R.color.premium_gradient_2, R.color.premium_gradient_1));

    /** The id an offer for this holiday is remembered by, one per year. */
    fun getHolidayId(year: Int): String = "${name}_$year"

    /** reversed: the colours from the last to the first. */
    @JvmOverloads
    fun getItemsColors(resourceManager: ResourceManager, reversed: Boolean = false): IntArray =
        colorResIds.map(resourceManager::getColor).let { if (reversed) it.reversed() else it }.toIntArray()

    fun getBackgroundColors(resourceManager: ResourceManager): IntArray = getItemsColors(resourceManager)

    fun getButtonGradientColorResIds(): IntArray = colorResIds

    fun getLogoResId(): Int = R.drawable.fork_premium_logo

    /** A holiday's header glows from behind the logo; the plain theme keeps a linear gradient. */
    fun isRadialBackgroundGradient(): Boolean = this != DEFAULT

    fun getBackgroundPatternResId(): Int = R.drawable.fork_bg_premium_pattern_lite

    /** Header text stays white on every theme's gradient. */
    fun getTextColorResId(): Int = android.R.color.white

    /** Days from today to this holiday's next date, or null for a theme with no date. */
    private fun daysUntil(today: LocalDate): Long? {
        if (month == null || day == null) return null
        val thisYear = LocalDate.of(today.year, month, day)
        val next = if (thisYear.isBefore(today)) thisYear.plusYears(1) else thisYear
        return ChronoUnit.DAYS.between(today, next)
    }

    companion object {
        private const val DAYS_BEFORE = 7L

        /** The dated holiday within DAYS_BEFORE days from today, or null. */
        @JvmStatic
        fun getUpcomingHoliday(): UpcomingHolidayData? {
            val today = TimeController.localDateNow()
            return entries.firstNotNullOfOrNull { type ->
                type.daysUntil(today)?.takeIf { it <= DAYS_BEFORE }?.let { UpcomingHolidayData(type, it.toInt(), false) }
            }
        }

        /** The theme for today: an upcoming dated holiday's, else DEFAULT. */
        @JvmStatic
        val actual: ForkPremiumThemeType
            get() = getUpcomingHoliday()?.themeType ?: DEFAULT
    }
}
