package com.solrivia.mobile.js

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.solrivia.mobile.InitParamsHolder
import com.solrivia.mobile.ktx.openExternalLink
import com.solrivia.mobile.logger.LogContext

/** The app's identity that the SDK's requests and logs carry. */
interface AppDataService {
    val appKey: String?
    val bundle: String?
    val appVersion: String?
}

/** The app's identity read from its package; the app key is the one the SDK was started with. */
class AndroidAppDataService(
    private val context: Context,
    private val initParams: InitParamsHolder,
) : AppDataService {
    override val appKey: String?
        get() = initParams.appKey

    override val bundle: String
        get() = context.packageName

    override val appVersion: String?
        get() = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
}

/** The log identity of this app and device. */
fun logContextFromAppData(appData: AppDataService): LogContext = LogContext(
    appKey = appData.appKey,
    bundle = appData.bundle,
    os = "android",
    osv = Build.VERSION.RELEASE,
    ifa = InitParamsHolder.ifa,
    appVersion = appData.appVersion,
)

/** The JS `application` module on Android: opens links in the browser. */
class AndroidApplication(private val context: Context) : com.solrivia.mobile.js.modules.ApplicationBase() {
    override fun openUrl(url: String) {
        context.openExternalLink(url)
    }
}

/** The JS `context` module on Android: the app's context for the bundle. */
class AndroidDeviceContextService(val context: Context)

/** Where the JS bundle is cached, and what it is fetched for. */
class JSBundleSource(
    val cacheDir: String,
    val appData: AppDataService,
    val logService: com.solrivia.mobile.logger.LogService,
)
