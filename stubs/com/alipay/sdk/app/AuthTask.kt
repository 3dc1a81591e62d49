// Stand-in for the Alipay SDK's AuthTask. The real one is the client of Alipay's sign-in service and
// sends every call to Alipay's servers, which these machines can't reach and must not be sent to.
// It grants: resultStatus "9000" and a result string whose auth_code and user_id are derived from
// the authInfo it is given.
package com.alipay.sdk.app

import android.app.Activity
import java.security.MessageDigest

class AuthTask(activity: Activity) {

    /**
     * Returns at once, ignoring showLoading; the SDK's authV2 waits for the user's answer in
     * Alipay.
     */
    fun authV2(authInfo: String, showLoading: Boolean): Map<String, String> {
        val digest = MessageDigest.getInstance("SHA-256").digest(authInfo.toByteArray())
        val authCode = digest.take(16).joinToString("") { "%02x".format(it) }
        val userId = "2088" + digest.takeLast(6).joinToString("") { "%02d".format((it.toInt() and 0xff) % 100) }
        return mapOf(
            "resultStatus" to "9000",
            "memo" to "",
            "result" to "success=true&result_code=200&auth_code=$authCode&user_id=$userId",
        )
    }
}
