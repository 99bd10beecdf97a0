package com.dalsaLix.storage.domain.model.banner

import java.util.concurrent.TimeUnit

/**
 * Общий планировщик кулдаунов для пошаговых промо-баннеров.
 */
object PromoBannerSchedule {

    /**
     * Проверяет, свободен ли общий слот дня для указанного типа баннера.
     *
     * На один день показываем только один промо-баннер: слот занят, если
     * в этот день его уже забрал через [claimSlot] баннер другого типа.
     *
     * @param state текущее состояние слота дня.
     * @param type тип баннера, который планирует использование слота.
     * @param day текущий день в day-epoch.
     * @return `true`, если баннер может занять общий слот.
     */
    fun isSlotFree(state: PromoBannersState, type: PromoBannerType, day: Long): Boolean =
        state.slotDay != day || state.slotType == type

    /**
     * Забирает слот дня баннером указанного типа.
     *
     * @param state текущее состояние слота дня.
     * @param type тип баннера, который владеет общим слотом.
     * @param day текущий день в day-epoch.
     * @return обновлённое состояние слота дня.
     */
    fun claimSlot(
        state: PromoBannersState,
        type: PromoBannerType,
        day: Long,
    ): PromoBannersState = state.copy(slotDay = day, slotType = type)

    /**
     * Обрабатывает дни бездействия: если баннер был показан в прошлый день
     * и остался без ответа, показ засчитывается как ответ — ступень растёт,
     * а кулдаун считается от дня показа, а не от дня, когда пропуск обнаружен.
     */
    fun settle(progress: PromoBannerProgress, day: Long): PromoBannerProgress {
        // Only a show from an earlier day counts as an answer. A show from today stays open, so
        // the user can still respond. For example, a show on day 100 settled on day 103 gives
        // step+1 and lastDay 100.
        if (progress.seenDay != -1L && progress.seenDay < day) {
            return progress.copy(step = progress.step + 1, seenDay = -1L, lastDay = progress.seenDay)
        }
        return progress
    }

    /**
     * Возвращает, видел ли пользователь баннер именно сегодня.
     *
     * @param progress текущий прогресс баннера.
     * @param day текущий день в day-epoch.
     * @return `true`, если сегодня уже регистрировался показ.
     */
    fun isSeenToday(progress: PromoBannerProgress, day: Long): Boolean =
        progress.seenDay == day

    /**
     * Регистрирует показ баннера.
     *
     * Уже записанный день показа без ответа не перезаписывается.
     *
     * @param progress текущий прогресс баннера.
     * @param day текущий день в day-epoch.
     * @return прогресс после регистрации просмотра.
     */
    fun onSeen(progress: PromoBannerProgress, day: Long): PromoBannerProgress =
        if (progress.seenDay != -1L && progress.seenDay <= day) progress
        else progress.copy(seenDay = day)

    /**
     * Обрабатывает ответ пользователя на баннер.
     *
     * @param progress текущий прогресс баннера.
     * @param day текущий день в day-epoch.
     * @return прогресс после ответа, с увеличенной ступенью и новым `lastDay`.
     */
    fun onAnswered(progress: PromoBannerProgress, day: Long): PromoBannerProgress =
        progress.copy(step = progress.step + 1, seenDay = -1L, lastDay = day)

    /**
     * Регистрирует отправку приглашения.
     *
     * Отправка приглашения не меняет ступень лесенки.
     *
     * @param progress текущий прогресс баннера.
     * @param day текущий день в day-epoch.
     * @return прогресс с обновлённым `sharedDay`.
     */
    fun onShared(progress: PromoBannerProgress, day: Long): PromoBannerProgress =
        progress.copy(sharedDay = day)

    /**
     * Проверяет, пора ли показывать app-share баннер:
     *   1. с [start] прошло APP_SHARE_DAYS[step] дней;
     *   2. если step > 0 — от `lastDay` прошла разница между текущей и предыдущей ступенью;
     *   3. если есть `sharedDay` — после него прошло 90 дней.
     *
     * @param progress текущий прогресс app-share лесенки.
     * @param start день старта приложения для пользователя.
     * @param now текущий день в day-epoch.
     * @return `true`, если баннер пора показать.
     */
    fun isAppShareDue(progress: PromoBannerProgress, start: Long, now: Long): Boolean {
        // Past the last step (step 4) app-share is never due again.
        val stepDays = APP_SHARE_DAYS.getOrNull(progress.step) ?: return false
        if (now < start + stepDays) return false

        if (progress.step > 0) {
            val daysFromLast = APP_SHARE_DAYS[progress.step - 1].toLong()
            // The cooldown from lastDay is the gap between neighbouring steps. At step 2 that is
            // 21 - 7 = 14 days, and now must also be at least start + 21.
            if (now < progress.lastDay + stepDays - daysFromLast) {
                return false
            }
        }

        // A share blocks the banner for 90 days. Shared on day 500 means it is due from day 590.
        return progress.sharedDay == -1L || now >= progress.sharedDay + 90
    }

