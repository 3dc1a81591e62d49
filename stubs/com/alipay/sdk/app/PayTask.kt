// Stand-in for the Alipay SDK's PayTask. The real one is the client of Alipay's billing service and
// sends every call to Alipay's servers, which these machines can't reach and must not be sent to.
// It answers unpaid: resultStatus "4000" with a memo saying that no payment was made, never "9000".
package com.alipay.sdk.app

import android.app.Activity

class PayTask(activity: Activity) {

    /**
     * orderInfo is ignored here; the SDK's payV2 waits for the user to pay in Alipay.
     */
    fun payV2(orderInfo: String, showLoading: Boolean): Map<String, String> = mapOf(
        "resultStatus" to "4000",
        "memo" to "支付未完成：未连接支付宝支付服务，未扣款",
        "result" to "",
    )
}
