package com.solrivia.mobile

/** Values that the SDK's start sets once and its services read: the plugin, app key and advertising ID. */
object InitParamsHolder : com.solrivia.mobile.js.AppDataService {
    @Volatile
    override var appKey: String? = null

    @Volatile
    override var bundle: String? = null

    @Volatile
    override var appVersion: String? = null

    @Volatile
    @get:JvmName("sdkPluginValue")
    @set:JvmName("sdkPluginValue")
    var sdkPlugin: SdkPlugin = SdkPlugin.SDK

    /** The advertising ID, once read; null while unknown or unavailable. */
    @Volatile
    var ifa: String? = null

    fun getSdkPlugin(): SdkPlugin = sdkPlugin

    fun setSdkPlugin(plugin: SdkPlugin) {
        sdkPlugin = plugin
    }
}
