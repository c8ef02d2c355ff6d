/*
 * Stand-in for Expo's module definition DSL (not served here). Functions take typed arguments
 * converted from the JS (JSON) values: String, Int, Double, Boolean and Record classes filled
 * through their @Field fields, nested ones included. A trailing Promise is handed in and settles
 * the call; otherwise the returned value resolves it. A throw rejects it.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import org.json.JSONArray
import org.json.JSONObject

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val functions: Map<String, FunctionDefinition>,
  val onCreate: (() -> Unit)?,
  val onDestroy: (() -> Unit)?,
  val onStartObserving: (() -> Unit)?,
  val onStopObserving: (() -> Unit)?,
)

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).run {
    ModuleDefinitionData(name, events, functions, onCreate, onDestroy, onStartObserving, onStopObserving)
  }

class FunctionDefinition(val async: Boolean, private val types: List<Class<*>>, private val body: (List<Any?>) -> Any?) {
  /**
   * Sync and async functions are settled the same way here, through the promise, and the async
   * flag is never read; in Expo a sync Function returns its value straight to JS.
   */
  fun call(args: JSONArray, promise: Promise) {
    try {
      // A missing argument becomes null and extra ones are ignored, where Expo rejects a call
      // whose argument count does not match.
      val result = body(types.mapIndexed { i, type -> if (type == Promise::class.java) promise else convert(args.opt(i), type) })
      if (types.lastOrNull() != Promise::class.java) promise.resolve(if (result == Unit) null else result)
    } catch (error: Throwable) {
      promise.reject((error as? CodedException)?.code ?: "ERR_UNEXPECTED", error.message, error)
    }
  }

  private fun convert(value: Any?, type: Class<*>): Any? = when {
    value == null || value == JSONObject.NULL -> null
    type == String::class.java -> value as String
    type == Int::class.javaObjectType || type == Int::class.javaPrimitiveType -> (value as Number).toInt()
    type == Double::class.javaObjectType || type == Double::class.javaPrimitiveType -> (value as Number).toDouble()
    type == Boolean::class.javaObjectType || type == Boolean::class.javaPrimitiveType -> value as Boolean
    Record::class.java.isAssignableFrom(type) -> {
      val record = type.getDeclaredConstructor().newInstance()
      for (field in type.declaredFields) {
        if (!field.isAnnotationPresent(Field::class.java) || !(value as JSONObject).has(field.name)) continue
        field.isAccessible = true
        field.set(record, convert(value.get(field.name), field.type))
      }
      record
    }
    else -> value
  }
}

class ModuleDefinitionBuilder {
  var name = ""
  val events = ArrayList<String>()
  val functions = LinkedHashMap<String, FunctionDefinition>()
  var onCreate: (() -> Unit)? = null
  var onDestroy: (() -> Unit)? = null
  var onStartObserving: (() -> Unit)? = null
  var onStopObserving: (() -> Unit)? = null

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events.addAll(names)
  }

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun OnStartObserving(body: () -> Unit) {
    onStartObserving = body
  }

  fun OnStopObserving(body: () -> Unit) {
    onStopObserving = body
  }

  fun add(name: String, async: Boolean, types: List<Class<*>>, body: (List<Any?>) -> Any?) {
    functions[name] = FunctionDefinition(async, types, body)
  }

  fun Function(name: String, body: () -> Any?) = add(name, false, emptyList()) { body() }

  inline fun <reified P0> Function(name: String, noinline body: (P0) -> Any?) =
    add(name, false, listOf(P0::class.java)) { body(it[0] as P0) }

  fun AsyncFunction(name: String, body: () -> Any?) = add(name, true, emptyList()) { body() }

  inline fun <reified P0> AsyncFunction(name: String, noinline body: (P0) -> Any?) =
    add(name, true, listOf(P0::class.java)) { body(it[0] as P0) }

  inline fun <reified P0, reified P1> AsyncFunction(name: String, noinline body: (P0, P1) -> Any?) =
    add(name, true, listOf(P0::class.java, P1::class.java)) { body(it[0] as P0, it[1] as P1) }
}
