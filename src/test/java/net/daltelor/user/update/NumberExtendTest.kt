/*
 * Checks the dp2px and px2dp extensions at xhdpi, where one dp is two pixels, for Int and Float,
 * and checks that layout constants pass through unscaled.
 */
package net.daltelor.user.update

import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi")
class NumberExtendTest {
    @Test
    fun scalesByDensityAndKeepsLayoutConstants() {
        assertEquals(20, 10.dp2px())
        assertEquals(10, 20.px2dp())
        assertEquals(3f, 1.5f.dp2px(), 0f)
        // MATCH_PARENT and WRAP_CONTENT are negative flags rather than sizes, so every conversion
        // must return them unchanged.
        for (constant in intArrayOf(MATCH_PARENT, WRAP_CONTENT)) {
            assertEquals(constant, constant.dp2px())
            assertEquals(constant, constant.px2dp())
            assertEquals(constant.toFloat(), constant.toFloat().dp2px(), 0f)
        }
    }
}
