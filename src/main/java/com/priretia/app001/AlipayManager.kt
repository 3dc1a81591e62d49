/*
 * Runs Alipay payment and authorization for an Activity and reports each outcome through a Result
 * callback. pay and auth store the caller's completion in pendingPay or pendingAuth, run PayTask
 * or AuthTask on a background thread, and go back to the UI thread to dispatch the result. If the
 * pay call throws, the order is sent to the Alipay client by URI instead. handleIntent lets the
 * host route incoming deep links here; they are parsed into a key/value map and settled against
 * whichever completion is still pending. pendingKind and the two pending fields are shared state,
 * so only one request is tracked at a time, and resetPending fails whatever is outstanding.
 */
package com.priretia.app001

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import com.alipay.sdk.app.AuthTask
import com.alipay.sdk.app.PayTask
import java.net.URLDecoder
import java.util.concurrent.Executors
import java.util.regex.Pattern
import org.json.JSONObject

/**
 * Because this is an object, its pending state lives as long as the process does. It outlasts the
 * Activity that started a request and can still be reached from handleIntent.
 */
object AlipayManager {

    private const val TAG = "AlipayManager"

    /**
     * Non-null means a pay result is still awaited. The result paths clear it, so a late SDK
     * result or callback URI with nothing left to complete is ignored.
     */
    private var pendingPay: ((Result<Map<String, String>>) -> Unit)? = null
    private var pendingAuth: ((Result<Map<String, String>>) -> Unit)? = null
    // 区分当前回调是支付还是授权
    private var pendingKind: PendingKind? = null

    private enum class PendingKind { PAY, AUTH }
    private val ALIPAY_PACKAGES = listOf(
        "com.eg.android.AlipayGphone",
        "com.alipay.android.app"
    )
    /**
     * A single thread runs the SDK calls one after another, never in parallel, and keeps the
     * blocking payV2 and authV2 calls off the UI thread.
     */
    private val worker = Executors.newSingleThreadExecutor()

    /**
     * Fails any outstanding pay and auth completions with cancelMessage, then clears all pending
     * state so later SDK results or callback URIs find nothing to complete.
     */
    fun resetPending(cancelMessage: String = "") {
        pendingPay?.invoke(Result.failure(IllegalStateException(cancelMessage)))
        pendingAuth?.invoke(Result.failure(IllegalStateException(cancelMessage)))
        pendingPay = null
        pendingAuth = null
        pendingKind = null
    }

    // ── 支付：优先 PayTask，失败再走 URL Scheme ──

    fun pay(
        activity: Activity,
        orderInfo: String,
        completion: (Result<Map<String, String>>) -> Unit
    ) {
        val trimmed = orderInfo.trim()
        // These checks fail fast on the calling thread and leave pending state untouched. Blank
        // input, a string starting with "[object", or one without the app-pay method name never
        // reaches the SDK.
        if (trimmed.isEmpty()) {
            completion(Result.failure(IllegalArgumentException("订单参数为空")))
            return
        }
        if (trimmed.startsWith("[object")) {
            completion(Result.failure(IllegalArgumentException("")))
            return
        }
        if (!trimmed.contains("alipay.trade.app.pay")) {
            completion(Result.failure(IllegalArgumentException("")))
            return
        }

        // Storing a new pay completion drops any waiting auth completion without calling it, so
        // only this request can be finished.
        pendingKind = PendingKind.PAY
        pendingPay = completion
        pendingAuth = null

        // 单独线程执行 PayTask
        worker.execute {
            // payV2 blocks until the cashier returns. Its map is posted to the UI thread because
            // completions are invoked there.
            try {
                val result = PayTask(activity).payV2(trimmed, true)
                Log.d(TAG, "payV2 resultStatus=${result["resultStatus"]}")
                activity.runOnUiThread {
                    dispatchPayResult(result)
                }
            } catch (e: Exception) {
                // pendingPay stays set here, so the result can still arrive later through
                // handleIntent once the client URI has been opened.
                Log.w(TAG, "payV2 failed, fallback intent", e)
                activity.runOnUiThread {
                    launchPayByIntent(activity, trimmed)
                }
            }
        }
    }

    // ── 授权：优先 AuthTask ──

