/*
 * Drives the whole switch flow once against a local tenant server and prints the outcome instead
 * of asserting; the system properties tenants and place choose the tenants file and the place.
 * After loading the bundled location map, it waits for the tenant list sync. It registers the
 * location observer before placing the device and forcing a location request, so the observer sees
 * the posted place.
 */
package com.pribevan.xsb.loginregister.utils

import android.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.zjrb.passport.util.SharedPreferencesUtil
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/** The module as the app uses it; see README. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlaceGeocoder::class])
class SwitchExample {
    @Test
    fun run() {
        startTenantServer(System.getProperty("tenants", "stubs/tenants.json"))
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        SwitchUtils.readNativeTenantConfig(activity)
        var synced = false
        SwitchUtils.syncTenantList({ synced = true })
        waitUntil { synced }
        SwitchUtils.registerLocationObserver(activity, activity.supportFragmentManager)
        locateAt(activity, System.getProperty("place", "浙江省宁波市海曙区"))
        SwitchUtils.requestLocation(activity, true)
        // No dialog means no switch was offered; otherwise confirming it stores switch_tenant_id,
        // which the wait below watches.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        if (dialog == null) {
            println("no switch offered for ${PlaceGeocoder.place}")
        } else {
            println("dialog: ${shadowOf(dialog).message}")
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            waitUntil { SharedPreferencesUtil.b().d("switch_tenant_id") != null }
        }
        for (key in listOf("switch_tenant_id", "switch_tenant_last_id", "auto_login")) {
            println("$key = ${SharedPreferencesUtil.b().d(key)}")
        }
    }
}
