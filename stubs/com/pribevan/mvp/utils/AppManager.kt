// Stand-in for the mvp library's AppManager: the app's activity stack, kept by XSBCoreApplication.
package com.pribevan.mvp.utils

import android.app.Activity

object AppManager {
    val activityStack = mutableListOf<Activity>()

    fun getAppManager() = this

    fun currentActivity(): Activity = activityStack.last()
}
