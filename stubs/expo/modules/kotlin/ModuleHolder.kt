// Stand-in for the Expo host's module holder: how a JavaScript call reaches a module. Arguments
// come as JavaScript passes them (numbers as Double, objects as maps, a Uint8Array as a ByteArray)
// and become the declared types; a sync Function returns its value, an AsyncFunction settles a
// promise. Events reach the listeners JavaScript added.
package expo.modules.kotlin

import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.FunctionComponent
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.typedarray.TypedArray
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.FutureTask
import kotlin.reflect.KClass

typealias EventListener = (Map<String, Any?>?) -> Unit

class ModuleHolder(val module: Module, appContext: AppContext) {
  private val listeners = LinkedHashMap<String, CopyOnWriteArrayList<EventListener>>()
  val definition: ModuleDefinitionData

  init {
    module.attach(appContext) { name, body -> listeners[name]?.forEach { it(body) } }
    definition = module.definition()
  }

  val name: String get() = definition.name

  fun property(name: String): Any? = definition.properties.getValue(name)()

  /** Calls a sync Function and returns its value; what the body throws reaches the caller. */
  fun call(function: String, vararg args: Any?): Any? {
    val component = component(function, async = false)
    val task = FutureTask { component.body(convert(component, args.toList())) }
    // A MAIN function called off the main thread runs there and is waited for.
    if (component.queue == Queues.MAIN && Looper.myLooper() != Looper.getMainLooper()) {
      Handler(Looper.getMainLooper()).post(task)
    } else {
      task.run()
    }
    return try {
      task.get()
    } catch (e: java.util.concurrent.ExecutionException) {
      throw e.cause ?: e
    }
  }

  /** Calls an AsyncFunction; the promise settles with its value, or is rejected when it throws. */
  fun callAsync(function: String, vararg args: Any?): HostPromise {
    val component = component(function, async = true)
    val promise = HostPromise()
    val run = Runnable {
      try {
        val converted = convert(component, args.toList() + listOfNotNull(promise.takeIf { component.takesPromise }))
        val result = component.body(converted)
        if (!component.takesPromise) promise.resolve(if (result == Unit) null else result)
      } catch (e: Throwable) {
        promise.reject("ERR_UNEXPECTED", e.message, e)
      }
    }
    if (component.queue == Queues.MAIN) Handler(Looper.getMainLooper()).post(run) else run.run()
    return promise
  }

  /** Adds a JavaScript listener; the module's first listener starts observing. */
  fun addListener(event: String, listener: EventListener) {
    val first = listeners.values.all { it.isEmpty() }
    listeners.getOrPut(event) { CopyOnWriteArrayList() }.add(listener)
    if (first) definition.onStartObserving?.invoke()
  }

  /** Removes a JavaScript listener; removing the module's last one stops observing. */
  fun removeListener(event: String, listener: EventListener) {
    if (listeners[event]?.remove(listener) == true && listeners.values.all { it.isEmpty() }) {
      definition.onStopObserving?.invoke()
    }
  }

  private fun component(function: String, async: Boolean): FunctionComponent {
    val component = requireNotNull(definition.functions[function]) { "$name has no function $function" }
    require(component.isAsync == async) { "$name.$function is ${if (async) "not " else ""}an AsyncFunction" }
    return component
  }

  private fun convert(component: FunctionComponent, args: List<Any?>): Array<Any?> {
    require(args.size == component.argTypes.size) {
      "$name.${component.name} takes ${component.argTypes.size} arguments, got ${args.size}"
    }
    return Array(args.size) { convert(args[it], component.argTypes[it]) }
  }

  private fun convert(value: Any?, type: KClass<*>): Any? = when {
    value !is Number && value !is ByteArray -> value
    type == Int::class -> (value as Number).toInt()
    type == Long::class -> (value as Number).toLong()
    type == Double::class -> (value as Number).toDouble()
    type == TypedArray::class -> Uint8Array(value as ByteArray)
    else -> value
  }

  private class Uint8Array(private val bytes: ByteArray) : TypedArray {
    override val byteLength: Int get() = bytes.size

    override fun read(buffer: ByteArray, position: Int, size: Int) {
      System.arraycopy(bytes, 0, buffer, position, size)
    }
  }
}

/** The JavaScript promise of an AsyncFunction call: settled once, with a value or a rejection. */
class HostPromise : Promise {
  @Volatile var isSettled = false
    private set
  var value: Any? = null
    private set
  var rejectionCode: String? = null
    private set
  var rejectionMessage: String? = null
    private set

  @Synchronized
  override fun resolve(value: Any?) {
    check(!isSettled) { "The promise was already settled" }
    this.value = value
    isSettled = true
  }

  @Synchronized
  override fun reject(code: String, message: String?, cause: Throwable?) {
    check(!isSettled) { "The promise was already settled" }
    rejectionCode = code
    rejectionMessage = message
    isSettled = true
  }
}
