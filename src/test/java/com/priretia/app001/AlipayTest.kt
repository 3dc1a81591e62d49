/*
 * Robolectric tests of the Alipay pay and auth paths. They post JSON messages to the bridge the
 * way the page does, then read the payload handed to window.__cwypAlipayResolve or
 * __cwypAlipayAuthResolve. Two shadows replace PayTask.payV2 per test: one reports a paid order,
 * and the other throws so that the order goes to the Alipay app, which payThroughTheAlipayApp sets
 * up and checks. Tests without a shadow get PayTask's own unpaid answer.
 */
package com.priretia.app001

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.Uri
import com.alipay.sdk.app.PayTask
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.net.URLDecoder

/** Test-only: Alipay answers that the order is paid. */
@Implements(PayTask::class)
class PaidPayTask {
    @Implementation
    fun payV2(orderInfo: String, showLoading: Boolean): Map<String, String> =
        mapOf("resultStatus" to "9000", "memo" to "", "result" to "")
}

/** Test-only: the SDK can't pay, so AlipayManager hands the order to the Alipay app. */
@Implements(PayTask::class)
class FailingPayTask {
    @Implementation
    fun payV2(orderInfo: String, showLoading: Boolean): Map<String, String> = throw IllegalStateException("no SDK")
}

/**
 * instrumentedPackages lets Robolectric shadow PayTask, which is not an Android framework class
 * and so is not instrumented otherwise.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class], instrumentedPackages = ["com.alipay.sdk.app"])
class AlipayTest {
    /**
     * A URL-encoded order with method alipay.trade.app.pay, the kind these tests expect to be
     * paid, unlike the three orders in ordersThatAreNoAppPayOrderFailAtOnce.
     */
    private val order = "app_id=2021&biz_content=%7B%22out_trade_no%22%3A%22A1%22%7D&method=alipay.trade.app.pay&sign=s"

    private fun WebShell.pay(id: String, orderInfo: String) =
        bridge.postMessage(JSONObject().put("channel", "alipay").put("id", id).put("action", "pay").put("orderInfo", orderInfo).toString())

    /** Pays through the Alipay app, which gets the order in its URI; the pay is left pending. */
    private fun payThroughTheAlipayApp(shell: WebShell) {
        val app = RuntimeEnvironment.getApplication()
        val alipay = ComponentName("com.eg.android.AlipayGphone", "com.eg.android.AlipayGphone.Pay")
        // Installs an app under the Alipay package with an activity that handles VIEW intents of
        // the alipay scheme, so the handoff intent resolves.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = alipay.packageName })
        shadowOf(app.packageManager).addActivityIfNotPresent(alipay)
        shadowOf(app.packageManager).addIntentFilterForActivity(alipay, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addCategory(Intent.CATEGORY_BROWSABLE)
            addDataScheme("alipay")
        })
        shell.pay("a1", order)
        val started = await { shadowOf(shell.activity).nextStartedActivity }
        // The URI query decodes to JSON. dataString carries the order unchanged, and
        // fromAppUrlScheme names chaowuyoupin, the scheme of the answer that onNewIntent later
        // receives.
        val request = JSONObject(URLDecoder.decode(started.data!!.encodedQuery, "UTF-8"))
        assertEquals(alipay.packageName, started.`package`)
        assertEquals(order, request.getString("dataString"))
        assertEquals("chaowuyoupin", request.getString("fromAppUrlScheme"))
    }

    /**
     * With no shadow, payV2 answers 4000; the page receives resultStatus 6001 and a msg containing
     * 支付未完成.
     */
    @Test
    fun payGetsTheStandInsUnpaidAnswer() {
        val shell = WebShell()
        shell.pay("a1", order)

        val reply = shell.reply("__cwypAlipayResolve", "a1")
        assertEquals("6001", reply.getString("resultStatus"))
        assertTrue(reply.getString("msg").contains("支付未完成"))
    }

    @Test
    fun ordersThatAreNoAppPayOrderFailAtOnce() {
        val shell = WebShell()
        // A blank order, the text an unconverted JavaScript object turns into, and a page pay
        // order are each answered with 6001. Only the blank one is checked for its msg.
        shell.pay("a1", "  ")
        shell.pay("a2", "[object Object]")
        shell.pay("a3", "app_id=2021&method=alipay.trade.page.pay")

        assertEquals("订单参数为空", shell.reply("__cwypAlipayResolve", "a1").getString("msg"))
        assertEquals("6001", shell.reply("__cwypAlipayResolve", "a2").getString("resultStatus"))
        assertEquals("6001", shell.reply("__cwypAlipayResolve", "a3").getString("resultStatus"))
    }

    @Test
    @Config(shadows = [PaidPayTask::class])
    fun paidOrderResolvesWith9000() {
        val shell = WebShell()
        shell.pay("a1", order)

        assertEquals("9000", shell.reply("__cwypAlipayResolve", "a1").getString("resultStatus"))
    }

    @Test
    fun authGivesTheAuthCodeFromTheResultString() {
        val shell = WebShell()
        shell.bridge.postMessage("""{"channel":"alipayAuth","id":"u1","action":"auth","authInfo":"apiname=com.alipay.account.auth&target_id=42"}""")

        // auth_code must also appear inside the raw result string, followed by '&', as in
        // success=true&result_code=200&auth_code=…&user_id=…. This shows that the reply's
        // auth_code is the one taken from that string.
        val reply = shell.reply("__cwypAlipayAuthResolve", "u1")
        val authCode = reply.getString("auth_code")
        assertTrue(authCode.isNotEmpty())
        assertTrue(reply.getString("result").contains("auth_code=$authCode&"))
    }

    @Test
    @Config(shadows = [FailingPayTask::class])
    fun alipayAppCallbackSettlesThePendingPay() {
        val shell = WebShell()
        payThroughTheAlipayApp(shell)
        // Delivers Alipay's answer as a new intent, which reaches onNewIntent and AlipayManager
        // and settles the pending pay a1 with 9000.
        shell.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("chaowuyoupin://safepay/?resultStatus=9000&memo=ok")))

        assertEquals("9000", shell.reply("__cwypAlipayResolve", "a1").getString("resultStatus"))
    }

    @Test
    @Config(shadows = [FailingPayTask::class])
    fun resetAuthFailsThePendingPay() {
        val shell = WebShell()
        payThroughTheAlipayApp(shell)
        // A resetAuth message settles the pay that is still waiting on the Alipay app with 6001.
        shell.bridge.postMessage("""{"channel":"resetAuth","action":"reset"}""")

        assertEquals("6001", shell.reply("__cwypAlipayResolve", "a1").getString("resultStatus"))
    }
}
