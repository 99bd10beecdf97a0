package com.dalsaLix.storage.domain.gateway

import android.app.Activity

interface ActionGateway {
    fun finishApplication()

    /**
     * text and buttonText are passed as plain text, not resource ids; the Activity hosts the
     * snack bar.
     */
    fun showInfinitySnackBar(
        activity: Activity,
        text: String,
        buttonText: String,
        action: () -> Unit
    )
}
