/*
 * Registers the JavaScript module "NytoSteps", whose six async functions fetch the coordinator for
 * the application context on each call and hand it their arguments and the promise unchanged.
 */
package expo.modules.nytosteps

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * JS ↔ native bridge. Each async function forwards its arguments to the
 * shared [RecordingCoordinator], which settles the promise.
 */
class NytoStepsModule : Module() {
  /**
   * requireNotNull throws when the React context or its application context is null, so a call
   * made without one never reaches the coordinator.
   */
  private fun recorder(): RecordingCoordinator {
    return RecordingCoordinator.get(requireNotNull(appContext.reactContext?.applicationContext))
  }

  override fun definition() = ModuleDefinition {
    Name("NytoSteps")

    AsyncFunction("getStatusAsync") { owner: String, promise: Promise ->
      recorder().status(owner, promise)
    }

    AsyncFunction("startAsync") { owner: String, kind: String, promise: Promise ->
      recorder().start(owner, kind, promise)
    }

    AsyncFunction("readDaysAsync") { owner: String, from: String, to: String, tz: String, promise: Promise ->
      recorder().read(owner, from, to, tz, promise)
    }

    AsyncFunction("readStepsWindowAsync") { owner: String, from: String, to: String, tz: String, promise: Promise ->
      recorder().readWindow(owner, from, to, tz, promise)
    }

    // Only stop accepts a nullable owner, and a JS null reaches the coordinator as null.
    AsyncFunction("stopAsync") { owner: String?, promise: Promise ->
      recorder().stop(owner, promise)
    }

    AsyncFunction("forgetOwnerAsync") { owner: String, promise: Promise ->
      recorder().forget(owner, promise)
    }
  }
}
