package com.solrivia.mobile.js.modules

import com.solrivia.mobile.ads.DeviceDataService

/** The JS `network` module: the bundle's HTTP calls. No ad server is asked here. */
class Fetch

/** The JS `deviceData` module: the device facts for ad requests. */
class DeviceDataServiceModule(val deviceDataService: DeviceDataService)
