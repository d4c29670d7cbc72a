// Stands in for Android's Canvas.drawColor where Robolectric's default (legacy) graphics only records the call:
// the colour is painted on the canvas's bitmap, which is what drawing an opaque colour does.
package pdf

import android.graphics.Bitmap
import android.graphics.Canvas

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLegacyCanvas

@Implements(Canvas::class)
class ShadowCanvasColor : ShadowLegacyCanvas() {
    private var mapa: Bitmap? = null

    @Implementation
    override fun __constructor__(bitmap: Bitmap) {
        super.__constructor__(bitmap)
        mapa = bitmap
    }

    @Implementation
    override fun drawColor(color: Int) {
        super.drawColor(color)
        // eraseColor replaces every pixel, whereas Canvas.drawColor blends a translucent colour
        // over them (SRC_OVER).
        mapa?.eraseColor(color)
    }
}