    fun auth(
        activity: Activity,
        authInfo: String,
        completion: (Result<Map<String, String>>) -> Unit
    ) {
        val trimmed = authInfo.trim()
        if (trimmed.isEmpty()) {
            completion(Result.failure(IllegalArgumentException("授权参数为空")))
            return
        }

        // Storing the auth completion drops any pay completion without calling it.
        pendingKind = PendingKind.AUTH
        pendingAuth = completion
        pendingPay = null

        worker.execute {
            try {
                val result = AuthTask(activity).authV2(trimmed, true)
                Log.d(TAG, "authV2 resultStatus=${result["resultStatus"]}")
                activity.runOnUiThread {
                    dispatchAuthResult(result)
                }
            } catch (e: Exception) {
                Log.e(TAG, "authV2 exception", e)
                activity.runOnUiThread {
                    // A callback URI may already have finished auth while authV2 was running. This
                    // check stops the completion from firing a second time.
                    if (pendingAuth == null) return@runOnUiThread
                    finishAuth(Result.failure(IllegalStateException(e.message ?: "")))
                    pendingKind = null
                }
            }
        }
    }

    /** 返回 true 表示已消费该回调 */
    fun handleIntent(intent: Intent?): Boolean {
        // Sorts the link in two stages. Links without "safepay" are accepted only if they look
        // like an auth callback or carry a resultStatus; safepay links go to whichever request is
        // pending. For example, a link with ?resultStatus=9000 while only pendingPay is set goes
        // to handlePayCallback.
        val data = intent?.data ?: return false
        val raw = data.toString()
        if (!raw.contains("safepay", ignoreCase = true)) {
            // One marker is enough. If pendingAuth is null, handleAuthCallback returns false and
            // the link is left for the host.
            val isAlipayAuthCallback =
                raw.contains("platformapi/auth", ignoreCase = true) ||
                    raw.contains("apauth", ignoreCase = true) ||
                    data.host.equals("platformapi", ignoreCase = true) ||
                    raw.contains("auth_code", ignoreCase = true)
            if (isAlipayAuthCallback) {
                return handleAuthCallback(data)
            }
            if (raw.contains("resultstatus", ignoreCase = true)) {
                // 先看 kind，再用 pendingAuth 兜底
                val isAuth = pendingKind == PendingKind.AUTH || pendingAuth != null
                return if (isAuth) {
                    handleAuthCallback(data)
                } else {
                    handlePayCallback(data)
                }
            }
            return false
        }

        // For safepay links the recorded kind decides. If the kind was already cleared, the stored
        // completions are tried, auth first.
        return when (pendingKind) {
            PendingKind.PAY -> handlePayCallback(data)
            PendingKind.AUTH -> handleAuthCallback(data)
            null ->
                // pendingKind 为空时用 pendingAuth / pendingPay 兜底
                when {
                    pendingAuth != null -> handleAuthCallback(data)
                    pendingPay != null -> handlePayCallback(data)
                    else -> false
                }
        }
    }

    // ── SDK 结果解析（兼容大小写 key） ──

    private fun normalizeSdkResult(raw: Map<String, String>): MutableMap<String, String> {
        val out = raw.toMutableMap()
        raw["ResultStatus"]?.takeIf { it.isNotEmpty() }?.let {
            if (out["resultStatus"].isNullOrEmpty()) out["resultStatus"] = it
        }
        raw["Memo"]?.takeIf { it.isNotEmpty() }?.let {
            if (out["memo"].isNullOrEmpty()) out["memo"] = it
        }
        val resultStr = out["result"]?.trim().orEmpty()
        if (resultStr.isEmpty()) return out
        if (resultStr.startsWith("{")) mergeJson(resultStr, out)
        else mergeQueryString(resultStr, out)
        return out
    }

    /**
     * Clears state before invoking, so a callback URI for the same payment arriving later returns
     * false. 9000 is success, with resultStatus forced to 9000 in the map handed out. 6001 becomes
     * the cancel message, and any other status fails with memo when memo is present.
     */
    private fun dispatchPayResult(raw: Map<String, String>) {
        val cb = pendingPay ?: return
        pendingPay = null
        pendingKind = null
        val result = normalizeSdkResult(raw)
        val status = normalizedResultStatus(result)
        Log.d(TAG, "dispatchPayResult status=$status")
        when (status) {
            "9000" -> {
                val success = result.toMutableMap()
                success["resultStatus"] = "9000"
                cb(Result.success(success))
            }
            "6001" -> cb(Result.failure(IllegalStateException("用户取消支付")))
            else -> {
                val msg = result["memo"]?.takeIf { it.isNotEmpty() } ?: "$status)"
                cb(Result.failure(IllegalStateException(msg)))
            }
        }
    }

