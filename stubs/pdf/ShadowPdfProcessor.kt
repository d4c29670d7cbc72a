// Stands in for Android's PdfProcessor, the part of PdfRenderer that calls native pdfium, which Robolectric lacks:
// Apache PDFBox does the document work, so the real PdfRenderer and its Page run on it.
package pdf

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.LoadParams
import android.graphics.pdf.RenderParams
import android.os.ParcelFileDescriptor

import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

import java.awt.image.BufferedImage
import java.io.FileInputStream

@Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false)
class ShadowPdfProcessor {
    private var documento: PDDocument? = null

    /**
     * params is ignored, so a password in it never opens an encrypted document here, unlike
     * PdfRenderer.
     */
    @Implementation
    fun create(input: ParcelFileDescriptor, params: LoadParams?) {
        // The stream is left open: the descriptor stays the caller's.
        documento = Loader.loadPDF(FileInputStream(input.fileDescriptor).readBytes())
    }

    @Implementation
    fun getNumPages(): Int = documento!!.numberOfPages

    /** The page's box, in points as pdfium gives page sizes. */
    private fun caja(page: Int) = documento!!.getPage(page).mediaBox

    @Implementation
    fun getPageWidth(page: Int): Int = caja(page).width.toInt()

    @Implementation
    fun getPageHeight(page: Int): Int = caja(page).height.toInt()

    @Implementation
    fun retainPage(page: Int) {}

    @Implementation
    fun releasePage(page: Int) {}

    /**
     * Draws the page over what the bitmap holds, as pdfium does, scaled to fill it: the case of no clip and no
     * transform. PDFBox clears its drawing area to the background colour first, so the page goes on a clear layer.
     */
    @Implementation
    fun renderPage(page: Int, bitmap: Bitmap, clip: Rect?, transform: Matrix?, params: RenderParams?, forms: Boolean) {
        // clip, transform, params and forms are ignored, so only a full-page default render
        // matches PdfRenderer.Page.render, which applies a given clip and transform.
        val ancho = bitmap.width
        val alto = bitmap.height
        val caja = caja(page)
        val capa = BufferedImage(ancho, alto, BufferedImage.TYPE_INT_ARGB)
        capa.createGraphics().apply {
            background = java.awt.Color(0, true)
            PDFRenderer(documento).renderPageToGraphics(page, this, ancho / caja.width, alto / caja.height)
            dispose()
        }
        val pixeles = IntArray(ancho * alto)
        bitmap.getPixels(pixeles, 0, ancho, 0, 0, ancho, alto)
        val imagen = BufferedImage(ancho, alto, BufferedImage.TYPE_INT_ARGB)
        imagen.setRGB(0, 0, ancho, alto, pixeles, 0, ancho)
        imagen.createGraphics().apply {
            drawImage(capa, 0, 0, null)
            dispose()
        }
        imagen.getRGB(0, 0, ancho, alto, pixeles, 0, ancho)
        bitmap.setPixels(pixeles, 0, ancho, 0, 0, ancho, alto)
    }

    @Implementation
    fun ensurePdfDestroyed() {
        documento?.close()
        documento = null
    }
}
