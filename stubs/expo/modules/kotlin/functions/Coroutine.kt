// Stand-in for Expo's coroutine functions: `AsyncFunction(name) Coroutine { ... }` registers a
// body that runs as a coroutine and settles the promise when it ends (rejects when it throws). It
// starts on the caller's thread and goes on wherever it is resumed.
package expo.modules.kotlin.functions

import expo.modules.kotlin.modules.AsyncFunctionComponent
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.reflect.KType
import kotlin.reflect.typeOf

class AsyncFunctionBuilder(val builder: ModuleDefinitionBuilder, val name: String) {
  fun addCoroutine(types: List<KType>, body: suspend CoroutineScope.(List<Any?>) -> Any?) {
    builder.addComponent(name, AsyncFunctionComponent(types) { args, promise ->
      CoroutineScope(Dispatchers.Unconfined).launch {
        val result = try {
          body(args)
        } catch (error: Throwable) {
          promise.reject("ERR_UNEXPECTED", error.message ?: error.toString(), error)
          return@launch
        }
        promise.resolve(if (result == Unit) null else result)
      }
    })
  }
}

@Suppress("FunctionName", "UNCHECKED_CAST")
inline infix fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4, reified P5, reified P6, reified P7>
  AsyncFunctionBuilder.Coroutine(crossinline body: suspend CoroutineScope.(P0, P1, P2, P3, P4, P5, P6, P7) -> R) =
  addCoroutine(
    listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>(), typeOf<P5>(), typeOf<P6>(), typeOf<P7>())
  ) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4, it[5] as P5, it[6] as P6, it[7] as P7)
  }
