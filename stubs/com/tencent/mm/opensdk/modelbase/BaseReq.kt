// Stand-in for the WeChat SDK's BaseReq (not served): a request WeChat sends to the app, with its
// command type and transaction.
package com.tencent.mm.opensdk.modelbase

open class BaseReq(
  val type: Int,
  var transaction: String?,
)
