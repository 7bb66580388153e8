// Stand-in for Expo modules' Module: a native module the JavaScript side calls by its Name.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  private var attachedContext: AppContext? = null
  private var eventSink: ((String, Map<String, Any?>?) -> Unit)? = null

  val appContext: AppContext
    get() = checkNotNull(attachedContext) { "The module is not attached to a host" }

  abstract fun definition(): ModuleDefinitionData

  /** Sends an event to the listeners the JavaScript side added to this module. */
  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    eventSink?.invoke(name, body)
  }

  internal fun attach(appContext: AppContext, sink: (String, Map<String, Any?>?) -> Unit) {
    attachedContext = appContext
    eventSink = sink
  }
}
