/*
 * Exposes a JavaScript module that opens a local PDF read-only and either counts its pages or
 * renders one page to a PNG in the cache directory. Each call resolves the path through openFile,
 * opens its own descriptor and PdfRenderer, and closes both with use, so no state is kept between
 * calls.
 */
package pdf

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.File
import java.io.FileOutputStream

class PdfModule : Module() {
  private fun openFile(ruta: String): ParcelFileDescriptor {
    val camino =
      if (ruta.startsWith("file://")) {
        ruta.removePrefix("file://")
      } else {
        ruta
      }
    val original = File(camino)
    // Falls back to the percent-decoded path when the raw one does not exist.
    val docu =
      if (original.exists()) {
        original
      } else {
        File(Uri.decode(camino))
      }
    require(docu.exists()) { "No encontramos el documento para mostrarlo." }
    return ParcelFileDescriptor.open(
      docu,
      ParcelFileDescriptor.MODE_READ_ONLY
    )
  }

  override fun definition() =
    ModuleDefinition {
      Name("VisorPdf")

      AsyncFunction("cuantasPaginas") { ruta: String ->
        openFile(ruta).use { archivo ->
          PdfRenderer(archivo).use { render -> render.pageCount }
        }
      }

      AsyncFunction("dibujarPagina") { ruta: String, numero: Int, ancho: Int ->
        openFile(ruta).use { archivo ->
          PdfRenderer(archivo).use { render ->
            if (numero < 0 || numero >= render.pageCount) {
              throw IllegalArgumentException("Esa página no existe en el documento.")
            }
            render.openPage(numero).use { pagina ->
              val alto = (ancho.toLong() * pagina.height / pagina.width).toInt().coerceAtLeast(1)
              val mapa = Bitmap.createBitmap(
                ancho,
                alto,
                Bitmap.Config.ARGB_8888
              )
              // PdfRenderer draws only the page content, so without this fill the background would
              // stay transparent.
              Canvas(mapa).drawColor(Color.WHITE)
              pagina.render(
                mapa,
                null,
                null,
                PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY
              )
              val archivoPng =
                File(
                  appContext.reactContext?.cacheDir,
                  "kuri-vista-$numero-${System.currentTimeMillis()}.png"
                )
              FileOutputStream(archivoPng).use { salida ->
                mapa.compress(Bitmap.CompressFormat.PNG, 100, salida)
              }
              // The pixels are released once the PNG is written, and only the file URI and size
              // are returned.
              mapa.recycle()
              mapOf(
                "uri" to "file://${archivoPng.absolutePath}",
                "ancho" to ancho,
                "alto" to alto
              )
            }
          }
        }
      }
    }
}
