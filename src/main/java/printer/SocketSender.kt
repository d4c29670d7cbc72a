/*
 * Sends a Base64 payload to a network printer over one TCP connection and returns true, turning
 * any connect or write failure into a CodedException with code "RED" that names host and port.
 */
package printer

import android.util.Base64

import expo.modules.kotlin.exception.CodedException

import java.net.InetSocketAddress
import java.net.Socket

class SocketSender : Function1<Array<Any?>, Boolean> {
    override fun invoke(args: Array<Any?>): Boolean {
        val host = args[0] as String
        // The cast to Number accepts any numeric type from the bridge, so 9100.0 becomes 9100.
        val port = (args[1] as Number).toInt()
        val data = args[2] as String
        val timeout = (args[3] as Number).toInt()

        // Decoding happens before the try, so malformed Base64 escapes without the "RED" wrapping.
        val bytes = Base64.decode(data, Base64.DEFAULT)
        try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), timeout)
                // One millisecond value bounds both the connect and later reads, and zero means no
                // limit.
                socket.soTimeout = timeout
                val out = socket.getOutputStream()
                out.write(bytes)
                out.flush()
                // Breve pausa de 150 ms antes de cerrar el socket.
                Thread.sleep(150)
            }
            return true
        } catch (e: Exception) {
            val motivo = e.message ?: e.javaClass.simpleName
            throw CodedException("RED", "La impresora $host:$port no contestó ($motivo).", e)
        }
    }
}
