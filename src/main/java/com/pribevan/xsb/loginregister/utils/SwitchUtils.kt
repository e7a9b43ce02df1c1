/*
 * Handles location-based switching between tenant sites. readNativeTenantConfig builds a cached
 * map from location-name fragments to tenant ids. checkLocationName matches a reported location
 * name against that map and, when the target tenant allows roaming, shows a confirmation dialog
 * whose accept path loads that tenant's version. tenantList is shared state: it is seeded from
 * cache in init, replaced by syncTenantList, and read by getTenantConfig and
 * isAllowLocationNotify. mPauseShowDialogTime is stamped by dialogs and switches, and
 * shouldRequestLocation uses it to throttle location requests to one per 20 minutes.
 */
package com.pribevan.xsb.loginregister.utils

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jxrmdn.base.utils.EventBusUtils
import com.pribevan.mvp.Api
import com.pribevan.mvp.bean.TenantListResponse
import com.pribevan.mvp.bean.TenantListResponseData
import com.pribevan.mvp.location.LocationUtils
import com.pribevan.mvp.utils.AppManager
import com.pribevan.mvp.utils.SPUtil
import com.pribevan.mvp.utils.SPUtil_MMKV
import com.pribevan.utils.FileUtils
import com.pribevan.xsb.loginregister.dialog.SwitchDialogUtil
import com.pribevan.xsb_core_net.NetGoCallBack
import com.pribevan.xsb_core_net.annotation.MvpNetResult
import com.pribevan.xsb_core_net.application.XSBCoreApplication
import com.pribevan.xsb_core_net.factory.CreateTaskFactory
import com.zjrb.passport.util.SharedPreferencesUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object SwitchUtils {
    /**
     * Lazy field: while it holds 0 each read passes show_location_dialog_time to
     * SharedPreferencesUtil, so a stored stamp is picked up on first use; the setter writes
     * through before updating the field.
     */
    private var mPauseShowDialogTime: Long = 0
        get() {
            if (field == 0L) {
                field = SharedPreferencesUtil.b().c("show_location_dialog_time")
            }
            return field

        }
        set(value) {
            SharedPreferencesUtil.b().k("show_location_dialog_time", value)
            field = value

        }
    val TAG: String = "SwitchUtils_test"

    /**
     * syncTenantList fills this only with tenants whose roaming_switch is not 0, and the cache it
     * writes holds that same filtered list.
     */
    var tenantList: MutableList<TenantListResponseData> = mutableListOf()

    /**
     * Runs once, on first access to the object; if nothing is cached, the list stays empty until
     * syncTenantList succeeds.
     */
    init {
        val tenantString =
            SharedPreferencesUtil.b().d("tenant_list_cache")
        if (!TextUtils.isEmpty(tenantString)) {

            tenantList =
                Gson().fromJson(tenantString, object : TypeToken<MutableList<TenantListResponseData>>() {}.type)
        }

    }


    /**
     * Decides whether a location name should offer a tenant switch. It finds the first map key
     * that is a substring of name, for example key "Eastville" matching name "Eastville North".
     * That key's tenant id is then compared with the current tenant and checked for roaming.
     * checkOnce allows exactly one list refresh and retry.
     */
    fun checkLocationName(
        lifecycleOwner: LifecycleOwner,
        name: String,
        onGetVersion: (() -> Unit)? = null,
        onGetVersionFailed: (() -> Unit)? = null,
        onGetHomeConfigSuccess: (() -> Unit)? = null,
        onGetHomeConfigFailed: (() -> Unit)? = null,
        fragmentManager: FragmentManager,
        checkOnce: Boolean = true
    ) {
        //看是否有缓存数据
        val tenantListLocationFile =
            SharedPreferencesUtil.b().d("tenant_list_locatino_file")
        // With no cached map or no name, it only rebuilds the map from the bundled file and stops;
        // this name is not matched until a later call.
        if (TextUtils.isEmpty(tenantListLocationFile) || TextUtils.isEmpty(name)) {
            readNativeTenantConfig(AppManager.getAppManager().currentActivity())
            return
        }
        //读取缓存
        val map: Map<String, String> =
            Gson().fromJson(tenantListLocationFile, object : TypeToken<MutableMap<String, String>>() {}.type)
        // Only the first matching key is used; the return after the match stops the search
        // whatever the outcome.
        for (key in map.keys) {
            if (name.contains(key)) {
                //定位区域对应的站点id
                val targetTenant = map[key]
                if (targetTenant != null) {
                    val currentTenant = XSBCoreApplication.getInstance().tenanT_ID
                    // Already on the target tenant, so no dialog is shown.
                    if (targetTenant == currentTenant) {
                        return
                    }
                    val config = getTenantConfig(targetTenant)
                    // config is null when the target id is not in tenantList, which sends the call
                    // to the sync-and-retry branch.
                    if (config != null && config.roaming_switch == 1) {

                        // Stamping before the dialog restarts the 20-minute window in
                        // shouldRequestLocation.
                        mPauseShowDialogTime = System.currentTimeMillis()
                        val activity = AppManager.getAppManager().currentActivity()
                        SwitchDialogUtil.showSwitchCheckDialog(
                            activity,
                            config.name ?: "",
                            "您已处在${name},",
                            {
                                // Accepting the dialog starts the version request for the target
                                // tenant.
                                getTenantVersion(
                                    lifecycleOwner,
                                    targetTenant,
                                    onGetVersion,
                                    onGetVersionFailed,
                                    onGetHomeConfigSuccess,
                                    onGetHomeConfigFailed,
                                    fragmentManager
                                )
                            },
                            {
                                // Dismissing re-stamps the time, so the window counts from the
                                // dismissal rather than from when the dialog opened.
                                mPauseShowDialogTime = System.currentTimeMillis()
                            }
                        )
                    } else {
                        //未开启漫游，拉取最新站点配置后再检查一次
                        if (checkOnce) {
                            // The retry passes checkOnce = false, so a tenant that still lacks
                            // roaming after the refresh cannot trigger another sync.
                            syncTenantList({
                                checkLocationName(
                                    lifecycleOwner,
                                    name,
                                    onGetVersion,
                                    onGetVersionFailed,
                                    onGetHomeConfigSuccess,
                                    onGetHomeConfigFailed,
                                    fragmentManager,
                                    false
                                )
                            })
                        }

                    }
                }
                return
            }

        }

    }

    /**
     * Linear search that compares each id's string form with tenantId. It returns null for an
     * empty id or no match, and defaults to the current tenant.
     */
    fun getTenantConfig(
        tenantId: String = XSBCoreApplication.getInstance().tenanT_ID
    ): TenantListResponseData? {
        if (TextUtils.isEmpty(tenantId)) return null
        tenantList.forEach {
            if (it.id.toString() == tenantId) {
                return it
            }
        }
        return null
    }

    /**
     * A loading dialog appears only when a fragmentManager is given; TenantVersionGoCallBack
     * receives the target id and the remaining continuations.
     */
    fun getTenantVersion(
        lifecycleOwner: LifecycleOwner,
        targetTenant: String,
        onGetVersion: (() -> Unit)? = null,
        onFailed: (() -> Unit)? = null,
        onGetHomeConfigSuccess: (() -> Unit)? = null,
        onGetHomeConfigFailed: (() -> Unit)? = null,
        fragmentManager: FragmentManager? = null
    ) {
        fragmentManager?.apply {
            SwitchDialogUtil.showLoadingDialog("正在切换站点中......", fragmentManager)
        }
        val task = CreateTaskFactory.createService(Api::class.java)
            .getTenantVersion(targetTenant)
        CreateTaskFactory.createTask(
            TenantVersionGoCallBack(
                targetTenant,
                lifecycleOwner,
                onGetHomeConfigSuccess,
                onGetHomeConfigFailed,
                fragmentManager,
                onFailed
            ), task, 0
        )
    }

    /**
     * Defaults to metaValueConfig_TENANT_ID rather than the current tenant. It returns false
     * whenever that tenant is missing from tenantList, for example before any sync with an empty
     * cache.
     */
    fun isAllowLocationNotify(
        tenantId: String = XSBCoreApplication.getInstance().metaValueConfig_TENANT_ID
    ): Boolean {

        val tenantConfig = getTenantConfig(tenantId)
        return tenantConfig != null && tenantConfig.location_switch == 1

    }


    /**
     * 读取本地站点定位配置
     */
    fun readNativeTenantConfig(
        context: Context
    ) {
        // jsonString comes from FileUtils.c given the locationTenant.json name and the context.
        val jsonString: String = FileUtils.c(
            "locationTenant.json",
            context
        )
        val tenantListResponse =
            Gson().fromJson(jsonString, TenantListResponse::class.java)
        // When data is null nothing is written, so checkLocationName still finds an empty cache on
        // its next call.
        tenantListResponse.data?.apply {
            // LinkedHashMap keeps the file's order in the stored JSON. Items without location_name
            // are left out of the map but still get their own per-id MMKV entry.
            val map = LinkedHashMap<String, String>()
            forEach { item ->
                item.location_name?.let {
                    map[it] = item.id.toString()
                }
                //存入站点本地文件缓存
                SPUtil_MMKV.get()
                    .put("tenant_list_locatino_file${item.id}", Gson().toJson(item))
            }
            // Stored under the key that checkLocationName reads back.
            SharedPreferencesUtil.b().l(
                "tenant_list_locatino_file",
                Gson().toJson(map)
            )
        }

    }

    /**
     * 注册定位切换站点回调
     */
    fun registerLocationObserver(
        lifecycleOwner: LifecycleOwner,
        fragmentManager: FragmentManager,
        onGetHomeConfigSuccess: (() -> Unit)? = null
    ) {
        // Each location_change payload is cast to String and used as the location name.
        // isAllowLocationNotify is checked per event, so a refreshed tenantList takes effect at
        // once; other callbacks stay null and checkOnce stays true.
        EventBusUtils.get("location_change")
            .m(lifecycleOwner) {
                if (isAllowLocationNotify()) {
                    checkLocationName(
                        lifecycleOwner,
                        it as String,
                        onGetHomeConfigSuccess = onGetHomeConfigSuccess,
                        fragmentManager = fragmentManager
                    )
                }
            }
    }

    /**
     * 设备定位
     */
    fun requestLocation(
        activity: Activity,
        requestImmediately: Boolean = false,
        permissionsExplain: String = ""
    ) {
        // requestImmediately skips both the 20-minute throttle and the once-only explanation flag.
        if (isAllowLocationNotify()) {
            if (requestImmediately) {
                if (permissionsExplain.isNotEmpty())
                    LocationUtils.checkPermissions(
                        activity,
                        "location_permission_tag",
                        permissionsExplain
                    )
                else
                    LocationUtils.checkPermissions(activity)
                return
            }
            //非"上次触发时间"到"现在的时间间隔"大于20分钟
            if (shouldRequestLocation()) {
                //是否显示弹框
                if (permissionsExplain.isNotEmpty() && !SPUtil.get()
                        .getBoolean(
                            "location_permission_location_permission_tag",
                            false
                        )
                ) {
                    LocationUtils.checkPermissions(
                        activity,
                        "location_permission_tag",
                        permissionsExplain
                    )
                    SPUtil.get().put("location_permission_location_permission_tag", true)
                } else {
                    LocationUtils.checkPermissionsWithOutExplain(
                        activity,
                        "location_permission_tag"
                    )

                }
            }
        }
    }

    /**
     * 非调用checkPermissions或end调用checkPermissions 20分钟 可以请求定位
     */
    fun shouldRequestLocation(): Boolean {
        // The window is 20 × 60 × 1000 = 1,200,000 ms. With a stamp at time T, a call at T+19 min
        // returns false and one at T+20 min returns true; a stamp of 0 always passes.
        return System.currentTimeMillis() - mPauseShowDialogTime >= (20 * 60L * 1000)
    }

    /**
     * 站点返回上一个站点
     */
    fun backToLastTenant() {
        // Uses switch_tenant_last_id when it is non-null and falls back to baseTenantId otherwise.
        SharedPreferencesUtil.b().l(
            "switch_tenant_id",
            SharedPreferencesUtil.b().d("switch_tenant_last_id")
                ?: XSBCoreApplication.getInstance().baseTenantId
        )
    }

    /**
     * 切换站点
     */
    fun switchToTenant(
        lifecycleOwner: LifecycleOwner,
        tenantId: String,
        onGetHomeConfigSuccess: (() -> Unit)? = null,
        onGetHomeConfigFailed: (() -> Unit)? = null,
        fragmentManager: FragmentManager? = null
    ) {
        // Stamping here suppresses location prompts for 20 minutes after a switch.
        mPauseShowDialogTime = System.currentTimeMillis()
        //旧站点登录状态

        if (XSBCoreApplication.getInstance().isLogin) {
            // A logged-in user is marked "1" and their phone number is saved; otherwise the mark
            // is "2".
            SharedPreferencesUtil.b().l(
                "auto_login",
                "1"
            )
            SharedPreferencesUtil.b().l(
                "user_phone",
                XSBCoreApplication.getInstance().account.phone_number
            )
        } else {
            SharedPreferencesUtil.b().l(
                "auto_login",
                "2"
            )
        }
        //记录当前站点
        SharedPreferencesUtil.b().l(
            "switch_tenant_last_id",
            XSBCoreApplication.getInstance().tenanT_ID
        )
        //记录跳转站点
        SharedPreferencesUtil.b().l(
            "switch_tenant_id",
            tenantId
        )
        // The switch_tag event is sent before the success callback, which runs synchronously and
        // skips any config request.
        EventBusUtils.get("switch_tag")
            .g(true)
        onGetHomeConfigSuccess?.invoke()

    }

    //同步租户列表接口
    fun syncTenantList(onGetList: ((MutableList<TenantListResponseData>) -> Unit)? = null, onFailed: ((String?, Int) -> Unit)? = null) {
        // The list is requested for metaValueConfig_TENANT_ID regardless of the current tenant;
        // both results are handed to the Main dispatcher for the caller's callbacks.
        val apiService = CreateTaskFactory.createService(Api::class.java)
        // 创建任务
        val task = apiService.getTenantList(XSBCoreApplication.getInstance().metaValueConfig_TENANT_ID)
        CreateTaskFactory.createTask(object : NetGoCallBack() {
            @MvpNetResult(isSuccess = false)
            fun onFail(info: String?, code: Int) {
                CoroutineScope(Dispatchers.Main).launch {
                    onFailed?.invoke(info, code)
                }
            }

            @MvpNetResult
            fun onNetSuccess(response: Any?) {
                // A null response or null data invokes neither callback and leaves tenantList
                // unchanged.
                val result = response as TenantListResponse?
                if (result != null && result.data != null) {
                    val newList = mutableListOf<TenantListResponseData>()
                    // Tenants with roaming_switch 0 are dropped, so getTenantConfig never returns
                    // them after this sync.
                    result.data?.forEach { item ->
                        if (item.roaming_switch != 0) {
                            newList.add(item)
                        }
                    }
                    tenantList = newList
                    // An empty filtered list stores an empty string, so init leaves the list empty
                    // on the next start.
                    if (newList.size > 0) {
                        SharedPreferencesUtil.b().l(
                            "tenant_list_cache",
                            Gson().toJson(newList)
                        )
                    } else {
                        SharedPreferencesUtil.b().l("tenant_list_cache", "")
                    }
                    CoroutineScope(Dispatchers.Main).launch {
                        // onGetList receives the unfiltered result.data, not the filtered newList.
                        onGetList?.invoke(result.data ?: mutableListOf())
                    }

                }
            }
        }, task, 0)


    }
}
