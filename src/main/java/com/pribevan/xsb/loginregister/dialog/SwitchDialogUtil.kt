/*
 * Shows the tenant-switch dialogs: a confirm prompt whose two buttons call the given callbacks,
 * and a loading dialog fragment. showLoadingDialog adds that fragment and hideLoadingDialog finds
 * it again by the shared tag "loading_dialog", so both calls must get the same FragmentManager.
 */
package com.pribevan.xsb.loginregister.dialog

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

object SwitchDialogUtil {
    /**
     * 切换站点确认弹框
     */
    fun showSwitchCheckDialog(
        activity: Activity,
        tenantName: String,
        tip: String,
        onConfirm: () -> Unit,
        onCancel: () -> Unit
    ) {
        // Closing the prompt by back or an outside tap calls neither callback, because no cancel
        // listener is set.
        AlertDialog.Builder(activity)
            .setMessage("${tip}是否切换到${tenantName}?")
            .setPositiveButton("切换") { _, _ -> onConfirm() }
            .setNegativeButton("取消") { _, _ -> onCancel() }
            .show()
    }

    /**
     * 加载弹框，由hideLoadingDialog关闭
     */
    fun showLoadingDialog(message: String, fragmentManager: FragmentManager) {
        LoadingDialog().apply { arguments = Bundle().apply { putString("message", message) } }
            .show(fragmentManager, "loading_dialog")
    }

    /**
     * Does nothing when no fragment holds the tag.
     */
    fun hideLoadingDialog(fragmentManager: FragmentManager) {
        (fragmentManager.findFragmentByTag("loading_dialog") as? DialogFragment)?.dismissAllowingStateLoss()
    }

    class LoadingDialog : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
            AlertDialog.Builder(requireContext()).setMessage(requireArguments().getString("message")).create()
    }
}
