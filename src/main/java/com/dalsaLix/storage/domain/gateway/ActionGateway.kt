package com.dalsaLix.storage.domain.gateway

import android.app.Activity

interface ActionGateway {
    fun finishApplication()

    /**
     * titleRes and actionRes are passed as plain text, not resource ids; the Activity hosts the
     * snack bar.
     */
    fun showInfinitySnackBar(
        activity: Activity,
        titleRes: String,
        actionRes: String,
        onActionCallback: () -> Unit
    )
}
