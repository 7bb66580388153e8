/*
 * Drives both WeChat callback activities with intents carrying response extras. Each must finish
 * at once and pass its response to WeChatManager.responseListener.
 */
package com.valratra.app.wxapi

import android.app.Activity
import android.content.Intent
import com.tencent.mm.opensdk.modelbase.BaseResp
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import wechat.WeChatManager

@RunWith(RobolectricTestRunner::class)
class WeChatTest {
  /**
   * Every extra derives from code, so code -2 yields errStr "e-2" and transaction "t-2".
   */
  private fun wx(type: Int, code: Int = 0) = Intent().putExtra("_wxapi_command_type", type)
    .putExtra("_wxapi_baseresp_errcode", code).putExtra("_wxapi_baseresp_errstr", "e$code")
    .putExtra("_wxapi_baseresp_transaction", "t$code")

  private fun check(cls: Class<out Activity>) {
    val got = mutableListOf<String>()
    // It is re-set before each intent, so every expected delivery has a listener appending to got.
    val wait = { WeChatManager.responseListener = { r: BaseResp -> got += "${r.type} ${r.errCode} ${r.errStr} ${r.transaction}" } }
    wait()
    val c = Robolectric.buildActivity(cls, wx(1, -2)).create()
    assertTrue(c.get().isFinishing)
    wait(); c.newIntent(wx(5))
    assertEquals(listOf("1 -2 e-2 t-2", "5 0 e0 t0"), got)
    wait()
    // Command type 4 still finishes the activity but must not reach the listener, so got stays at
    // two.
    assertTrue(Robolectric.buildActivity(cls, wx(4)).create().get().isFinishing)
    assertEquals(2, got.size)
  }

  @Test fun entry() = check(WXEntryActivity::class.java)

  @Test fun pay() = check(WXPayEntryActivity::class.java)
}
