/*
 * Receives callbacks from the WeChat app in a short-lived activity: every intent, first or
 * redelivered, goes to WeChatManager with this activity as event handler, and the activity
 * finishes right after. Responses are passed on to WeChatManager; requests are dropped.
 */
package com.valratra.app.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import wechat.WeChatManager

class WXEntryActivity : Activity(), IWXAPIEventHandler {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    handleIntent(intent)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Replacing the stored intent keeps getIntent in line with the one just delivered.
    setIntent(intent)
    handleIntent(intent)
  }

  override fun onReq(request: BaseReq) {
    finish()
  }

  override fun onResp(response: BaseResp) {
    WeChatManager.handleResponse(response)
    finish()
  }

  private fun handleIntent(intent: Intent) {
    WeChatManager.handleIntent(intent, this)
    finish()
  }
}
