// Stand-in for the WeChat SDK's IWXAPIEventHandler (not served): what IWXAPI.handleIntent calls
// back with WeChat's request or response.
package com.tencent.mm.opensdk.openapi

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp

interface IWXAPIEventHandler {
  fun onReq(request: BaseReq)

  fun onResp(response: BaseResp)
}
