// Stand-in for the WeChat SDK's IWXAPI (not served): the app's handle on WeChat; only the reading
// of an intent that WeChat sent back is used.
package com.tencent.mm.opensdk.openapi

import android.content.Intent

interface IWXAPI {
  /** False when the intent carries nothing of WeChat's; otherwise the handler is called back. */
  fun handleIntent(intent: Intent, handler: IWXAPIEventHandler): Boolean
}
