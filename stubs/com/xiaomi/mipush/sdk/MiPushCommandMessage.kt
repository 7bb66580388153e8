// Stand-in for Xiaomi push's MiPushCommandMessage (not served): the result of a vendor command
// (register, unregister, ...) with its result code (0 is success) and arguments.
package com.xiaomi.mipush.sdk

class MiPushCommandMessage(
    val command: String?,
    val resultCode: Long,
    val commandArguments: List<String>?,
)
