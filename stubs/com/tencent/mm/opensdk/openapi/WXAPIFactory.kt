// Stand-in for the WeChat SDK's WXAPIFactory (not served): a sign-in and payment service, plain.
// The API it makes reads WeChat's answer from the intent extras as WeChat sends them:
// "_wxapi_command_type" (Int) and, for a response, "_wxapi_baseresp_errcode" (Int),
// "_wxapi_baseresp_errstr" and "_wxapi_baseresp_transaction"; for a request (WeChat's command
// types 3, 4 and 6: get message, show message, launch from WeChat) "_wxapi_basereq_transaction".
package com.tencent.mm.opensdk.openapi

import android.content.Context
import android.content.Intent
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp

object WXAPIFactory {
  @JvmStatic
  fun createWXAPI(context: Context, appId: String?): IWXAPI = WXApi

  private object WXApi : IWXAPI {
    private val requestTypes = setOf(3, 4, 6)

    override fun handleIntent(intent: Intent, handler: IWXAPIEventHandler): Boolean {
      val extras = intent.extras ?: return false
      if (!extras.containsKey("_wxapi_command_type")) return false
      val type = extras.getInt("_wxapi_command_type")
      if (type in requestTypes) {
        handler.onReq(BaseReq(type, extras.getString("_wxapi_basereq_transaction")))
      } else {
        handler.onResp(
          BaseResp(
            type,
            extras.getInt("_wxapi_baseresp_errcode"),
            extras.getString("_wxapi_baseresp_errstr"),
            extras.getString("_wxapi_baseresp_transaction"),
          ),
        )
      }
      return true
    }
  }
}
