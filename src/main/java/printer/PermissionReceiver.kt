package printer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager

import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Receptor que Android despierta cuando el usuario responde al modal de
 * permiso USB. Guarda si lo concedió en [result] y libera al hilo que espera.
 */
class PermissionReceiver(
    private val permissionAction: String,
    private val result: AtomicBoolean,
    private val latch: CountDownLatch
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored and the latch stays armed.
        if (intent.action == permissionAction) {
            // A missing extra counts as denied.
            result.set(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
            latch.countDown()
        }
    }
}