    /**
     * Normalising first lets a capitalised ResultStatus or a nested result string supply the
     * status and auth_code.
     */
    private fun dispatchAuthResult(raw: Map<String, String>) {
        // 可能已被 URI 回调先完成
        if (pendingAuth == null) return
        finishAuth(resolveAuthResult(normalizeSdkResult(raw)))
        pendingKind = null
    }

    /**
     * A non-empty auth_code means success whatever the status is. Otherwise a result containing
     * "cancel", or a status of 6001, is a user cancel. Anything else fails with memo, then msg, as
     * the message.
     */
    private fun resolveAuthResult(result: Map<String, String>): Result<Map<String, String>> {
        val status = normalizedResultStatus(result)
        val authCode = result["auth_code"]
        Log.d(TAG, "resolveAuthResult status=$status auth_code present=${!authCode.isNullOrEmpty()}")

        if (!authCode.isNullOrEmpty()) return Result.success(result)

        if (result["success"]?.trim()?.equals("true", ignoreCase = true) == true &&
            !result["auth_code"].isNullOrEmpty()
        ) {
            return Result.success(result)
        }

        val resultStr = result["result"]?.lowercase().orEmpty()
        if (resultStr.uppercase() == "SUCCESS" && !result["auth_code"].isNullOrEmpty()) {
            return Result.success(result)
        }

        if (resultStr.contains("cancel") || status == "6001") {
            return Result.failure(IllegalStateException("用户取消授权"))
        }

        val msg = result["memo"]
            ?: result["msg"]
            ?: ""
        return Result.failure(IllegalStateException(msg))
    }

    // ── URL Scheme 兜底 ──

    private fun launchPayByIntent(activity: Activity, orderInfo: String) {
        // Builds one alipay client URI per fromAppUrlScheme value; openAlipay tries them in list
        // order.
        val schemes = listOf("chaowuyoupin", "")
        val uris = schemes.map { buildAlipayClientUri("SafePay", it, orderInfo) }
        openAlipay(activity, uris)
    }

    private fun launchAuthByIntent(activity: Activity, authInfo: String) {
        val schemes = listOf("chaowuyoupin", "")
        val uris = buildList {
            schemes.forEach { scheme ->
                add(buildAlipayClientUri("login", scheme, authInfo))
                add(buildPlatformAuthUri(scheme, authInfo))
            }
        }
        openAlipay(activity, uris)
    }

    private fun buildAlipayClientUri(
        requestType: String,
        fromScheme: String,
        dataString: String
    ): Uri {
        // The request is a JSON object holding requestType, fromAppUrlScheme and the raw order
        // string. It is percent-encoded as a whole and set as the URI's query.
        val payload = JSONObject().apply {
            put("requestType", requestType)
            put("fromAppUrlScheme", fromScheme)
            put("dataString", dataString)
        }
        val encoded = alipayUrlEncode(payload.toString())
        return Uri.Builder()
            .scheme("alipay")
            .authority("alipayclient")
            .appendPath("")
            .encodedQuery(encoded)
            .build()
    }

    private fun buildPlatformAuthUri(fromScheme: String, authInfo: String): Uri {
        val tail = "saId=10000007&fromAppUrlScheme=${fromScheme}&$authInfo"
        return Uri.Builder()
            .scheme("alipays")
            .authority("platformapi")
            .appendPath("startapp")
            .encodedQuery(tail)
            .build()
    }

    /**
     * Tries each URI in order. For each one it tries the known client packages first, then an
     * intent with no package set, and the first intent that starts ends the method. If Alipay is
     * not detected, or no intent starts, the pending completion fails with the install message.
     */
    private fun openAlipay(activity: Activity, uris: List<Uri>) {
        if (!isAlipayInstalled(activity)) {
            finishPending(Result.failure(IllegalStateException("调起支付宝失败，请确认手机已安装支付宝客户端")))
            return
        }

        for (uri in uris) {
            val intents = buildList {
                ALIPAY_PACKAGES.forEach { pkg ->
                    add(
                        Intent(Intent.ACTION_VIEW, uri).apply {
                            setPackage(pkg)
                            addCategory(Intent.CATEGORY_DEFAULT)
                            addCategory(Intent.CATEGORY_BROWSABLE)
                        }
                    )
                }
                add(
                    Intent(Intent.ACTION_VIEW, uri).apply {
                        addCategory(Intent.CATEGORY_DEFAULT)
                        addCategory(Intent.CATEGORY_BROWSABLE)
                    }
                )
            }
            for (intent in intents) {
                // resolveActivity skips intents that no installed app handles. If startActivity
                // throws, the loop simply moves on to the next candidate.
                if (intent.resolveActivity(activity.packageManager) != null) {
                    try {
                        activity.startActivity(intent)
                        Log.d(TAG, "openAlipay ok: ${uri.scheme}://${uri.host}")
                        return
                    } catch (e: Exception) {
                        Log.w(TAG, "startActivity failed: ${uri.scheme}://${uri.host}", e)
                    }
                }
            }
        }
        finishPending(Result.failure(IllegalStateException("调起支付宝失败，请确认手机已安装支付宝客户端")))
    }

