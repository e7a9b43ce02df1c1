// Stand-in for the mvp library's SPUtil, on the app's SharedPreferences.
package com.pribevan.mvp.utils

import com.pribevan.xsb_core_net.application.XSBCoreApplication

object SPUtil {
    private val sp get() = XSBCoreApplication.getInstance().getSharedPreferences("sp", 0)

    fun get() = this

    fun getBoolean(key: String, default: Boolean) = sp.getBoolean(key, default)

    fun put(key: String, value: Boolean) = sp.edit().putBoolean(key, value).apply()
}
