// Stand-in for the mvp library's SPUtil_MMKV: MMKV's native library does not load on the JVM,
// so the app's SharedPreferences keep the values.
package com.pribevan.mvp.utils

import com.pribevan.xsb_core_net.application.XSBCoreApplication

object SPUtil_MMKV {
    fun get() = this

    fun put(key: String, value: String) =
        XSBCoreApplication.getInstance().getSharedPreferences("mmkv", 0).edit().putString(key, value).apply()
}
