/*
 * Helpers for the switch tests. They start a local tenant server and put its address into the
 * tenant.api property. They wait by driving the main looper while replies come from other threads.
 * They fake a position whose address line is the last place set, which lives in one companion
 * field shared by every Geocoder.
 */
package com.pribevan.xsb.loginregister.utils

import android.Manifest
import android.app.Activity
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import tenantserver.TenantServer
import java.util.Locale

/** Starts the tenant server on [file], the API setting pointing at it. */
fun startTenantServer(file: String = "stubs/tenants.json") = TenantServer.start(file)
    .also { System.setProperty("tenant.api", "http://127.0.0.1:${it.address.port}/") }

/** Runs the main looper until [done]. */
fun waitUntil(done: () -> Boolean) {
    // 500 rounds of 10 ms give about five seconds before the test fails; idling first lets posted
    // results run before each check.
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    error("timed out")
}

/** Puts the device at [place], with the location permission. */
fun locateAt(activity: Activity, place: String) {
    shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    shadowOf(activity.getSystemService(LocationManager::class.java))
        .simulateLocation(Location(LocationManager.GPS_PROVIDER))
    PlaceGeocoder.place = place
}

/** Names [place] for every location (Robolectric's Geocoder is fed per instance). */
@Implements(Geocoder::class)
class PlaceGeocoder {
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int) =
        listOf(Address(Locale.CHINA).apply { setAddressLine(0, place) })

    companion object {
        var place = ""
    }
}
