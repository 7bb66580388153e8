package wechat

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

object WeChatManager {
  /** The app code waiting for WeChat's answer; called once with it, then cleared. */
  var responseListener: ((BaseResp) -> Unit)? = null

  /** WeChat's last answer when nobody was waiting for it. */
  var lastResponse: BaseResp? = null
    private set

  /** Hands WeChat's intent to the WeChat API, which calls the activity back with onReq or onResp. */
  fun <T> handleIntent(intent: Intent, activity: T) where T : Activity, T : IWXAPIEventHandler {
    val appId = activity.packageManager
      .getApplicationInfo(activity.packageName, PackageManager.GET_META_DATA)
      .metaData
      ?.getString("com.valratra.WECHAT_APP_ID")
    WXAPIFactory.createWXAPI(activity, appId).handleIntent(intent, activity)
  }

  fun handleResponse(response: BaseResp) {
    val listener = responseListener
    responseListener = null
    lastResponse = if (listener == null) response else null
    listener?.invoke(response)
  }
}
