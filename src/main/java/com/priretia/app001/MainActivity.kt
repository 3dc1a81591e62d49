/*
 * Hosts the app on one screen. Without stored consent it shows the consent view; otherwise, and
 * right after accept, it shows a WebView that loads the site, exposes a JsBridge as
 * CwypAndroidBridge and injects two scripts on each page load. Intents that carry Alipay's answer
 * go to AlipayManager, both at creation and through onNewIntent. The bridge asks for
 * READ_PHONE_STATE through requestPhoneStateWithRationale, whose callback waits in
 * phoneStateCallback until the permission result arrives.
 */
package com.priretia.app001

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts

class MainActivity : ComponentActivity() {

    /**
     * Null until openWebShell runs. The bridge gets it through the lambda { webView }, which reads
     * the field each time it is called.
     */
    private var webView: WebView? = null
    private var phoneStateCallback: ((Boolean) -> Unit)? = null
    /**
     * Registered as a field initializer because the Activity Result API needs registration before
     * the activity is started. The handler answers the stored callback once and then forgets it.
     */
    private val phoneStateRequest = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        phoneStateCallback?.invoke(granted)
        phoneStateCallback = null
    }

    /**
     * Without consent for the current policy version the consent screen comes first; reject
     * closes the app and stores nothing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on every creation, before and regardless of the consent check, so the launching
        // intent reaches AlipayManager even while the consent screen shows.
        AlipayManager.handleIntent(intent)
        if (PrivacyConsentStore.hasAccepted(this)) {
            openWebShell()
        } else {
            setContentView(PrivacyConsentView(this, onAccept = {
                PrivacyConsentStore.setAccepted(this)
                openWebShell()
            }, onReject = { finish() }))
        }
    }

    /** launchMode singleTask: the Alipay app's chaowuyoupin:// answer reaches a running app here. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent() return this intent from now on, rather than the one that
        // first started the activity.
        setIntent(intent)
        AlipayManager.handleIntent(intent)
    }

    private fun openWebShell() {
        val web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // The injected scripts call alert(), which needs a WebChromeClient.
            webChromeClient = WebChromeClient()
            // Both scripts guard a repeat, so they go in when a page starts and again when it has
            // finished and the page's framework has built its DOM.
            webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) = inject(view)
                override fun onPageFinished(view: WebView, url: String?) = inject(view)
            }
            addJavascriptInterface(JsBridge(this@MainActivity) { webView }, "CwypAndroidBridge")
        }
        webView = web
        setContentView(web)
        // Registered only when the shell opens, so on the consent screen back keeps the activity's
        // default handling.
        onBackPressedDispatcher.addCallback(this) {
            if (web.canGoBack()) web.goBack() else finish()
        }
        web.loadUrl(getString(R.string.site_url))
    }

    private fun inject(view: WebView) {
        // The bootstrap script always goes first and the privacy script second. No result callback
        // is given, so their return values are dropped.
        view.evaluateJavascript(JsBridge.BOOTSTRAP_JS, null)
        view.evaluateJavascript(PrivacyComplianceJs.INJECT, null)
    }

    /**
     * One-click login reads the phone state. When it is not yet granted, a dialog says why before
     * Android asks; cancelling it answers false.
     */
    fun requestPhoneStateWithRationale(callback: (Boolean) -> Unit) {
        // Already granted answers true at once, with no dialog and no request.
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            callback(true)
            return
        }
        // Cancel calls cancel() rather than dismiss(), so the cancel button, back and a touch
        // outside all reach the OnCancelListener and answer false. Continue only dismisses, which
        // leaves the answer to the permission result.
        AlertDialog.Builder(this)
            .setTitle("本机号码一键登录")
            .setMessage("一键登录需要读取电话状态，以便运营商认证本机号码。我们不会将其用于其他用途。")
            .setPositiveButton("继续") { _, _ ->
                phoneStateCallback = callback
                // The callback is stored before launch so that the result handler finds it.
                phoneStateRequest.launch(Manifest.permission.READ_PHONE_STATE)
            }
            .setNegativeButton("取消") { dialog, _ -> dialog.cancel() }
            .setOnCancelListener { callback(false) }
            .show()
    }
}
