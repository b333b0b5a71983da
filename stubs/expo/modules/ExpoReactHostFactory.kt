// Stand-in for Expo's ExpoReactHostFactory: builds the React host that holds the app's native
// modules. Each module is created, given the application context as its React context, and
// registered under the name its definition gives.
package expo.modules

import android.content.Context
import com.facebook.react.JsPromise
import com.facebook.react.ReactHost
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module

object ExpoReactHostFactory {
  @JvmStatic
  fun getDefaultReactHost(context: Context, packageList: List<Class<out Module>>): ReactHost {
    val definitions = packageList.map { type ->
      val module = type.getDeclaredConstructor().newInstance()
      module.appContext = AppContext(context)
      module.definition()
    }
    return object : ReactHost {
      override val moduleNames = definitions.map { it.name }

      override fun call(module: String, function: String, vararg args: Any?): JsPromise {
        val promise = JsPromise()
        val body = definitions.firstOrNull { it.name == module }?.functions?.get(function)
        if (body == null) {
          promise.reject("ERR_UNDEFINED_FUNCTION", "$module.$function is not a function", null)
        } else {
          body.call(args.toList(), promise)
        }
        return promise
      }
    }
  }
}
