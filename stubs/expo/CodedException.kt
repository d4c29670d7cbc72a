// Stands in for Expo's CodedException (expo-modules-core): an error that reaches JS with its code.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)
