package com.jaldavik.tnta

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun installedVersionComesFromThePackage() {
        val (_, dart) = launchMain()
        val reply = dart.call(UPDATE, "getInstalledVersion")
        assertEquals(mapOf("packageName" to "com.jaldavik.tnta", "versionName" to "1.0.0", "versionCode" to 1L), reply.value)
    }
}
