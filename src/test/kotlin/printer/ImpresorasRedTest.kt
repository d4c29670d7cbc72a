/*
 * Tests enviarPorRed against a loopback ServerSocket. A send must deliver exactly the decoded
 * bytes. A closed port must fail with code RED and a message naming host:port. Malformed Base64
 * must throw IllegalArgumentException.
 */
package printer

import anfitrion.Anfitrion.Companion.llamar

import expo.modules.kotlin.exception.CodedException

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import java.net.InetAddress
import java.net.ServerSocket
import java.util.Base64
import java.util.concurrent.CompletableFuture

@RunWith(RobolectricTestRunner::class)
class ImpresorasRedTest {
    private val local = InetAddress.getLoopbackAddress()

    @Test
    fun enviaLosBytesDecodificadosAlPuerto() {
        val bytes = ByteArray(3000) { (it * 7).toByte() }
        // Port 0 picks a free port, with a backlog of 1.
        ServerSocket(0, 1, local).use { servidor ->
            val recibido = CompletableFuture.supplyAsync { servidor.accept().use { it.getInputStream().readBytes() } }
            val texto = Base64.getEncoder().encodeToString(bytes)
            assertEquals(true, llamar("Impresoras", "enviarPorRed", "127.0.0.1", servidor.localPort, texto, 3000))
            assertArrayEquals(bytes, recibido.get())
        }
    }

    @Test
    fun fallosDeRedYDeDatos() {
        // Binding and then closing yields a port that, very likely, nobody is listening on.
        val cerrado = ServerSocket(0, 1, local).use { it.localPort }
        val red = assertThrows(CodedException::class.java) {
            llamar("Impresoras", "enviarPorRed", "127.0.0.1", cerrado, "SG9sYQ==", 1000)
        }
        assertEquals("RED", red.code)
        assertTrue(red.message!!.contains("127.0.0.1:$cerrado"))

        assertThrows(IllegalArgumentException::class.java) {
            // Five characters leave one extra symbol, which no Base64 encoding produces, so
            // decoding throws.
            llamar("Impresoras", "enviarPorRed", "127.0.0.1", cerrado, "SG9sY", 1000)
        }
    }
}
