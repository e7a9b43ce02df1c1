// Stand-in for the passport library's SharedPreferencesUtil, on the app's SharedPreferences.
package com.zjrb.passport.util

import com.pribevan.xsb_core_net.application.XSBCoreApplication

/**
 * Reads and writes longs and strings in the "passport" preferences file.
 */
object SharedPreferencesUtil {
    private val sp get() = XSBCoreApplication.getInstance().getSharedPreferences("passport", 0)

    fun b() = this

    fun c(key: String): Long = sp.getLong(key, 0)

    fun k(key: String, value: Long) = sp.edit().putLong(key, value).apply()

    fun d(key: String): String? = sp.getString(key, null)

    fun l(key: String, value: String?) = sp.edit().putString(key, value).apply()
}
