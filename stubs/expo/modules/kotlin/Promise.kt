// Stand-in for Expo modules' Promise: how an AsyncFunction settles its JavaScript promise.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any? = null)

  fun reject(code: String, message: String?, cause: Throwable?)
}
