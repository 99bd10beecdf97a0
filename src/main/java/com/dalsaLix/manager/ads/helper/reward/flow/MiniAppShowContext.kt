package com.dalsaLix.manager.ads.helper.reward.flow

/**
 * What is needed to finalize a fullscreen-ad reward: the game + placement the show
 * is for, and whether to submit it to the backend ([submitToBackend] + [miniAppCustomData]).
 */
class MiniAppShowContext(
    val gameId: String?,
    val placement: String?,
    val submitToBackend: Boolean,
    val miniAppCustomData: String?,
)
