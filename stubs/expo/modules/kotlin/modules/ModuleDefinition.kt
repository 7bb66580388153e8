// Stand-in for Expo modules' definition DSL: what a module declares (its Name, properties,
// functions, events and lifecycle blocks), in the forms this app's modules use.
package expo.modules.kotlin.modules

import android.content.Intent
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import kotlin.reflect.KClass

/**
 * A plain top-level function in this stub, unlike Expo's, which extends Module and hands that
 * module to the builder.
 */
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()

class ModuleDefinitionData(
  val name: String,
  val properties: Map<String, () -> Any?>,
  val functions: Map<String, FunctionComponent>,
  val eventNames: List<String>,
  val onStartObserving: (() -> Unit)?,
  val onStopObserving: (() -> Unit)?,
  val onDestroy: (() -> Unit)?,
  val onActivityEntersForeground: (() -> Unit)?,
  val onNewIntent: ((Intent) -> Unit)?,
)

/** A function's body with its declared argument types; async ones may take a Promise last. */
open class FunctionComponent(
  val name: String,
  val argTypes: List<KClass<*>>,
  val isAsync: Boolean,
  val body: (Array<Any?>) -> Any?,
) {
  var queue = Queues.DEFAULT
    private set

  val takesPromise: Boolean
    get() = isAsync && argTypes.lastOrNull() == Promise::class

  fun runOnQueue(queue: Queues): FunctionComponent = apply { this.queue = queue }
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  private var name: String? = null
  private val properties = LinkedHashMap<String, () -> Any?>()
  private val functions = LinkedHashMap<String, FunctionComponent>()
  private val eventNames = ArrayList<String>()
  private var onStartObserving: (() -> Unit)? = null
  private var onStopObserving: (() -> Unit)? = null
  private var onDestroy: (() -> Unit)? = null
  private var onActivityEntersForeground: (() -> Unit)? = null
  private var onNewIntent: ((Intent) -> Unit)? = null

  fun Name(name: String) {
    this.name = name
  }

  fun Property(name: String, getter: () -> Any?) {
    properties[name] = getter
  }

  fun Events(vararg names: String) {
    eventNames += names
  }

  fun OnStartObserving(body: () -> Unit) {
    onStartObserving = body
  }

  fun OnStopObserving(body: () -> Unit) {
    onStopObserving = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun OnActivityEntersForeground(body: () -> Unit) {
    onActivityEntersForeground = body
  }

  fun OnNewIntent(body: (Intent) -> Unit) {
    onNewIntent = body
  }

  @PublishedApi
  internal fun add(name: String, argTypes: List<KClass<*>>, isAsync: Boolean, body: (Array<Any?>) -> Any?) =
    FunctionComponent(name, argTypes, isAsync, body).also { functions[name] = it }

  // The forms with arguments are member extensions: members win, so a lambda without parameters
  // takes the form without arguments.
  fun <R> Function(name: String, body: () -> R) = add(name, emptyList(), false) { body() }

  inline fun <reified P0, R> ModuleDefinitionBuilder.Function(name: String, noinline body: (P0) -> R) =
    add(name, listOf(P0::class), false) { body(it[0] as P0) }

  inline fun <reified P0, reified P1, R> ModuleDefinitionBuilder.Function(name: String, noinline body: (P0, P1) -> R) =
    add(name, listOf(P0::class, P1::class), false) { body(it[0] as P0, it[1] as P1) }

  inline fun <reified P0, reified P1, reified P2, R> ModuleDefinitionBuilder.Function(name: String, noinline body: (P0, P1, P2) -> R) =
    add(name, listOf(P0::class, P1::class, P2::class), false) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, R> Function(
    name: String,
    noinline body: (P0, P1, P2, P3, P4) -> R,
  ) = add(name, listOf(P0::class, P1::class, P2::class, P3::class, P4::class), false) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4)
  }

  fun <R> AsyncFunction(name: String, body: () -> R) = add(name, emptyList(), true) { body() }

  inline fun <reified P0, R> ModuleDefinitionBuilder.AsyncFunction(name: String, noinline body: (P0) -> R) =
    add(name, listOf(P0::class), true) { body(it[0] as P0) }

  inline fun <reified P0, reified P1, R> ModuleDefinitionBuilder.AsyncFunction(name: String, noinline body: (P0, P1) -> R) =
    add(name, listOf(P0::class, P1::class), true) { body(it[0] as P0, it[1] as P1) }

  /**
   * A definition without Name throws here, unlike Expo, whose builder falls back to the module
   * class's simple name.
   */
  fun build() = ModuleDefinitionData(
    checkNotNull(name) { "A module needs a Name" },
    properties,
    functions,
    eventNames,
    onStartObserving,
    onStopObserving,
    onDestroy,
    onActivityEntersForeground,
    onNewIntent,
  )
}
