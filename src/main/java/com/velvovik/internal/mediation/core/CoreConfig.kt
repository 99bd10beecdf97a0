/*
 * Parses mediation settings from JSON, turning integer flags into booleans and falling back to
 * defaults when a key is missing.
 */
package com.velvovik.internal.mediation.core

import org.json.JSONObject

internal class CoreConfig(json: JSONObject) {

    val backfill = json.optInt("backfill", 0) == 1
    val ownerLogic = json.optInt("owner_logic", 1) == 1
    val autoRefresh = json.optInt("auto_refresh", 1) == 1
    val loadUnits = json.optInt("load_units", 3)
    val floorFactor = json.optInt("floor_factor", 1)
    /**
     * Load optimization is forced off whenever floor_factor is 5 or more.
     */
    val optimizeLoad = floorFactor < 5
            && json.optInt("optimize_load", 1) == 1
    val analytics = json.optInt("analytics", 1) >= 1

}
