// Stand-in for Expo Modules Core, the host that creates a module and calls its functions from
// JavaScript: only the members GoVoiceModule uses.
package expo.modules.kotlin.modules

import android.content.Context
import expo.modules.kotlin.Promise

class AppContext(val reactContext: Context?)

abstract class Module {
  lateinit var appContext: AppContext
  abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData {
  var name = ""
  private val functions = mutableMapOf<String, (Array<out Any?>) -> Any?>()

  fun Name(name: String) { this.name = name }
  /**
   * Only zero-argument bodies fit here, and any call arguments are dropped; Expo's Function also
   * accepts bodies with parameters.
   */
  fun Function(name: String, body: () -> Any?) { functions[name] = { body() } }
  @Suppress("UNCHECKED_CAST")
  fun <P0> AsyncFunction(name: String, body: (P0, Promise) -> Unit) {
    // The caller must pass the Promise as the second argument, whereas in Expo the host creates
    // the Promise and supplies it.
    functions[name] = { body(it[0] as P0, it[1] as Promise) }
  }

  /** The host calls a function by its JavaScript name. */
  fun call(name: String, vararg args: Any?) = functions.getValue(name)(args)
}

fun ModuleDefinition(body: ModuleDefinitionData.() -> Unit) = ModuleDefinitionData().apply(body)
