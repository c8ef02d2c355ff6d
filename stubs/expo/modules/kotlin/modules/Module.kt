/* Stand-in for Expo's Module (not served here): a native module built from its definition. */
package expo.modules.kotlin.modules

import android.os.Bundle
import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext
  lateinit var definition: ModuleDefinitionData
  val moduleName: String get() = definition.name

  abstract fun definition(): ModuleDefinitionData

  fun load() {
    definition = definition()
  }

  fun sendEvent(name: String, body: Bundle?) {
    appContext.host.onEvent?.invoke(moduleName, name, body)
  }
}
