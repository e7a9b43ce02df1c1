// Stand-in for the core module's Application. Sign-in is not rebuilt: account is set on sign-in.
package com.pribevan.xsb_core_net.application

import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import android.os.Bundle
import com.pribevan.mvp.utils.AppManager
import com.zjrb.passport.util.SharedPreferencesUtil

/**
 * Keeps itself as the instance and reads the TENANT_ID meta-data on creation, and keeps
 * AppManager's activity stack in creation order; tenanT_ID prefers a stored switch_tenant_id over
 * that value.
 */
class XSBCoreApplication : Application() {
    lateinit var metaValueConfig_TENANT_ID: String
    val baseTenantId get() = metaValueConfig_TENANT_ID
    val tenanT_ID: String get() = SharedPreferencesUtil.b().d("switch_tenant_id") ?: metaValueConfig_TENANT_ID
    lateinit var account: Account
    val isLogin get() = ::account.isInitialized

    class Account(val phone_number: String)

    override fun onCreate() {
        super.onCreate()
        instance = this
        metaValueConfig_TENANT_ID =
            packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData.get("TENANT_ID").toString()
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, state: Bundle?) {
                AppManager.activityStack.add(activity)
            }

            override fun onActivityDestroyed(activity: Activity) {
                AppManager.activityStack.remove(activity)
            }

            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
        })
    }

    companion object {
        private lateinit var instance: XSBCoreApplication
        fun getInstance() = instance
    }
}
