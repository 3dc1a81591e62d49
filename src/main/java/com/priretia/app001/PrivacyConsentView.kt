/*
 * Builds a full-screen white consent panel in code: a title, a scrolling body, an optional ICP
 * line, links that open the legal pages in PrivacyWebActivity, and reject and accept buttons.
 * Everything sits in one vertical LinearLayout inside this padded FrameLayout. The view keeps no
 * consent state. The two buttons only invoke the callbacks passed in, so saving the choice or
 * closing the panel is up to the caller.
 */
package com.priretia.app001

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class PrivacyConsentView(
    context: Context,
    private val onAccept: () -> Unit,
    private val onReject: () -> Unit,
) : FrameLayout(context) {

    init {
        setBackgroundColor(Color.WHITE)
        setPadding(dp(24), dp(24), dp(24), dp(24))

        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
        }

        val title = TextView(context).apply {
            text = context.getString(R.string.privacy_dialog_title)
            setTextColor(Color.parseColor("#111111"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER_HORIZONTAL
        }
        content.addView(title, lpWrap())

        val body = ScrollView(context).apply {
            isFillViewport = true
            // Height 0 with weight 1 gives the scroll area all the vertical space left after the
            // other rows, so long text scrolls while the links and buttons stay on screen;
            // isFillViewport stretches short text to that height.
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply {
                topMargin = dp(16)
                bottomMargin = dp(16)
            }
        }
        val bodyText = TextView(context).apply {
            text = buildBodyText()
            setTextColor(Color.parseColor("#444444"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            setLineSpacing(0f, 1.35f)
        }
        body.addView(bodyText)
        content.addView(body)

        // ICP_NUMBER is a compile-time constant, so this row appears exactly when that constant is
        // not blank.
        if (ICP_NUMBER.isNotBlank()) {
            val icp = TextView(context).apply {
                text = context.getString(R.string.privacy_icp_label, ICP_NUMBER)
                setTextColor(Color.parseColor("#888888"))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                gravity = Gravity.CENTER_HORIZONTAL
            }
            content.addView(icp, lpWrap().apply { bottomMargin = dp(8) })
        }

        val links = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        // Each link passes this view's context to PrivacyWebActivity.open, which adds
        // FLAG_ACTIVITY_NEW_TASK when that context is not an Activity.
        links.addView(linkButton(R.string.privacy_link_policy) {
            PrivacyWebActivity.open(context, PrivacyWebActivity.PAGE_PRIVACY)
        })
        links.addView(linkButton(R.string.privacy_link_agreement) {
            PrivacyWebActivity.open(context, PrivacyWebActivity.PAGE_AGREEMENT)
        })
        content.addView(links, lpWrap().apply { bottomMargin = dp(4) })

        val childrenLinks = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        childrenLinks.addView(linkButton(R.string.privacy_link_children) {
            PrivacyWebActivity.open(context, PrivacyWebActivity.PAGE_CHILDREN)
        })
        content.addView(childrenLinks, lpWrap().apply { bottomMargin = dp(12) })

        val buttons = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        val reject = Button(context).apply {
            text = context.getString(R.string.privacy_btn_reject)
            setTextColor(Color.parseColor("#666666"))
            setBackgroundColor(Color.parseColor("#F0F0F0"))
            setOnClickListener { onReject() }
        }
        val accept = Button(context).apply {
            text = context.getString(R.string.privacy_btn_accept)
            setTextColor(Color.WHITE)
            // An eight-digit color is AARRGGBB, so the leading FF makes this the fully opaque form
            // of the link blue.
            setBackgroundColor(Color.parseColor("#FF4DB8FF"))
            setOnClickListener { onAccept() }
        }
        // Both buttons have width 0 and weight 1, so they split the row evenly; the 8 dp end
        // margin on reject is the gap between them.
        buttons.addView(reject, LinearLayout.LayoutParams(0, dp(44), 1f).apply {
            marginEnd = dp(8)
        })
        buttons.addView(accept, LinearLayout.LayoutParams(0, dp(44), 1f))
        content.addView(buttons, lpWrap())

        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
    }

    /**
     * Formats R.string.privacy_dialog_body with two literal arguments in this order; where they
     * appear is decided by the format placeholders in that resource.
     */
    private fun buildBodyText(): String {
        return context.getString(
            R.string.privacy_dialog_body,
            "示例公司",
            "示例应用",
        )
    }

    private fun linkButton(labelRes: Int, onClick: () -> Unit): TextView {
        return TextView(context).apply {
            text = context.getString(labelRes)
            setTextColor(Color.parseColor("#FF4DB8FF"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            setPadding(dp(12), dp(4), dp(12), dp(4))
            setOnClickListener { onClick() }
        }
    }

    private fun lpWrap(): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    /**
     * Converts dp to pixels with the screen density and truncates: at density 2.75, dp(24) gives
     * 66 px and dp(44) gives 121 px.
     */
    private fun dp(v: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

    private companion object {
        const val ICP_NUMBER = "粤ICP备00000000号-1"
    }
}
