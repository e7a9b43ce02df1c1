/*
 * Tests SwitchUtils in Robolectric against a local tenant server that each test instance starts,
 * posting places on the "location_change" channel. Replies land on the main looper, so tests wait
 * with waitUntil, and press idles the looper after a click. Time rules are tested by moving
 * SwitchUtils's private mPauseShowDialogTime back instead of waiting. tearDown stops the server
 * and empties SwitchUtils.tenantList so that no test sees another's list.
 */
package com.pribevan.xsb.loginregister.utils

import android.app.AlertDialog
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.jxrmdn.base.utils.EventBusUtils
import com.pribevan.xsb_core_net.application.XSBCoreApplication
import com.zjrb.passport.util.SharedPreferencesUtil
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlaceGeocoder::class])
class SwitchUtilsTest {
    private val server = startTenantServer()
    private val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
    private val activity = controller.get()
    private val fragmentManager = activity.supportFragmentManager
    private val prefs = SharedPreferencesUtil.b()
    private val locationChange = EventBusUtils.get("location_change")

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
        server.stop(0)
        SwitchUtils.tenantList = mutableListOf()
    }

    /**
     * Takes the cache being written as the sign that the sync finished; if the cache is already
     * set, it returns after one looper pass.
     */
    private fun sync() = SwitchUtils.syncTenantList().also { waitUntil { prefs.d("tenant_list_cache") != null } }

    /** The clock is real: this moves SwitchUtils's last prompt or switch [minutes] into the past. */
    private fun minutesPass(minutes: Long) {
        // A null receiver works only because the field is static; minutesPass(15) subtracts
        // 900,000 ms from it.
        val pause = SwitchUtils::class.java.getDeclaredField("mPauseShowDialogTime").apply { isAccessible = true }
        pause.setLong(null, pause.getLong(null) - minutes * 60_000)
    }

    private fun AlertDialog.press(button: Int) {
        getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun syncKeepsRoamingTenantsAndFailsForUnknownAppTenant() {
        var size = 0
        // The callback is expected to get all three tenants the server sent, while tenantList
        // keeps only ids 1 and 2.
        SwitchUtils.syncTenantList({ size = it.size })
        waitUntil { size == 3 }
        assertEquals(listOf(1, 2), SwitchUtils.tenantList.map { it.id })
        assertTrue(prefs.d("tenant_list_cache")!!.contains("宁波站"))

        // The server answers 404 for an id it does not know, and that code is expected to reach
        // onFailed.
        XSBCoreApplication.getInstance().metaValueConfig_TENANT_ID = "99"
        var code = 0
        SwitchUtils.syncTenantList(onFailed = { _, failedCode -> code = failedCode })
        waitUntil { code == 404 }
    }

    @Test
    fun looksUpCurrentAndAppTenant() {
        sync()
        prefs.l("switch_tenant_id", "2")
        assertEquals("宁波站", SwitchUtils.getTenantConfig()!!.name)
        assertFalse(SwitchUtils.isAllowLocationNotify("2"))
        assertTrue(SwitchUtils.isAllowLocationNotify())
    }

    @Test
    fun loadsBundledLocationMap() {
        SwitchUtils.readNativeTenantConfig(activity)
        // The bundled map from place name to tenant id is expected under the key as spelled. The
        // full tenant records go through SPUtil_MMKV, which keeps them in the "mmkv" preferences
        // file read below.
        assertEquals("{\"杭州\":\"1\",\"宁波\":\"2\",\"温州\":\"3\"}", prefs.d("tenant_list_locatino_file"))
        assertTrue(activity.getSharedPreferences("mmkv", 0).getString("tenant_list_locatino_file2", "")!!.contains("宁波站"))
    }

    @Test
    fun offersSwitchWhenLocationNamesAnotherTenant() {
        sync()
        var done = false
        SwitchUtils.registerLocationObserver(activity, fragmentManager) { done = true }
        // The first post of a place is expected to show nothing; only a second post of the same
        // place brings the prompt.
        locationChange.g("浙江省宁波市海曙区")
        assertNull(getLatestAlertDialog())
        locationChange.g("浙江省宁波市海曙区")
        assertEquals("您已处在浙江省宁波市海曙区,是否切换到宁波站?", shadowOf(getLatestAlertDialog()).message)
        getLatestAlertDialog().press(AlertDialog.BUTTON_POSITIVE)
        waitUntil { done && prefs.d("switch_tenant_id") == "2" }
    }

    @Test
    fun locationRulesForCurrentTenantRoamingOffAndCancel() {
        sync()
        SwitchUtils.readNativeTenantConfig(activity)
        SwitchUtils.registerLocationObserver(activity, fragmentManager)
        // 杭州 maps to tenant 1, the tenant the app starts on, so no prompt is expected.
        locationChange.g("浙江省杭州市")
        // With the cache cleared, 温州 (tenant 3, which tenantList does not keep) is expected to
        // start a new sync, seen when the cache is written again. It is also expected to offer no
        // switch.
        prefs.l("tenant_list_cache", null)
        locationChange.g("浙江省温州市")
        waitUntil { prefs.d("tenant_list_cache") != null }
        assertNull(getLatestAlertDialog())

        locationChange.g("宁波")
        // The 宁波 prompt is cancelled ten minutes after it appears. Cancel is expected to restart
        // the 20-minute pause, so 15 minutes later no request is due and at 20 minutes one is.
        minutesPass(10)
        getLatestAlertDialog().press(AlertDialog.BUTTON_NEGATIVE)
        minutesPass(15)
        assertFalse(SwitchUtils.shouldRequestLocation())
        minutesPass(5)
        assertTrue(SwitchUtils.shouldRequestLocation())
    }

    @Test
    fun switchesTenantAfterVersionRequestAndBack() {
        var switched = false
        EventBusUtils.get("switch_tag").m(activity) { switched = it == true }
        SwitchUtils.getTenantVersion(activity, "2", fragmentManager = fragmentManager)
        fragmentManager.executePendingTransactions()
        assertNotNull(fragmentManager.findFragmentByTag("loading_dialog"))
        waitUntil { switched }
        assertNull(fragmentManager.findFragmentByTag("loading_dialog"))
        assertEquals(listOf("2", "1", "2"), listOf("switch_tenant_id", "switch_tenant_last_id", "auto_login").map { prefs.d(it) })
        SwitchUtils.backToLastTenant()
        assertEquals("1", prefs.d("switch_tenant_id"))
    }

    @Test
    fun failedSwitchNoLastTenantAndLoggedInSwitch() {
        var failed = false
        // The server knows no tenant 99, so the reply is a 404, and the callback closes the
        // loading dialog before calling onFailed.
        SwitchUtils.getTenantVersion(activity, "99", onFailed = { failed = true }, fragmentManager = fragmentManager)
        waitUntil { failed }
        assertNull(fragmentManager.findFragmentByTag("loading_dialog"))
        SwitchUtils.backToLastTenant()
        assertEquals("1", prefs.d("switch_tenant_id"))

        XSBCoreApplication.getInstance().account = XSBCoreApplication.Account("13800000000")
        SwitchUtils.switchToTenant(activity, "2")
        assertEquals(listOf("1", "13800000000"), listOf("auto_login", "user_phone").map { prefs.d(it) })
    }

    @Test
    fun requestsLocationAfter20MinutesAndExplainsOnce() {
        val places = mutableListOf<Any?>()
        locationChange.m(activity) { places.add(it) }
        locateAt(activity, "浙江省宁波市")
        SwitchUtils.requestLocation(activity, true)
        sync()
        SwitchUtils.requestLocation(activity, true)
        assertEquals(listOf("浙江省宁波市"), places)

        SwitchUtils.switchToTenant(activity, "1")
        SwitchUtils.requestLocation(activity, false, "需要定位")
        assertNull(getLatestAlertDialog())
        minutesPass(20)
        SwitchUtils.requestLocation(activity, false, "需要定位")
        val explanation = getLatestAlertDialog()
        assertEquals("需要定位", shadowOf(explanation).message)
        // OK posts the place, and the next request is expected to post again without a new
        // explanation, giving 1 + 1 + 1 = 3 places.
        explanation.press(AlertDialog.BUTTON_POSITIVE)
        SwitchUtils.requestLocation(activity, false, "需要定位")
        assertEquals(explanation, getLatestAlertDialog())
        assertEquals(3, places.size)
    }
}
