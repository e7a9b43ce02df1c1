// Stand-in for the mvp library's LocationUtils, on Android's LocationManager and Geocoder.
package com.pribevan.mvp.location

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.LocationManager
import com.jxrmdn.base.utils.EventBusUtils

object LocationUtils {
    /** Asks for the permission, or with it posts the place name as "location_change". */
    fun checkPermissions(activity: Activity) {
        val permission = Manifest.permission.ACCESS_FINE_LOCATION
        if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(arrayOf(permission, Manifest.permission.ACCESS_COARSE_LOCATION), 1)
            return
        }
        val manager = activity.getSystemService(LocationManager::class.java)!!
        val location = manager.getProviders(true).firstNotNullOfOrNull { manager.getLastKnownLocation(it) } ?: return
        val address = Geocoder(activity).getFromLocation(location.latitude, location.longitude, 1)?.firstOrNull() ?: return
        EventBusUtils.get("location_change").g(address.getAddressLine(0) ?: address.locality)
    }

    /** Shows [explain] first, then checks as [checkPermissions] does. */
    fun checkPermissions(activity: Activity, tag: String, explain: String) {
        AlertDialog.Builder(activity)
            .setMessage(explain)
            .setPositiveButton("确定") { _, _ -> checkPermissions(activity) }
            .show()
    }

    fun checkPermissionsWithOutExplain(activity: Activity, tag: String) = checkPermissions(activity)
}
