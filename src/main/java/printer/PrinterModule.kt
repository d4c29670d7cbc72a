package printer

import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Base64

import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Módulo nativo de impresoras para el puente [ModuleDefinition] de Expo.
 *
 * Tiene tres familias de funciones:
 *
 *  - **enviarPorRed**: abre un socket TCP a la IP:puerto de la impresora
 *    y empuja los bytes.
 *  - **emparejadasBluetooth / enviarPorBluetooth**: lista los aparatos
 *    Bluetooth emparejados y les manda los bytes por RFCOMM.
 *  - **conectadasUsb / enviarPorUsb**: lista los aparatos USB conectados y
 *    manda los bytes crudos a impresoras USB.
 *
 * Los bytes llegan de JS en Base64; en cada función de envío se decodifican
 * al entrar.
 */
class PrinterModule : Module() {

    // ── Bluetooth SPP / RFCOMM ────────────────────────────────────────────────
    private val sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /**
     * Crea un socket RFCOMM conectado al dispositivo emparejado.
     * Intenta el método estándar `createRfcommSocketToServiceRecord`, y si falla
     * recurre al método hidden `createRfcommSocket(channel=1)` por reflexión.
     * El socket se devuelve ya conectado.
     */
    private fun createRfcommSocket(device: BluetoothDevice): BluetoothSocket {
        // Método estándar primero
        try {
            // Standard SPP path: create a socket for the service record and connect; it returns
            // only once connected.
            val socket = device.createRfcommSocketToServiceRecord(sppUuid)
            try { socket.connect() } catch (e: Exception) { socket.close(); throw e }
            return socket
        } catch (standard: Exception) {
            // Alternativa: método oculto por reflexión en el canal 1
            try {
                // Fallback uses the hidden createRfcommSocket(int) by reflection, connecting
                // directly on channel 1.
                val m = device::class.java.getMethod(
                    "createRfcommSocket",
                    Int::class.javaPrimitiveType
                )
                val socket = m.invoke(device, 1) as BluetoothSocket
                try { socket.connect() } catch (e: Exception) { socket.close(); throw e }
                return socket
            } catch (e: Exception) {
                // If the fallback also fails, the first exception is rethrown, so callers see why
                // the standard path failed.
                throw standard
            }
        }
    }

    // ── USB OTG ───────────────────────────────────────────────────────────────

    /**
     * ¿El aparato USB tiene al menos una interfaz de clase 7 (impresora)?
     * Sobre eso decidimos si mostrarlo al usuario como "impresora".
     */
    private fun hasPrinterInterface(device: UsbDevice): Boolean =
        (0 until device.interfaceCount).any {
            // Any printer-class interface is enough; a device with zero interfaces yields false.
            device.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_PRINTER
        }

    /**
     * Throws SIN_CONTEXTO whenever reactContext is null, so every caller fails with a coded error.
     */
    private fun requireContext(): Context =
        appContext.reactContext
            ?: throw CodedException("SIN_CONTEXTO", "La app no está lista todavía.", null)

    /** Nombre del fabricante del aparato USB (o cadena vacía si no lo informa). */
    private fun readManufacturerName(device: UsbDevice): String = try {
        // Any exception falls back to an empty string, so one unreadable device never breaks the
        // listing.
        device.manufacturerName.orEmpty()
    } catch (e: Exception) {
        ""
    }

