/*
 * Turns the phone-number client's callback answers into one answer per request and builds the JSON
 * payload that the page's resolver reads. Every request stores a fresh marker object in pending.
 * The client's answer is passed on only while that same marker is still there, so a newer request
 * or resetAuthState() silences any answer still on its way.
 */
package com.priretia.app001

import android.app.Activity
import com.aliyun.pnvs.NumberAuthClient
import org.json.JSONObject

object AliyunPnvsManager {

    // The request whose answer may still reach the page; resetAuthState() forgets it.
    private var pending: Any? = null

    /**
     * The payload that __cwypPnvsResolve reads. A null value leaves its key out, so only a given
     * token or masked number (even "") resolves the page's promise.
     */
    fun replyJson(id: String, token: String?, maskedPhone: String? = null, msg: String? = null): String =
        JSONObject()
            .put("id", id)
            .put("accessToken", token)
            .put("maskedMobile", maskedPhone)
            .put("msg", msg)
            .toString()

    /** This phone's masked number, or null when the service can't give it. */
    fun prefetchMaskedPhone(activity: Activity, callback: (String?) -> Unit) {
        // getOrNull() turns any failure into null, so the failure's message never reaches this
        // callback, unlike getLoginToken.
        request(NumberAuthClient(activity)::getMaskedNumber) { callback(it.getOrNull()) }
    }

    /** A login token for this phone, or a failure whose message the page can show. */
    fun getLoginToken(activity: Activity, callback: (Result<String>) -> Unit) {
        request(NumberAuthClient(activity)::getLoginToken, callback)
    }

    fun resetAuthState() {
        pending = null
    }

    private fun request(call: ((Result<String>) -> Unit) -> Unit, callback: (Result<String>) -> Unit) {
        val request = Any()
        pending = request
        call { result ->
            if (pending === request) {
                pending = null
                callback(result)
            }
        }
    }
}
