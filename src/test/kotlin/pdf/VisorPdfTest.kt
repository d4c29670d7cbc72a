/*
 * Tests the VisorPdf module through llamar against a real two-page PDF that PDFBox writes into a
 * temporary folder. Page counting must accept the same file given three ways. Rendering is checked
 * by the size the module reports and by sampling pixels of the PNG it writes. Bad paths and page
 * numbers must fail with the module's own messages.
 */
package pdf

import anfitrion.Anfitrion.Companion.llamar

import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import java.awt.Color
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class VisorPdfTest {
    @get:Rule
    val carpeta = TemporaryFolder()

    /** Page 0: 200 x 100 points, its left half black. Page 1: 100 x 300 points, its top third red. */
    private fun documento(): File {
        // The space in the name lets cuentaLasPaginas check both a raw path and a %20-encoded one.
        val archivo = File(carpeta.root, "mi documento.pdf")
        PDDocument().use { doc ->
            for ((caja, forma, color) in listOf(
                Triple(PDRectangle(200f, 100f), PDRectangle(0f, 0f, 100f, 100f), Color.BLACK),
                Triple(PDRectangle(100f, 300f), PDRectangle(0f, 200f, 100f, 100f), Color.RED)
            )) {
                val pagina = PDPage(caja)
                doc.addPage(pagina)
                PDPageContentStream(doc, pagina).use {
                    it.setNonStrokingColor(color)
                    // PDF coordinates start at the bottom left, so y 200 with height 100 on a
                    // 300-point page is the top third.
                    it.addRect(forma.lowerLeftX, forma.lowerLeftY, forma.width, forma.height)
                    it.fill()
                }
            }
            // Saving happens inside use, before the document is closed.
            doc.save(archivo)
        }
        return archivo
    }

    @Test
    fun cuentaLasPaginas() {
        val ruta = documento().path
        assertEquals(2, llamar("VisorPdf", "cuantasPaginas", ruta))
        assertEquals(2, llamar("VisorPdf", "cuantasPaginas", "file://$ruta"))
        assertEquals(2, llamar("VisorPdf", "cuantasPaginas", ruta.replace(" ", "%20")))
    }

    /** Draws [numero] at [ancho] and checks the answer and the PNG: [color] at [dentro], white at [fuera]. */
    private fun dibuja(ruta: String, numero: Int, ancho: Int, alto: Int, dentro: Pair<Int, Int>, fuera: Pair<Int, Int>, color: Color) {
        val dibujo = llamar("VisorPdf", "dibujarPagina", ruta, numero, ancho) as Map<*, *>
        assertEquals(ancho, dibujo["ancho"])
        assertEquals(alto, dibujo["alto"])
        val uri = dibujo["uri"] as String
        assertTrue(uri, uri.startsWith("file://" + RuntimeEnvironment.getApplication().cacheDir.path + "/"))
        val png = ImageIO.read(File(uri.removePrefix("file://")))
        assertEquals(ancho to alto, png.width to png.height)
        // Both sides are packed ARGB ints, so a translucent or slightly off pixel fails the match.
        assertEquals(color.rgb, png.getRGB(dentro.first, dentro.second))
        assertEquals(Color.WHITE.rgb, png.getRGB(fuera.first, fuera.second))
    }

    @Test
    fun dibujaCadaPaginaConSuProporcion() {
        val ruta = documento().path
        // Page 0 is 200 x 100 points, so width 400 means scale 2 and height 200. Its black half
        // ends at x 200, so (100,100) must be black and (300,100) white.
        dibuja(ruta, 0, 400, 200, 100 to 100, 300 to 100, Color.BLACK)
        // Page 1 at width 100 is scale 1 and height 300. Image rows run top down, so red covers y
        // 0 to 99: (50,50) must be red and (50,250) white.
        dibuja(ruta, 1, 100, 300, 50 to 50, 50 to 250, Color.RED)
    }

    @Test
    fun erroresConElMensajeDelModulo() {
        val ruta = documento().path
        val falta = assertThrows(IllegalArgumentException::class.java) {
            llamar("VisorPdf", "cuantasPaginas", File(carpeta.root, "no.pdf").path)
        }
        assertEquals("No encontramos el documento para mostrarlo.", falta.message)
        // The document has pages 0 and 1, so both one below the first and one past the last must
        // fail.
        for (numero in listOf(-1, 2)) {
            val pagina = assertThrows(IllegalArgumentException::class.java) {
                llamar("VisorPdf", "dibujarPagina", ruta, numero, 100)
            }
            assertEquals("Esa página no existe en el documento.", pagina.message)
        }
    }
}
