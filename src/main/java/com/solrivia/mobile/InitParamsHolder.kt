package com.solrivia.mobile

/** Values that the SDK's start sets once and its services read: the plugin and the advertising ID. */
object InitParamsHolder {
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