    private fun isAlipayInstalled(activity: Activity): Boolean {
        val pm = activity.packageManager
        for (pkg in ALIPAY_PACKAGES) {
            try {
                pm.getPackageInfo(pkg, 0)
                return true
            } catch (_: PackageManager.NameNotFoundException) {}
        }
        val probe = Intent(Intent.ACTION_VIEW, Uri.parse("alipays://platformapi/startapp"))
        return probe.resolveActivity(pm) != null
    }

    /**
     * Applies the same status mapping as dispatchPayResult, but to the map parsed from the
     * callback URI. Returns true once a waiting pay completion has been invoked, and false when
     * none was waiting.
     */
    private fun handlePayCallback(data: Uri): Boolean {
        val cb = pendingPay ?: return false
        pendingPay = null
        pendingKind = null
        val result = parseAlipayCallback(data)
        val status = normalizedResultStatus(result)
        when (status) {
            "9000" -> {
                val success = result.toMutableMap()
                success["resultStatus"] = "9000"
                cb(Result.success(success))
            }
            "6001" -> cb(Result.failure(IllegalStateException("用户取消支付")))
            else -> {
                val msg = result["memo"]?.takeIf { it.isNotEmpty() } ?: "$status)"
                cb(Result.failure(IllegalStateException(msg)))
            }
        }
        return true
    }

    /**
     * Unlike the pay path, this keeps pendingAuth set until finishAuth has invoked it.
     */
    private fun handleAuthCallback(data: Uri): Boolean {
        if (pendingAuth == null) return false
        val result = parseAlipayCallback(data)
        Log.d(TAG, "handleAuthCallback uri=${data.scheme}://${data.host} auth_code present=${!result["auth_code"].isNullOrEmpty()}")
        finishAuth(resolveAuthResult(result))
        pendingKind = null
        return true
    }

    /** 从 scheme URI 解析授权/支付结果（兼容 query 与 safepay/?json） */
    private fun parseAlipayCallback(data: Uri): MutableMap<String, String> {
        // Sources are layered in order: query parameters first, then JSON found in the query or
        // after safepay/, then fields from a nested result string, and last a four-digit status
        // scraped from the raw URI text. Merges keep existing non-empty keys, so earlier sources
        // win. Only inferSuccessFromAlipayTradeResult overwrites, and it forces 9000.
        val result = parseQuery(data)

        extractSafepayJsonText(data)?.let { json -> mergeJson(json, result) }

        val resultStr = result["result"]
        if (!resultStr.isNullOrEmpty()) {
            mergeQueryString(resultStr, result)
            inferSuccessFromAlipayTradeResult(resultStr, result)
        }

        if (normalizedResultStatus(result).isEmpty()) {
            inferResultStatusFromRawURL(data.toString(), result)
        }
        return result
    }

    /** result=<alipay ... success="true"> 或 JSON 片段里带成功标志时补齐 9000 */
    private fun inferSuccessFromAlipayTradeResult(
        raw: String,
        result: MutableMap<String, String>
    ) {
        // Matching ignores case on the raw text. For example, result containing success="true" or
        // "code":"10000" sets resultStatus to 9000 even when the query gave another status.
        val lower = raw.lowercase()
        if (lower.contains("success=\"true\"") ||
            lower.contains("success=true") ||
            lower.contains("\"code\":\"10000\"") ||
            lower.contains("\"code\":\"200\"")
        ) {
            result["resultStatus"] = "9000"
        }
    }

    /**
     * The lower-case key wins when it is non-empty after trimming; otherwise the capitalised key
     * is used. If neither has a value, the empty string comes back, which falls into the failure
     * branch of the status switches.
     */
    private fun normalizedResultStatus(result: Map<String, String>): String {
        return result["resultStatus"]?.trim()?.takeIf { it.isNotEmpty() }
            ?: result["ResultStatus"]?.trim().orEmpty()
    }

