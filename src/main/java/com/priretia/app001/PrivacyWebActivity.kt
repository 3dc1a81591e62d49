/*
 * Shows one bundled legal HTML page under a white top bar with a back label and a matching title.
 * The page key from the EXTRA_PAGE extra picks both the title and the asset file, and a missing or
 * unrecognised key falls back to the privacy policy. Other code starts it through open, and the
 * back label just finishes the activity.
 */
package com.priretia.app001

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView

import androidx.activity.ComponentActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

class PrivacyWebActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Drawing behind the system bars means the insets listener at the end of onCreate must pad
        // root by the status and navigation bar heights, or the top bar would sit under the status
        // bar.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.WHITE
        window.navigationBarColor = Color.WHITE

        val page = intent.getStringExtra(EXTRA_PAGE) ?: PAGE_PRIVACY
        val title = when (page) {
            PAGE_AGREEMENT -> getString(R.string.privacy_link_agreement)
            PAGE_CHILDREN -> getString(R.string.privacy_link_children)
            else -> getString(R.string.privacy_link_policy)
        }
        val assetUrl = when (page) {
            PAGE_AGREEMENT -> "file:///android_asset/legal/agreement.html"
            PAGE_CHILDREN -> "file:///android_asset/legal/children-privacy.html"
            else -> "file:///android_asset/legal/privacy.html"
        }

        val root = FrameLayout(this).apply {
            setBackgroundColor(Color.WHITE)
        }

        val topBar = FrameLayout(this).apply {
            setBackgroundColor(Color.WHITE)
            elevation = 2f
        }
        val back = TextView(this).apply {
            text = "‹ 返回"
            setTextColor(Color.parseColor("#333333"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setPadding(dp(16), dp(12), dp(16), dp(12))
            setOnClickListener { finish() }
        }
        val titleView = TextView(this).apply {
            text = title
            setTextColor(Color.parseColor("#111111"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            gravity = Gravity.CENTER
        }
        topBar.addView(back, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.START or Gravity.CENTER_VERTICAL))
        topBar.addView(titleView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))

        val webView = WebView(this).apply {
            setBackgroundColor(Color.WHITE)
            // The asset pages are shown as plain documents, with JavaScript and DOM storage
            // switched off; setting a WebViewClient keeps link navigation inside this WebView
            // instead of handing it to another app.
            settings.javaScriptEnabled = false
            settings.domStorageEnabled = false
            webViewClient = WebViewClient()
            loadUrl(assetUrl)
        }

        root.addView(topBar, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP))
        root.addView(
            webView,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT).apply {
                // The WebView is offset by a fixed 48 dp, not by topBar's measured height, so
                // changes to the bar's padding or text size need this value kept in step.
                topMargin = dp(48)
            },
        )
        setContentView(root)
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(0, systemBars.top, 0, systemBars.bottom)
            insets
        }
    }

    private fun dp(v: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

    companion object {
        const val EXTRA_PAGE = "page"
        const val PAGE_PRIVACY = "privacy"
        const val PAGE_AGREEMENT = "agreement"
        const val PAGE_CHILDREN = "children"

        fun open(context: Context, page: String) {
            val intent = Intent(context, PrivacyWebActivity::class.java).apply {
                putExtra(EXTRA_PAGE, page)
                // Starting an activity from a non-Activity context such as the application context
                // requires FLAG_ACTIVITY_NEW_TASK; an Activity context starts it in the caller's
                // task.
                if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }
}
