/*
 * Handles the reply to a target tenant's version request. In both cases it first closes the
 * loading dialog, if a FragmentManager was given. On success it hands the switch to
 * SwitchUtils.switchToTenant, along with the home-config callbacks and the same FragmentManager.
 * On failure it calls onFailed and passes on neither the message nor the code.
 */
package com.pribevan.xsb.loginregister.utils

import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import com.pribevan.xsb.loginregister.dialog.SwitchDialogUtil
import com.pribevan.xsb_core_net.NetGoCallBack
import com.pribevan.xsb_core_net.annotation.MvpNetResult

/**
 * 获取目标站点版本回调：成功后切换站点
 */
class TenantVersionGoCallBack(
    private val targetTenant: String,
    private val lifecycleOwner: LifecycleOwner,
    private val onGetHomeConfigSuccess: (() -> Unit)?,
    private val onGetHomeConfigFailed: (() -> Unit)?,
    private val fragmentManager: FragmentManager?,
    private val onFailed: (() -> Unit)?
) : NetGoCallBack() {
    @MvpNetResult
    fun onNetSuccess(response: Any?) {
        fragmentManager?.let { SwitchDialogUtil.hideLoadingDialog(it) }
        SwitchUtils.switchToTenant(
            lifecycleOwner,
            targetTenant,
            onGetHomeConfigSuccess,
            onGetHomeConfigFailed,
            fragmentManager
        )
    }

    @MvpNetResult(isSuccess = false)
    fun onFail(info: String?, code: Int) {
        fragmentManager?.let { SwitchDialogUtil.hideLoadingDialog(it) }
        onFailed?.invoke()
    }
}
