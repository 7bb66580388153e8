// Stand-in for the Alipay SDK's PayTask (billing; not served): only payV2, which the app calls.
// No payment can be made here, so every order is answered as not paid.
package com.alipay.sdk.app

import android.app.Activity

class PayTask(activity: Activity) {
  // Answers with resultStatus "6001" (the user cancelled; the payment did not go through).
  fun payV2(orderInfo: String, showLoading: Boolean): Map<String, String> =
    mapOf(
      "resultStatus" to "6001",
      "memo" to "The payment was not made: Alipay is not available in this build.",
      "result" to "",
    )
}
