/*
 * Runs Expo module functions on the JVM. The test entry reads the target and its JSON arguments
 * from system properties and prints the outcome. The companion's llamar builds every module listed
 * in the config, picks the one whose definition Name matches, and calls the named function on a
 * worker thread. While that thread runs, the caller keeps draining Robolectric's paused main
 * looper, so work the function posts to the main thread, or broadcasts it waits for, can finish.
 * Other tests import llamar to call modules directly.
 */
package anfitrion

import android.os.Looper

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.io.File
import java.time.Duration
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask

/**
 * The start: does Expo's part for the modules and no more, on Robolectric's Android. It creates the modules that
 * expo-module.config.json names, hands each an app context, finds the module by its Name and the function by name,
 * and runs it off the main thread while the main looper keeps running. Its name keeps Surefire from running it
 * unless asked:
 *
 *     mvn -q test -Dtest=Anfitrion -Dllamar=Impresoras.conectadasUsb -Dargs='[]'
 *
 * It prints the result as JSON, or the error's code (or class) and message, and copies the app's cache dir to
 * target/cache.
 */
@RunWith(RobolectricTestRunner::class)
class Anfitrion {
    @Test
    fun llamar() {
        // Without -Dllamar this throws NullPointerException, and a value with no dot fails the
        // destructuring; limit 2 keeps any later dots inside the function name.
        val (modulo, funcion) = System.getProperty("llamar").split(".", limit = 2)
        val args = JSONArray(System.getProperty("args", "[]"))
        val salida = try {
            val resultado = JSONObject.wrap(llamar(modulo, funcion, *Array(args.length()) { args.get(it) }))
            // wrap returns a String unchanged, so it is quoted here to print valid JSON: Hola
            // prints as "Hola".
            if (resultado is String) JSONObject.quote(resultado) else resultado.toString()
        } catch (e: CodedException) {
            "${e.code}: ${e.message}"
        } catch (e: Exception) {
            "${e.javaClass.simpleName}: ${e.message}"
        }
        println(salida.replace("\\/", "/"))
        // Robolectric deletes the app's folders when the run ends: the files that the call made are kept here.
        RuntimeEnvironment.getApplication().cacheDir.copyRecursively(File("target/cache"), overwrite = true)
    }

    companion object {
        /** Calls [funcion] of the module named [modulo] as JS would; throws what the function throws. */
        fun llamar(modulo: String, funcion: String, vararg args: Any?): Any? {
            val contexto = AppContext(RuntimeEnvironment.getApplication())
            val nombres = JSONObject(File("expo-module.config.json").readText())
                .getJSONObject("android").getJSONArray("modules")
            // Every listed module is built and given the context, even the ones not called; first
            // throws NoSuchElementException when no Name matches.
            val definicion = (0 until nombres.length())
                .map { i ->
                    val module = Class.forName(nombres.getString(i)).getDeclaredConstructor().newInstance() as Module
                    module.appContext = contexto
                    module.definition()
                }
                .first { it.name == modulo }
            // An unknown function name throws NoSuchElementException here.
            val cuerpo = definicion.functions.getValue(funcion)
            val tarea = FutureTask { cuerpo(args.toList()) }
            Thread(tarea).start()
            // Each pass advances the main looper's clock by 10 ms and runs whatever is due.
            while (!tarea.isDone) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
                Thread.sleep(10)
            }
            try {
                return tarea.get()
            } catch (e: ExecutionException) {
                // Unwrapping lets callers and assertThrows see the function's own exception, such
                // as a CodedException.
                throw e.cause!!
            }
        }
    }
}