    private fun inferResultStatusFromRawURL(raw: String, result: MutableMap<String, String>) {
        // Takes the first resultStatus followed by a run of =, " or : characters and four digits.
        // resultStatus=6001 yields 6001, and {"resultStatus":"9000"} yields 9000.
        val m = Pattern.compile("resultStatus[=\":]+(\\d{4})").matcher(raw)
        if (m.find()) {
            result["resultStatus"] = m.group(1).orEmpty()
        }
    }

    /**
     * First URL-decodes everything after the first ? and returns it if it starts with {. Otherwise
     * it takes the text after safepay/ (case-insensitive), cuts it at ? if there is one, decodes
     * it, and accepts it only if it starts with {. Returns null when neither attempt yields JSON.
     */
    private fun extractSafepayJsonText(data: Uri): String? {
        val raw = data.toString()
        val qIdx = raw.indexOf('?')
        if (qIdx >= 0) {
            val query = raw.substring(qIdx + 1)
            val decoded = URLDecoder.decode(query, Charsets.UTF_8.name())
            if (decoded.startsWith("{")) return decoded
        }
        val marker = "safepay/"
        val mIdx = raw.indexOf(marker, ignoreCase = true)
        if (mIdx >= 0) {
            var part = raw.substring(mIdx + marker.length)
            val q = part.indexOf('?')
            if (q >= 0) part = part.substring(q + 1)
            val decoded = URLDecoder.decode(part, Charsets.UTF_8.name())
            if (decoded.startsWith("{")) return decoded
        }
        return null
    }

    /**
     * Values come from optString, so numbers and nested objects arrive in string form. Text that
     * fails to parse as JSON leaves the map unchanged.
     */
    private fun mergeJson(jsonText: String, result: MutableMap<String, String>) {
        try {
            val obj = JSONObject(jsonText)
            obj.keys().forEach { key ->
                val value = obj.optString(key, "")
                if (value.isNotEmpty() && result[key].isNullOrEmpty()) {
                    result[key] = value
                }
            }
        } catch (_: Exception) {}
    }

    /**
     * Splits on & only. Pairs with no = or an empty key are skipped, and a decoded value is stored
     * only when its key is absent or empty.
     */
    private fun mergeQueryString(raw: String, result: MutableMap<String, String>) {
        raw.split('&').forEach { pair ->
            val eq = pair.indexOf('=')
            if (eq <= 0) return@forEach
            val k = pair.substring(0, eq)
            val v = pair.substring(eq + 1)
            if (result[k].isNullOrEmpty()) {
                result[k] = URLDecoder.decode(v, Charsets.UTF_8.name())
            }
        }
    }

    /**
     * Stores the decoded value of each parameter name. For a repeated name, the first value is
     * kept.
     */
    private fun parseQuery(data: Uri): MutableMap<String, String> {
        val map = mutableMapOf<String, String>()
        for (name in data.queryParameterNames) {
            data.getQueryParameter(name)?.let { value ->
                map[name] = value
            }
        }
        return map
    }

    /**
     * With no kind recorded, both completions are tried, so whichever one is stored receives the
     * failure.
     */
    private fun finishPending(result: Result<Map<String, String>>) {
        when (pendingKind) {
            PendingKind.PAY -> finishPay(result)
            PendingKind.AUTH -> finishAuth(result)
            null -> {
                finishPay(result)
                finishAuth(result)
            }
        }
        pendingKind = null
    }

    private fun finishPay(result: Result<Map<String, String>>) {
        pendingPay?.invoke(result)
        pendingPay = null
    }

    private fun finishAuth(result: Result<Map<String, String>>) {
        pendingAuth?.invoke(result)
        pendingAuth = null
    }

    /**
     * Keeps letters, digits and . _ ~ - as they are and percent-encodes every other character byte
     * by byte in UTF-8 with upper-case hex. For example, { becomes %7B and a space becomes %20, so
     * the JSON can sit in a query.
     */
    private fun alipayUrlEncode(value: String): String {
        val safe = Regex("[A-Za-z0-9._~-]")
        val sb = StringBuilder(value.length * 2)
        for (ch in value) {
            if (ch.toString().matches(safe)) sb.append(ch)
            else ch.toString().toByteArray(Charsets.UTF_8).forEach { sb.append(String.format("%%%02X", it)) }
        }
        return sb.toString()
    }
}
