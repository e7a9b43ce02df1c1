/*
 * Writes a one-tenant list to "tenant_list_cache" before anything calls SwitchUtils, then expects
 * getTenantConfig("2") to find that tenant; only the cache can supply it, since no server runs
 * here.
 */
package com.pribevan.xsb.loginregister.utils

import com.zjrb.passport.util.SharedPreferencesUtil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Another instrumentation config: a new sandbox, where SwitchUtils starts anew. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.pribevan"])
class SwitchUtilsStartTest {
    @Test
    fun startRestoresTenantListFromCache() {
        SharedPreferencesUtil.b().l("tenant_list_cache", "[{\"id\":2,\"name\":\"宁波站\"}]")
        assertEquals("宁波站", SwitchUtils.getTenantConfig("2")!!.name)
    }
}
