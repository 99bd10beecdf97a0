/*
 * Collects manager options through chained setters and turns them into a MediationManager in
 * build, which returns at once and leaves the heavy setup to a posted task. build rejects non-main
 * processes with an ErrorManager, uses the "demo" ID in test mode when no ID is set, reuses the
 * manager of an adapter already registered for the ID or creates a new one, and publishes it as
 * CAS.manager. initializeManager then runs on the CASHandler. It copies extras and the SDK id into
 * Services, initializes Services, merges the builder's consent flow into any pending one, sets
 * test mode, and gives the completion listener to the adapter before initializing it.
 */
package com.velvovik.internal.mediation

import android.content.Context
import android.util.Log
import com.velvovik.internal.main.AdapterRegistry
import com.velvovik.internal.services.Services
import com.velvovik.mediation.debug
import com.velvovik.sdk.CASUtilities
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS

class CASManagerBuilder : CAS.ManagerBuilder {

    /**
     * Empty means unset: build replaces it with "demo" in test mode and reports an error
     * otherwise.
     */
    var casId: String = ""
    var testAdMode: Boolean = false
    var consentFlow: ConsentFlow? = null
    var completionListener: InitializationListener? = null
    /**
     * Copied into Services.extras only in initializeManager; a repeated key keeps the last value
     * given to withMediationExtras.
     */
    val mediationExtras = HashMap<String, String>()

    /**
     * Passed to MediationManagerImpl only when build creates a new manager; a reused adapter's
     * manager keeps its own priority.
     */
    var priority = 0
    /**
     * The SDK id is set only when a prefix is present; a suffix without a prefix is ignored.
     */
    var idPrefix: String? = null
    var idSuffix: String? = null

    override fun withTestAdMode(enabled: Boolean): CAS.ManagerBuilder {
        testAdMode = enabled
        return this
    }

    override fun withConsentFlow(flow: ConsentFlow): CAS.ManagerBuilder {
        this.consentFlow = flow
        return this
    }

    override fun withCompletionListener(
        listener: InitializationListener
    ): CAS.ManagerBuilder {
        completionListener = listener
        return this
    }

    override fun withCasId(casId: String): CAS.ManagerBuilder {
        this.casId = casId
        return this
    }

    override fun withMediationExtras(key: String, value: String): CAS.ManagerBuilder {
        mediationExtras[key] = value
        return this
    }

    override fun build(context: Context): MediationManager {
        if (!CASUtilities.isMainProcess(context)) {
            Log.d(
                TAG,
                "Second process initialized!\n" +
                        "The second process could be created by services such as App Metrica.\n" +
                        "The code in the Application.onCreate() method runs for each processes.\n" +
                        "Make sure the third party libraries is initialized in the main process only."
            )
            // Records state 6 in Services and returns an ErrorManager, so no mediation setup
            // starts in a non-main process.
            Services.initState = 6
            return ErrorManager(casId)
        }

        if (casId.isEmpty()) {
            if (testAdMode) {
                casId = "demo"
            } else {
                debug(
                    Services,
                    "The CAS ID cannot be empty. You can use " +
                            "`CAS.buildManager()" +
                            ".withCasId(BuildConfig.APPLICATION_ID)` to set " +
                            "CAS ID for your application.", Log.ERROR
                )
                // Without a listener the error can only surface as an exception; with one, the
                // listener receives an InitialConfiguration carrying the ErrorManager, which is
                // also returned.
                if (completionListener == null) {
                    throw RuntimeException(
                        "The CAS ID cannot be empty. You can use " +
                                "`CAS.buildManager()" +
                                ".withCasId(BuildConfig.APPLICATION_ID)` to set " +
                                "CAS ID for your application."
                    )
                }
                val errorState = ErrorManager("Invalid")
                completionListener?.onCASInitialized(
                    InitialConfiguration("Not registered ID", errorState)
                )
                return errorState
            }
        }

        // An adapter already registered for this ID supplies its manager, so a second build with
        // the same ID yields that same instance.
        val manager = AdapterRegistry.findAdapter(casId)?.manager
            ?: MediationManagerImpl(casId, priority)
        CAS.manager = manager
        // build returns before Services are initialized; the builder is captured, so changes made
        // to it before the posted task runs are still read.
        CASHandler.post { initializeManager(this, manager, context) }
        return manager
    }

    companion object {
        private const val TAG = "CAS.AI"

        @JvmStatic
        fun initializeManager(
            builder: CASManagerBuilder,
            manager: MediationManagerImpl,
            context: Context
        ) {
            if (builder.mediationExtras.isNotEmpty()) {
                for ((key, value) in builder.mediationExtras)
                    Services.extras[key] = value
            }

            // Example: prefix "app" and suffix "v2" give "app_v2"; any result longer than 25
            // characters keeps only its first 25.
            builder.idPrefix?.let {
                var sdkId = it
                builder.idSuffix?.let { suffix ->
                    sdkId = "${it}_${suffix}"
                }
                Services.sdkId = sdkId.take(25)
            }

            // Extras and sdkId are stored first, so they are already in place when
            // Services.initialize runs.
            Services.initialize(context)

            val consentController = Services.consentController
            val consentFlow = consentController.pendingFlow
            val newFlow = builder.consentFlow
            // Only a flow already pending in the consent controller is changed: a disabled builder
            // flow clears it, and an enabled one copies its UI context, privacy policy URL, debug
            // geography and force-testing flag onto it. Without a pending flow, the builder's flow
            // is not used here.
            if (consentFlow != null) {
                if (newFlow != null) {
                    if (!newFlow.isEnabled()) {
                        debug(consentController, "Auto present disabled", Log.DEBUG)
                        consentController.pendingFlow = null
                    } else {
                        newFlow.dismissListener
                        newFlow.uiContext?.let(consentFlow::setUiContext)
                        newFlow.privacyPolicyUrl?.let(consentFlow::setPrivacyPolicyUrl)
                        consentFlow.setDebugGeography(newFlow.debugGeography)
                        consentFlow.setForceTesting(newFlow.getForceTesting())
                    }
                }
            }

            // The "demo" ID turns on test mode even if withTestAdMode was never called.
            val isTestMode = builder.testAdMode || manager.managerID == "demo"
            Services.setTestMode(isTestMode)

            val adapter = AdapterRegistry.getOrCreateAdapter(manager.managerID)
            adapter.manager = manager
            // The adapter's listener list is created on first use and appended to, so listeners
            // from several builds for one ID accumulate.
            builder.completionListener?.let {
                val list = adapter.initListeners ?: ArrayList<InitializationListener>()
                    .also { adapter.initListeners = it }
                list += it
            }
            // Initialization runs only if prepareIfAllowed returns a non-null result.
            adapter.prepareIfAllowed(manager.managerID, null)?.initialize()
        }
    }
}
