// Stand-in for Expo's module runtime: a native module, its definition DSL (Name and AsyncFunction
// with its argument types) and how the host calls a function. A body that takes a Promise as its
// last argument settles it itself; another resolves with what it returns; a body that throws
// rejects.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.AsyncFunctionBuilder
import kotlin.reflect.KType
import kotlin.reflect.typeOf

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData(val name: String, val functions: Map<String, AsyncFunctionComponent>)

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData {
  val builder = ModuleDefinitionBuilder().apply(block)
  return ModuleDefinitionData(requireNotNull(builder.name) { "A module needs a Name" }, builder.functions)
}

/** Whether a body with these argument types takes the promise as its last argument. */
private fun List<KType>.takesPromise() = lastOrNull()?.classifier == Promise::class

/** One native function: its argument types and how to run it once they are checked. */
class AsyncFunctionComponent(
  private val types: List<KType>,
  private val run: (List<Any?>, Promise) -> Unit
) {
  fun call(args: List<Any?>, promise: Promise) {
    val takesPromise = types.takesPromise()
    val expected = if (takesPromise) types.size - 1 else types.size
    if (args.size != expected) {
      promise.reject("ERR_INVALID_ARGS", "Received ${args.size} arguments, but $expected were expected", null)
      return
    }
    args.forEachIndexed { index, arg ->
      if (arg == null && !types[index].isMarkedNullable) {
        promise.reject("ERR_NULL_ARGUMENT", "Argument $index cannot be null", null)
        return
      }
    }
    try {
      run(if (takesPromise) args + promise else args, promise)
    } catch (error: Throwable) {
      promise.reject("ERR_UNEXPECTED", error.message ?: error.toString(), error)
    }
  }
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  var name: String? = null
    private set
  val functions = linkedMapOf<String, AsyncFunctionComponent>()

  fun Name(name: String) {
    this.name = name
  }

  fun AsyncFunction(name: String) = AsyncFunctionBuilder(this, name)

  /** Registers [name]; [body] runs with the checked arguments (and the promise, if it takes one). */
  fun add(name: String, types: List<KType>, body: (List<Any?>) -> Any?) {
    functions[name] = AsyncFunctionComponent(types) { args, promise ->
      val result = body(args)
      if (!types.takesPromise()) promise.resolve(if (result == Unit) null else result)
    }
  }

  fun addComponent(name: String, component: AsyncFunctionComponent) {
    functions[name] = component
  }

  inline fun AsyncFunction(name: String, crossinline body: () -> Any?) = add(name, emptyList()) { body() }

  inline fun <reified R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    add(name, listOf(typeOf<P0>())) { body(it[0] as P0) }

  inline fun <reified R, reified P0, reified P1> AsyncFunction(
    name: String,
    crossinline body: (P0, P1) -> R
  ) = add(name, listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }

  inline fun <reified R, reified P0, reified P1, reified P2> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2) -> R
  ) = add(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) {
    body(it[0] as P0, it[1] as P1, it[2] as P2)
  }

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3) -> R
  ) = add(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>())) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
  }

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3, P4) -> R
  ) = add(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>())) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4)
  }
}
