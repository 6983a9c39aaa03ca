/*
 * Shows a dialog that asks the player to authorize identity verification through TapTap, with an
 * optional route to manual real-name entry. newInstance puts two flags in the arguments bundle and
 * keeps the callback on the instance, and handleArgumentsData reads the flags back. initView binds
 * the views, wires the buttons and fills the title, HTML body and button labels from
 * TapComplianceSettings. The agree button disables itself and calls TapAuthorizationApi, and the
 * result decides whether the dialog closes or the button comes back. A touch listener on the
 * WebView shares vertical scrolling between it and the outer ScrollView.
 */
package com.taptap.sdk.compilance.widget.dialog

import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import com.taptap.sdk.compilance.ComplianceAuthorizationCallback
import com.taptap.sdk.compilance.R
import com.taptap.sdk.compilance.TapAuthorizationCallback
import com.taptap.sdk.compilance.api.TapAuthorizationApi
import com.taptap.sdk.compilance.bean.IdentityVerifyState
import com.taptap.sdk.compilance.internal.TapComplianceSettings
import com.taptap.sdk.compilance.internal.logInfo
import com.taptap.sdk.kit.internal.extensions.gone
import com.taptap.sdk.kit.internal.extensions.visible

class TapAuthorizationDialog : AbsDialogFragment() {

    private var isTapUser = false
    private var useManual = false
    private var rootContainer: ScrollView? = null
    private var tvTitle: TextView? = null
    private var ivClose: ImageView? = null
    private var webContent: WebView? = null
    private var tvAgreeUseButton: TextView? = null
    private var tvDisagreeUseButton: TextView? = null

    /**
     * Kept only on the instance, not in the bundle; every use goes through ?., so a null callback
     * simply skips notifications.
     */
    private var authorizationCallback: ComplianceAuthorizationCallback? = null

    override fun getLayoutResId(): Int {
        return R.layout.compliance_dialog_tap_authorization
    }