    /**
     * Pide permiso al usuario para un aparato USB y espera su respuesta del
     * diálogo del sistema. Devuelve true si lo otorgó. Bloquea como mucho 60 s.
     */
    private fun requestPermission(usb: UsbManager, device: UsbDevice): Boolean {
        // The action is prefixed with the package name so it does not clash with other apps'
        // broadcasts.
        val action = requireContext().packageName + ".PERMISO_USB_IMPRESORA"
        val latch = CountDownLatch(1)
        val result = AtomicBoolean(false)
        val receiver = PermissionReceiver(action, result, latch)

        // The receiver is registered before requestPermission, so the user's reply cannot arrive
        // unheard.
        val filter = IntentFilter(action)
        // En Android 13+ el receiver se registra como no exportado.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            requireContext().registerReceiver(receiver, filter)
        }
        try {
            // setPackage dirige el intent solo a esta app.
            val intent = Intent(action).setPackage(requireContext().packageName)
            // From Android 12 a PendingIntent must declare mutability; it stays mutable so
            // UsbManager can add EXTRA_PERMISSION_GRANTED to it.
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                PendingIntent.FLAG_MUTABLE else 0
            val pending = PendingIntent.getBroadcast(requireContext(), 0, intent, flags)
            usb.requestPermission(device, pending)
            // El usuario tarda en responder el modal: esperamos hasta 60 s.
            latch.await(60, TimeUnit.SECONDS)
        } finally {
            // Always unregistered, even if waiting is interrupted; a failed unregister is ignored.
            try { requireContext().unregisterReceiver(receiver) } catch (e: Exception) {}
        }
        // On timeout the latch result stays false, so hasPermission gives the final answer.
        return result.get() || usb.hasPermission(device)
    }

    /** Nombre del producto USB (o cadena vacía si no lo informa). */
    private fun readProductName(device: UsbDevice): String = try {
        device.productName.orEmpty()
    } catch (e: Exception) {
        ""
    }

    /**
     * Busca la primera tubería de salida bulk del aparato, probando primero
     * las interfaces de clase impresora (7) y después cualquier interfaz.
     * Devolvemos el par (interfaz, tubería) o null.
     */
    private fun findPrinterEndpointPair(
        device: UsbDevice
    ): Pair<UsbInterface, UsbEndpoint>? {
        // The stable sort puts printer-class interfaces first and keeps device order within each
        // group, e.g. classes [3, 7] are tried as 7, then 3.
        val interfaces = (0 until device.interfaceCount).map { device.getInterface(it) }
            .sortedWith(compareBy { if (it.interfaceClass == UsbConstants.USB_CLASS_PRINTER) 0 else 1 })
        for (itf in interfaces) {
            for (i in 0 until itf.endpointCount) {
                val ep = itf.getEndpoint(i)
                if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                    ep.direction == UsbConstants.USB_DIR_OUT
                ) return itf to ep
            }
        }
        return null
    }

    override fun definition() = ModuleDefinition {
        // This is the module name JS uses to reach these functions.
        Name("Impresoras")

        // ── RED LOCAL (TCP) ─────────────────────────────────────────────
        Function("enviarPorRed") { host: String, port: Int, data: String, timeoutMillis: Int ->
            SocketSender().invoke(arrayOf(host, port, data, timeoutMillis))
        }

        // ── BLUETOOTH SPP (Bluetooth Clásico) ───────────────────────────

        Function("emparejadasBluetooth") {
            val bm = requireContext().getSystemService(Context.BLUETOOTH_SERVICE)
                as? BluetoothManager
            val adapter: BluetoothAdapter = bm?.adapter
                ?: throw CodedException("SIN_BLUETOOTH", "Este aparato no tiene Bluetooth.", null)
            try {
                if (!adapter.isEnabled) {
                    throw CodedException(
                        "BLUETOOTH_APAGADO",
                        "El Bluetooth está apagado. Enciéndelo y vuelve a buscar.",
                        null
                    )
                }
                // A null device name becomes "", so every map has both keys.
                adapter.bondedDevices.map { device ->
                    mapOf<String, Any>(
                        "nombre" to (device.name ?: ""),
                        "direccion" to device.address
                    )
                }
            } catch (e: SecurityException) {
                // Both isEnabled and bondedDevices can throw SecurityException without the
                // nearby-devices permission.
                throw CodedException(
                    "SIN_PERMISO",
                    "Falta el permiso de dispositivos cercanos (Bluetooth).",
                    e
                )
            }
        }

        Function("enviarPorBluetooth") { address: String, data: String ->
            val bytes = Base64.decode(data, Base64.DEFAULT)

            val bm = requireContext().getSystemService(Context.BLUETOOTH_SERVICE)
                as? BluetoothManager
            val adapter: BluetoothAdapter = bm?.adapter
                ?: throw CodedException("SIN_BLUETOOTH", "Este aparato no tiene Bluetooth.", null)
            try {
                // An invalid address makes getRemoteDevice throw IllegalArgumentException, which
                // ends up as BLUETOOTH.
                val device = adapter.getRemoteDevice(address)
                // Discovery is stopped first because an ongoing scan slows down RFCOMM
                // connections.
                adapter.cancelDiscovery()
                connectBluetoothAndWrite(device, bytes)
                true
            } catch (e: SecurityException) {
                throw CodedException(
                    "SIN_PERMISO",
                    "Falta el permiso de dispositivos cercanos (Bluetooth).",
                    e
                )
            } catch (e: CodedException) {
                // CodedException is passed through unchanged instead of being rewrapped as
                // BLUETOOTH.
                throw e
            } catch (e: Exception) {
                val detalle = e.message ?: e.javaClass.simpleName
                throw CodedException(
                    "BLUETOOTH",
                    "La impresora Bluetooth no contestó. ¿Está encendida y cerca? ($detalle)",
                    e
                )
            }
        }

        // ── USB OTG (vía Android USB Host API) ──────────────────────────

        Function("conectadasUsb") {
            val mgr = requireContext().getSystemService(Context.USB_SERVICE) as? UsbManager
                ?: return@Function emptyList<Any>()
            // The name joins manufacturer and product; trim drops the space when one is empty, and
            // if both are empty it falls back to vendor and product ids in decimal.
            mgr.deviceList.values.map { dev ->
                mapOf(
                    "id" to dev.deviceName,
                    "nombre" to (readManufacturerName(dev) + " " + readProductName(dev))
                        .trim()
                        .ifEmpty { "USB ${dev.vendorId}:${dev.productId}" },
                    "esImpresora" to hasPrinterInterface(dev),
                    "tienePermiso" to mgr.hasPermission(dev)
                )
            }
        }

        Function("enviarPorUsb") { deviceId: String, data: String ->
            val bytes = Base64.decode(data, Base64.DEFAULT)
            val mgr = requireContext().getSystemService(Context.USB_SERVICE) as? UsbManager
                ?: throw CodedException("SIN_USB", "Este aparato no maneja USB.", null)

            val device = mgr.deviceList[deviceId]
                ?: mgr.deviceList.values.firstOrNull { it.deviceName == deviceId }
                ?: throw CodedException("USB_DESCONECTADA", "La impresora USB no está conectada.", null)

            // Asks only when permission is missing; this can block up to 60 s on the dialog.
            if (!mgr.hasPermission(device)) {
                val granted = requestPermission(mgr, device)
                if (!granted) {
                    throw CodedException("SIN_PERMISO", "No se dio permiso para usar la impresora USB.", null)
                }
            }

            // The endpoint is found before opening, so non-printers fail without ever opening the
            // device.
            val (iface, endpoint) = findPrinterEndpointPair(device)
                ?: throw CodedException("USB_SIN_SALIDA", "Ese aparato USB no parece una impresora.", null)

            val conn = mgr.openDevice(device)
                ?: throw CodedException("USB", "No se pudo abrir la impresora USB.", null)
            try {
                // force = true detaches any kernel driver holding the interface.
                if (!conn.claimInterface(iface, true)) {
                    throw CodedException("USB", "La impresora USB está ocupada.", null)
                }
                // Enviar en bloques de 16 KB; un valor negativo de
                // bulkTransfer indica error.
                val chunkSize = 16384
                var offset = 0
                while (offset < bytes.size) {
                    // Example: 40000 bytes go out as 16384, 16384 and 7232.
                    val len = minOf(chunkSize, bytes.size - offset)
                    val sent = conn.bulkTransfer(
                        endpoint, bytes.copyOfRange(offset, offset + len), len, 5000
                    )
                    if (sent < 0) {
                        throw CodedException("USB", "La impresora USB no recibió el papel.", null)
                    }
                    // The offset advances by what was actually sent, so a short transfer resends
                    // the rest.
                    offset += sent
                }
                conn.releaseInterface(iface)
            } finally {
                // close runs on every path, including errors after claimInterface.
                conn.close()
            }
            true
        }
    }

    private fun connectBluetoothAndWrite(device: BluetoothDevice, bytes: ByteArray) {
        // use closes the socket even when writing throws.
        createRfcommSocket(device).use { socket ->
            val out = socket.outputStream
            var offset = 0
            while (offset < bytes.size) {
                // The data is written in 512-byte pieces, each flushed and followed by a 10 ms
                // pause.
                val chunk = minOf(512, bytes.size - offset)
                out.write(bytes, offset, chunk)
                out.flush()
                offset += chunk
                Thread.sleep(10)
            }
            // Waits before closing, growing with the payload: 10000 bytes gives 700 ms, and 40000
            // would give 2200 but is capped at 2000.
            Thread.sleep(minOf(2000L, (bytes.size / 20L) + 200L))
        }
    }
}
