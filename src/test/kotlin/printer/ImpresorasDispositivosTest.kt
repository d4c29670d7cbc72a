/*
 * Tests the Impresoras module's Bluetooth and USB functions through llamar, on Robolectric's
 * Bluetooth adapter and USB manager. Two shadows replace Robolectric's socket and USB connection
 * so the written bytes can be read back: SocketQueGuarda keeps the Bluetooth stream and can refuse
 * to connect, and ConexionQueGuarda records each bulk transfer with its endpoint address. Their
 * state lives in companion objects shared by every instance and every test, so a test resets what
 * it reads before calling. Helpers build USB devices from chosen interfaces and endpoints.
 * responder answers the permission broadcast from the main looper, which llamar keeps running
 * while the module waits.
 */
package printer

import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import android.os.Parcelable

import anfitrion.Anfitrion.Companion.llamar

import expo.modules.kotlin.exception.CodedException

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothSocket
import org.robolectric.shadows.ShadowUsbDeviceConnection

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.Base64

/**
 * Robolectric's socket writes into a pipe that nobody reads: this one keeps the bytes, and while the printer is
 * off it fails to connect, counting the attempts and the sockets closed.
 */
@Implements(BluetoothSocket::class)
class SocketQueGuarda : ShadowBluetoothSocket() {
    /**
     * Every socket returns this one shared stream, so bytes from earlier sends pile up until a
     * test calls reset.
     */
    @Implementation
    override fun getOutputStream(): OutputStream = recibido

    @Implementation
    override fun connect() {
        // Counted before the check, so failed attempts are counted too.
        intentos++
        if (apagada) throw IOException("read failed, socket might closed or timeout") else super.connect()
    }

    @Implementation
    override fun close() {
        // Counted for every socket closed, whether or not it connected.
        cerrados++
        super.close()
    }

    companion object {
        val recibido = ByteArrayOutputStream()
        /**
         * While true, every connect throws IOException before reaching Robolectric's connect.
         */
        var apagada = false
        var intentos = 0
        var cerrados = 0
    }
}

/** Robolectric's connection writes into a pipe that nobody reads: this one keeps each transfer and its endpoint. */
@Implements(UsbDeviceConnection::class)
class ConexionQueGuarda : ShadowUsbDeviceConnection() {
    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        // copyOf(length) keeps only the bytes actually sent, as a separate array, so later changes
        // to the module's buffer cannot alter the record.
        envios += endpoint.address to buffer.copyOf(length)
        // Returning length reports every transfer as complete.
        return length
    }

    companion object {
        /**
         * Endpoint address and bytes of each transfer, in call order; tests clear it before
         * sending.
         */
        val envios = mutableListOf<Pair<Int, ByteArray>>()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SocketQueGuarda::class, ConexionQueGuarda::class])
class ImpresorasDispositivosTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adaptador = app.getSystemService(BluetoothManager::class.java)!!.adapter
    private val usb = app.getSystemService(UsbManager::class.java)!!

    /**
     * Runs the call, requires a CodedException and returns only its code, for example
     * "BLUETOOTH_APAGADO".
     */
    private fun codigo(funcion: String, vararg args: Any?) =
        assertThrows(CodedException::class.java) { llamar("Impresoras", funcion, *args) }.code

    private fun base64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

    @Test
    fun emparejadasBluetooth() {
        // Before setEnabled(true), the module must report Bluetooth as off.
        assertEquals("BLUETOOTH_APAGADO", codigo("emparejadasBluetooth"))

        shadowOf(adaptador).setEnabled(true)
        val conNombre = adaptador.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(conNombre).setName("Caja")
        // The second device never gets a name, and the expected result gives it an empty nombre.
        // Order is ignored because both sides are compared as sets.
        shadowOf(adaptador).setBondedDevices(setOf(conNombre, adaptador.getRemoteDevice("66:77:88:99:AA:BB")))
        assertEquals(
            setOf(
                mapOf("nombre" to "Caja", "direccion" to "00:11:22:33:44:55"),
                mapOf("nombre" to "", "direccion" to "66:77:88:99:AA:BB")
            ),
            (llamar("Impresoras", "emparejadasBluetooth") as List<*>).toSet()
        )
    }

    @Test
    fun enviarPorBluetooth() {
        SocketQueGuarda.recibido.reset()
        // 1300 bytes: it.toByte() wraps past 127 to -128, so every byte value appears at least
        // once.
        val bytes = ByteArray(1300) { it.toByte() }
        assertEquals(true, llamar("Impresoras", "enviarPorBluetooth", "00:11:22:33:44:55", base64(bytes)))
        assertArrayEquals(bytes, SocketQueGuarda.recibido.toByteArray())

        // A malformed address must come back with the general BLUETOOTH code.
        assertEquals("BLUETOOTH", codigo("enviarPorBluetooth", "no es una dirección", base64(bytes)))

        // A printer that is off: both the standard socket and the channel-1 fallback fail and are closed.
        shadowOf(adaptador).setEnabled(true)
        SocketQueGuarda.apagada = true
        // The counters are reset so that only this call's attempts are counted.
        SocketQueGuarda.intentos = 0
        SocketQueGuarda.cerrados = 0
        assertEquals("BLUETOOTH", codigo("enviarPorBluetooth", "00:11:22:33:44:55", base64(bytes)))
        // Exactly two attempts, with no retries beyond the fallback, and every failed socket must
        // be closed.
        assertEquals(2, SocketQueGuarda.intentos)
        assertEquals(2, SocketQueGuarda.cerrados)
    }

    /**
     * id serves as both the interface number and the name suffix. clase is the USB interface
     * class: 7 is printer and 3 is HID.
     */
    private fun interfaz(id: Int, clase: Int, vararg salidas: UsbEndpoint) =
        UsbInterface(id, 0, "i$id", clase, 0, 0).apply { setEndpoints(arrayOf<Parcelable>(*salidas)) }

    /**
     * Vendor 1234 and product 5678 are the same for every device; fabricante and producto may be
     * null or empty to exercise the name fallback.
     */
    private fun dispositivo(nombre: String, fabricante: String?, producto: String?, vararg interfaces: UsbInterface): UsbDevice {
        val configuracion = UsbConfiguration(1, "c", 0, 0).apply { setInterfaces(arrayOf<Parcelable>(*interfaces)) }
        return UsbDevice.Builder(
            nombre, 1234, 5678, 0, 0, 0, fabricante, producto, "1.0", arrayOf(configuracion), "s",
            false, false, false, false, false
        ).build(IUsbSerialReader.Default())
    }

    /**
     * In USB terms, address bit 0x80 marks IN, attributes 2 means bulk and 3 means interrupt. So
     * 0x03 and 0x01 are bulk OUT, 0x82 is bulk IN and 0x04 is interrupt OUT.
     */
    private val bulkSalida = UsbEndpoint(0x03, 2, 512, 0)
    private val otraSalida = UsbEndpoint(0x01, 2, 512, 0)
    private val bulkEntrada = UsbEndpoint(0x82, 2, 512, 0)
    private val interrupcionSalida = UsbEndpoint(0x04, 3, 64, 1)

    /** A printer whose first interface is another class that has a bulk OUT endpoint too. */
    private fun impresora(permiso: Boolean) = dispositivo(
        "/dev/bus/usb/001/002", "Acme", "T-80", interfaz(0, 3, otraSalida), interfaz(1, 7, bulkEntrada, bulkSalida)
    ).also { shadowOf(usb).addOrUpdateUsbDevice(it, permiso) }

    @Test
    fun conectadasUsb() {
        impresora(true)
        shadowOf(usb).addOrUpdateUsbDevice(dispositivo("/dev/bus/usb/001/003", null, "", interfaz(0, 3)), false)
        shadowOf(usb).addOrUpdateUsbDevice(dispositivo("/dev/bus/usb/001/004", null, "Lector"), false)
        // With no maker and an empty product, the name falls back to "USB vendor:product" in
        // decimal (1234:5678); a product alone is used as it is. Only the device with a class-7
        // interface is expected to count as a printer, and only it was added with permission.
        assertEquals(
            setOf(
                mapOf("id" to "/dev/bus/usb/001/002", "nombre" to "Acme T-80", "esImpresora" to true, "tienePermiso" to true),
                mapOf("id" to "/dev/bus/usb/001/003", "nombre" to "USB 1234:5678", "esImpresora" to false, "tienePermiso" to false),
                mapOf("id" to "/dev/bus/usb/001/004", "nombre" to "Lector", "esImpresora" to false, "tienePermiso" to false)
            ),
            (llamar("Impresoras", "conectadasUsb") as List<*>).toSet()
        )
    }

    @Test
    fun enviarPorUsb() {
        ConexionQueGuarda.envios.clear()
        impresora(true)
        // 40000 bytes with values 0 to 250 repeating, so a misplaced or repeated chunk changes the
        // joined bytes.
        val bytes = ByteArray(40000) { (it % 251).toByte() }
        assertEquals(true, llamar("Impresoras", "enviarPorUsb", "/dev/bus/usb/001/002", base64(bytes)))
        // Every transfer must go to address 3, the bulk OUT of the class-7 interface, not to 0x01
        // on the first interface.
        assertEquals(listOf(3, 3, 3), ConexionQueGuarda.envios.map { it.first })
        // Chunks of at most 16384 bytes: 40000 = 16384 + 16384 + 7232.
        assertEquals(listOf(16384, 16384, 7232), ConexionQueGuarda.envios.map { it.second.size })
        assertArrayEquals(bytes, ConexionQueGuarda.envios.fold(ByteArray(0)) { todo, envio -> todo + envio.second })

        // No device is registered at this path.
        assertEquals("USB_DESCONECTADA", codigo("enviarPorUsb", "/dev/bus/usb/009/009", "SG9sYQ=="))

        // This printer-class interface has only a bulk IN and an interrupt OUT, so it has no bulk
        // OUT to write to.
        val sinSalida = dispositivo("/dev/bus/usb/001/005", "Acme", "T-80", interfaz(0, 7, bulkEntrada, interrupcionSalida))
        shadowOf(usb).addOrUpdateUsbDevice(sinSalida, true)
        assertEquals("USB_SIN_SALIDA", codigo("enviarPorUsb", "/dev/bus/usb/001/005", "SG9sYQ=="))
    }

    /** Answers the permission dialog as the user would, once the module listens for the answer. */
    private fun responder(concedido: Boolean) {
        // Must match the action the module registers a receiver for.
        val accion = app.packageName + ".PERMISO_USB_IMPRESORA"
        val principal = Handler(Looper.getMainLooper())
        principal.post(object : Runnable {
            override fun run() {
                // Re-posts itself every 10 ms until a receiver for the action exists, so the
                // answer is never sent before the module listens.
                if (shadowOf(app).registeredReceivers.none { it.intentFilter.hasAction(accion) }) {
                    principal.postDelayed(this, 10)
                } else {
                    app.sendBroadcast(
                        Intent(accion).setPackage(app.packageName)
                            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, concedido)
                    )
                }
            }
        })
    }

    @Test
    fun permisoUsbDelUsuario() {
        ConexionQueGuarda.envios.clear()
        impresora(false)
        val inicio = System.nanoTime()
        responder(false)
        assertEquals("SIN_PERMISO", codigo("enviarPorUsb", "/dev/bus/usb/001/002", "SG9sYQ=="))
        // Integer division turns nanoseconds into whole seconds: the refusal must end the call in
        // under 10 s.
        assertTrue((System.nanoTime() - inicio) / 1_000_000_000 < 10)
        // A refusal must send nothing.
        assertTrue(ConexionQueGuarda.envios.isEmpty())

        // The device was added without permission, so this send depends on the grant carried by
        // the broadcast.
        responder(true)
        assertEquals(true, llamar("Impresoras", "enviarPorUsb", "/dev/bus/usb/001/002", "SG9sYQ=="))
        // single() also requires that the four bytes went out in exactly one transfer.
        assertArrayEquals("Hola".toByteArray(), ConexionQueGuarda.envios.single().second)
    }
}
