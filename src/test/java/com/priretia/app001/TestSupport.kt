/*
 * Shared test helpers. They include a WebView shadow that records every evaluated script, and a
 * WebShell that opens MainActivity with consent already given and exposes its WebView and bridge.
 * Functions wait for replies and search view trees for text. Tests drive the bridge, then use
 * reply() to read the bridge's answers out of the recorded scripts, which idles the main looper
 * through await until the answer appears.
 */
package com.priretia.app001

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.TextView
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** Keeps every script a WebView evaluates; Robolectric's own shadow keeps only the last. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        // Passing the call on keeps the base shadow's own behaviour, so both records stay.
        super.evaluateJavascript(script, callback)
    }
}

/** MainActivity as a returning user opens it: consent given, the web shell at once. */
class WebShell {
    val controller = Robolectric.buildActivity(MainActivity::class.java)
    val activity: MainActivity
    val web: WebView
    val bridge: JsBridge

    init {
        // Consent is stored before setup so that onCreate goes straight to the web shell.
        PrivacyConsentStore.setAccepted(RuntimeEnvironment.getApplication())
        activity = controller.setup().get()
        web = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        bridge = shadowOf(web).getJavascriptInterface("CwypAndroidBridge") as JsBridge
    }

    /**
     * A getter, so each read returns the shadow's live list, including scripts evaluated later.
     */
    val scripts get() = Shadow.extract<RecordingWebView>(web).scripts

    /** The payload that the page's resolver gets for this id, waiting for a worker thread if need be. */
    fun reply(resolver: String, id: String): JSONObject {
        // The reply script must read window.<resolver>("<id>", <json>); with a JSON-quoted id. For
        // example, reply("__cwypPnvsResolve", "p1") looks for window.__cwypPnvsResolve("p1", and
        // parses what follows, up to the closing ");". The first matching script wins.
        val prefix = "window.$resolver(${JSONObject.quote(id)}, "
        val script = await { scripts.firstOrNull { it.startsWith(prefix) } }
        return JSONObject(script.removePrefix(prefix).removeSuffix(");"))
    }
}

/** Idles the main looper until [what] gives a value, while a worker thread does its part. */
fun <T : Any> await(what: () -> T?): T =
    (1..500).firstNotNullOfOrNull { idleMain(); what().also { if (it == null) Thread.sleep(10) } }
        ?: throw AssertionError("nothing came within 5 s")

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Walks depth-first in child order. Buttons count as TextViews, so their labels are included.
 */
fun View.texts(): List<String> = when (this) {
    is TextView -> listOf(text.toString())
    is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

fun View.withText(text: String): View? = when (this) {
    is TextView -> takeIf { this.text.toString() == text }
    is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(text) }
    else -> null
}
