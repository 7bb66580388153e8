// Stand-in for the Getui push SDK's GTTransmitMessage (not served): a pass-through message as the
// SDK hands it to the app's GTIntentService; only the payload bytes are read.
package com.igexin.sdk.message

class GTTransmitMessage(val payload: ByteArray)
