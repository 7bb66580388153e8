// Stand-in for the WeChat SDK's BaseResp (not served): WeChat's answer to a sign-in, share or
// payment, with its command type, error code (0 is success), error text and transaction.
package com.tencent.mm.opensdk.modelbase

open class BaseResp(
  val type: Int,
  var errCode: Int,
  var errStr: String?,
  var transaction: String?,
)