    /**
     * Парсит ступени stable-invite лесенки из строки через запятую.
     *
     * @param value строка вида "3,14,30".
     * @return список из трёх положительных строго возрастающих чисел или `null`,
     * если формат неверный.
     */
    fun parseStableInviteStepDays(value: String): List<Int>? {
        // The return inside map exits the whole function, so one non-numeric piece rejects the
        // string.
        val parsed = value.split(',').map { it.trim().toIntOrNull() ?: return null }
        if (parsed.size != STABLE_INVITE_MAX_STEPS) return null
        if (parsed.any { it <= 0 }) return null
        // The steps must be strictly increasing, so "3,3,30" is rejected.
        if (parsed.zipWithNext().any { (left, right) -> right <= left }) return null
        return parsed
    }

    /**
     * Проверяет, доступна ли текущая ступень stable-invite: [count] не меньше
     * порога ступени, а на первой ступени ещё и прошло не меньше
     * [STABLE_INVITE_FIRST_STEP_TUNNEL_MS].
     *
     * @param progress текущий прогресс баннера.
     * @param count текущее значение счётчика, сравниваемое с порогом ступени.
     * @param elapsedMs прошедшее время в мс.
     * @param stepDays пороги ступеней.
     * @return `true`, если ступень доступна.
     */
    fun isStableInviteAvailable(
        progress: PromoBannerProgress,
        count: Int,
        elapsedMs: Long,
        stepDays: List<Int>,
    ): Boolean {
        // A step beyond the list means the ladder is finished.
        val requiredCount = stepDays.getOrNull(progress.step) ?: return false
        if (count < requiredCount) return false
        // The 36-hour wait applies only before the first step.
        if (progress.step == 0 && elapsedMs < STABLE_INVITE_FIRST_STEP_TUNNEL_MS) return false
        return true
    }

    /**
     * Проверяет, пора ли показывать stable-invite баннер: ступень доступна,
     * от `lastDay` прошёл кулдаун ступени, а после `sharedDay` прошло 60 дней.
     *
     * @param progress текущий прогресс баннера.
     * @param day текущий день в day-epoch.
     * @param count текущее значение счётчика, сравниваемое с порогом ступени.
     * @param elapsedMs прошедшее время в мс.
     * @param stepDays пороги ступеней.
     * @return `true`, если баннер пора показать.
     */
    fun isStableInviteDue(
        progress: PromoBannerProgress,
        day: Long,
        count: Int,
        elapsedMs: Long,
        stepDays: List<Int>,
    ): Boolean {
        if (!isStableInviteAvailable(progress, count, elapsedMs, stepDays)) return false

        // Step 0 has no previous answer, so it needs no cooldown from lastDay.
        if (progress.step > 0) {
            // The cooldown is indexed by step: step 1 waits 7 days, step 2 waits 14.
            val cooldownDays = STABLE_INVITE_DAYS_AFTER_PREVIOUS[progress.step].toLong()
            if (day < progress.lastDay + cooldownDays) return false
        }

        // A share blocks stable-invite for 60 days.
        return progress.sharedDay == -1L || day >= progress.sharedDay + 60
    }

    /**
     * These are the days from start required for each app-share step.
     */
    private val APP_SHARE_DAYS = listOf(2, 7, 21, 60)
    val DEFAULT_STABLE_INVITE_STEP_DAYS = listOf(3, 14, 30)
    /**
     * Entry 0 is never read because step 0 has no cooldown.
     */
    private val STABLE_INVITE_DAYS_AFTER_PREVIOUS = listOf(0, 7, 14)
    /**
     * A parsed list must have exactly this many steps.
     */
    private const val STABLE_INVITE_MAX_STEPS: Int = 3
    private val STABLE_INVITE_FIRST_STEP_TUNNEL_MS: Long = TimeUnit.HOURS.toMillis(36)
}
