package com.dalsaLix.storage.domain.model.alive

/**
 * `submitAlive` was refused with the given apiCode.
 */
class SubmitAliveRefusedException(val apiCode: String?) :
    Exception("submitAlive refused: $apiCode")