    override fun initView(view: View?) {
        if (view == null) {
            return
        }

        // The layout root is cast to ScrollView, and rootContainer stays null if the root is not
        // one.
        rootContainer = view as? ScrollView
        tvTitle = view.findViewById(R.id.tv_title)
        ivClose = view.findViewById(R.id.iv_close)
        webContent = view.findViewById(R.id.web_content)
        tvAgreeUseButton = view.findViewById(R.id.tv_agree_use_button)
        tvDisagreeUseButton = view.findViewById(R.id.tv_disagree_use_button)

        ivClose.visible()
        ivClose?.setOnClickListener {
            authorizationCallback?.onCloseRealName()
            dismissAllowingStateLoss()
        }
        tvAgreeUseButton?.setOnClickListener {
            // Disabled before the request so repeated taps cannot start a second check; only
            // onCancel and onFail turn it back on.
            setAgreeClickable(false)
            authorizeFromTapTap()
        }
        tvDisagreeUseButton?.setOnClickListener {
            authorizationCallback?.goToRealNameManual(false)
            dismissAllowingStateLoss()
        }

        // Always returns false so the WebView still handles every event; it only decides whether
        // ancestors may intercept the gesture.
        webContent?.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_MOVE) {
                val historicalEventCount = event.historySize
                // At least one batched sample is needed; with exactly one, first and last Y are
                // equal, so isMoveUp is false.
                if (historicalEventCount > 0) {
                    // 先判断当前的手势是否是向上滑动
                    val isMoveUp =
                        event.getHistoricalY(historicalEventCount - 1) > event.getHistoricalY(0)
                    // Both probes use direction 1 when the newest historical Y is larger than the
                    // oldest (for example 300 against 280), otherwise -1.
                    val webScrollable = webContent?.canScrollVertically(if (isMoveUp) 1 else -1)
                    val rootScrollable = rootContainer?.canScrollVertically(if (isMoveUp) 1 else -1)
                    if (isMoveUp) {
                        // web 或 root 已在顶部时，只有 web 未到顶才不允许父布局拦截
                        if (webContent?.scrollY == 0 || rootContainer!!.scrollY == 0) {
                            webContent?.requestDisallowInterceptTouchEvent(webContent?.scrollY != 0)
                            return@setOnTouchListener false
                        }
                    }
                    // If the WebView cannot move that way (false or null) but the root can, the
                    // parent may intercept; every other case keeps the gesture in the WebView.
                    var disable = false
                    // 向上滑动至web滑不动了，root能滑动时，再让root滑
                    if (webScrollable != true && rootScrollable == true) {
                        // canScrollVertically,当滚动到顶部且向上滑动时返回false
                        disable = false
                    } else {
                        // webview 在滑动或者向下滑动但root已经到顶
                        disable = true
                    }
                    // 其他情况让webview处理，当前事件不再拦截
                    webContent?.requestDisallowInterceptTouchEvent(disable)
                }
            }
            false
        }

        // With no prompt configured, the layout defaults stay and the disagree button remains
        // visible.
        val prompt = TapComplianceSettings.realNameConfig?.realNameText?.tapAuth
        logInfo("authorization web content: prompt=$prompt")
        prompt?.let {
            tvTitle?.text = it.title
            // A null description loads an empty page.
            val content = it.description ?: ""
            logInfo("authorization web content: $content")
            webContent?.loadDataWithBaseURL(
                null,
                content,
                "text/html",
                "utf-8",
                null
            )
            tvAgreeUseButton?.text = it.positiveButtonText
            tvDisagreeUseButton?.text = it.negativeButtonText

            // 当前如果是只有 TapTap 授权，则不应该出现选项2
            if (!isManualIdentify()) {
                tvDisagreeUseButton.gone()
            }
        }
    }

    private fun authorizeFromTapTap() {
        TapAuthorizationApi.checkAuthorizationFromTapTap(activity, object : TapAuthorizationCallback {
            override fun onSuccess(identifyState: IdentityVerifyState) {
                authorizationCallback?.onRealNameSuccess(identifyState)
                dismissAllowingStateLoss()
            }

            override fun onCancel() {
                setAgreeClickable(true)
            }

            override fun onFail(e: Throwable) {
                setAgreeClickable(true)
            }

            // Only forwards the state, so the dialog stays open and the agree button stays
            // disabled.
            override fun goToUnderReview() {
                authorizationCallback?.goToUnderReview()
            }

            override fun goToRealNameManual() {
                // Passes true, while the disagree button passes false for the same callback.
                authorizationCallback?.goToRealNameManual(true)
                dismissAllowingStateLoss()
            }
        })
    }

    override fun handleArgumentsData(bundle: Bundle) {
        // Missing keys read as false.
        isTapUser = bundle.getBoolean("key_is_tap_user")
        useManual = bundle.getBoolean("key_use_manual")
    }

    private fun isManualIdentify(): Boolean {
        return !isTapUser && useManual
    }

    private fun setAgreeClickable(enable: Boolean) {
        tvAgreeUseButton?.isClickable = enable
    }

    override fun onDestroy() {
        super.onDestroy()
        // Failures while destroying the WebView are only printed; the field is cleared only if
        // destroy returns normally.
        runCatching {
            webContent?.destroy()
            webContent = null
        }.onFailure {
            it.printStackTrace()
        }
    }

    companion object {
        fun newInstance(
            isTapUser: Boolean,
            useManual: Boolean,
            callback: ComplianceAuthorizationCallback? = null,
        ): TapAuthorizationDialog {
            val dialog = TapAuthorizationDialog()
            val bundle = Bundle()
            bundle.putBoolean("key_is_tap_user", isTapUser)
            bundle.putBoolean("key_use_manual", useManual)
            dialog.arguments = bundle
            dialog.authorizationCallback = callback
            return dialog
        }
    }
}
