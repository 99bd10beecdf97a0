package com.solrivia.mobile

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Solrivia SDK starts, becomes the instance its ads join, and stops on onDestroy. */
@RunWith(RobolectricTestRunner::class)
class SolriviaMobileTest {

    @Test
    fun sdkStartsAndStops() {
        val results = ArrayList<InitResult?>()
        SolriviaMobile.initialize(RuntimeEnvironment.getApplication(), InitParams("app-key")) { results += it }
        repeat(5) { shadowOf(Looper.getMainLooper()).idle() }

        assertEquals(listOf<InitResult?>(InitSuccess), results)
        assertTrue(SolriviaMobile.isInitialized)
        assertEquals("app-key", InitParamsHolder.appKey)
        assertNotNull(SolriviaMobileInternal.instance)

        SolriviaMobile.onDestroy()
        assertFalse(SolriviaMobile.isInitialized)
        assertNull(SolriviaMobileInternal.instance)
    }
}
