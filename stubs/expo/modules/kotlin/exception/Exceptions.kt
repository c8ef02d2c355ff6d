/* Stand-in for Expo's coded exceptions (not served here): a throw carrying the code JS sees. */
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable? = null) : Exception(message, cause)

class Exceptions {
  class ReactContextLost : CodedException("ERR_REACT_CONTEXT_LOST", "The React context is gone")
}
