/*
 * Renders a CarProgressView sized exactly 1000 by 200 pixels at progress 50 onto a bitmap, then
 * checks the bar colour on one side of the halfway point and the track colour on the other.
 */
package net.daltelor.user.update

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View.MeasureSpec
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CarProgressViewTest {
    @Test
    fun drawsGreenBarUpToProgressAndGreyTrackAfter() {
        val view = CarProgressView(RuntimeEnvironment.getApplication())
        view.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY))
        view.layout(0, 0, 1000, 200)
        view.progress = 50
        val bitmap = Bitmap.createBitmap(1000, 200, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val y = 52f.dp2px().toInt()
        // Pixel x 300 is before the 500 pixel point that 50 percent of the 1000 pixel width
        // reaches, and x 700 is after it.
        assertEquals(Color.parseColor("#52D46E"), bitmap.getPixel(300, y))
        assertEquals(Color.parseColor("#F0F0F0"), bitmap.getPixel(700, y))
    }
}
