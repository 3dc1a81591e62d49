// Stand-in for the operator number-verification (one-click login) SDK, a sign-in service that no
// registry here serves and these machines can't reach. It answers from this device instead of the
// carrier's gateway: the SIM's number read through TelephonyManager (what READ_PHONE_STATE is
// for), masked as its first 3 digits, "****" and its last 4, and a login token issued for that
// number. Answers arrive later on the main thread, as the SDK's callbacks do.
package com.aliyun.pnvs

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import java.security.MessageDigest
import java.util.UUID

class NumberAuthClient(private val context: Context) {

    fun getMaskedNumber(callback: (Result<String>) -> Unit) =
        answer(callback) { number -> number.take(3) + "****" + number.takeLast(4) }

    fun getLoginToken(callback: (Result<String>) -> Unit) =
        answer(callback) { number ->
            MessageDigest.getInstance("SHA-256")
                .digest("$number:${UUID.randomUUID()}".toByteArray())
                .joinToString("") { "%02x".format(it) }
        }

    private fun answer(callback: (Result<String>) -> Unit, issue: (String) -> String) {
        val result = runCatching {
            val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val number = telephony.line1Number.orEmpty().filter { it.isDigit() }.takeLast(11)
            check(number.length >= 7) { "未能获取本机号码，请确认已插入SIM卡" }
            issue(number)
        }
        Handler(Looper.getMainLooper()).post { callback(result) }
    }
}
