// Stands in for Expo's module core (expo-modules-core), which runs only inside a React Native app: just the
// members that the project's modules call, plus the names and functions that the start looks up.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
    /** Handed in by the host before [definition] is read. */
    lateinit var appContext: AppContext

    abstract fun definition(): ModuleDefinition
}

/** What a module shows to JS: its [name] and its functions by name, each taking the call's arguments in order. */
class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
    var name = ""
    val functions = mutableMapOf<String, (List<Any?>) -> Any?>()

    init {
        block()
    }

    fun Name(name: String) {
        this.name = name
    }

    /** A JS number reaches an Int parameter as an Int, as Expo converts it; other values pass as they are. */
    inline fun <reified T> argument(value: Any?): T =
        (if (T::class == Int::class && value is Number) value.toInt() else value) as T

    fun Function(name: String, body: () -> Any?) {
        functions[name] = { body() }
    }

    inline fun <reified P0, reified P1> Function(name: String, crossinline body: (P0, P1) -> Any?) {
        // Too few arguments fail here with IndexOutOfBoundsException and extra ones are ignored,
        // whereas Expo checks the argument count and throws its own coded error.
        functions[name] = { a -> body(argument(a[0]), argument(a[1])) }
    }

    inline fun <reified P0, reified P1, reified P2, reified P3> Function(
        name: String,
        crossinline body: (P0, P1, P2, P3) -> Any?
    ) {
        functions[name] = { a -> body(argument(a[0]), argument(a[1]), argument(a[2]), argument(a[3])) }
    }

    /** Expo runs these off the JS thread and answers with a promise; here the host runs every function off the main thread. */
    inline fun <reified P0> AsyncFunction(name: String, crossinline body: (P0) -> Any?) {
        functions[name] = { a -> body(argument(a[0])) }
    }

    inline fun <reified P0, reified P1, reified P2> AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> Any?) {
        functions[name] = { a -> body(argument(a[0]), argument(a[1]), argument(a[2])) }
    }
}
