/*
 * Draws a percentage label, a grey rounded track, a green fill for the current progress and a car
 * bitmap riding the fill's end. Assigning progress triggers a redraw. onDraw paints text, track,
 * fill and car in that order, so each later item covers the earlier ones. Horizontal positions
 * scale with the measured width, with the track spanning 6% to 94%, while vertical positions are
 * fixed dp offsets converted with dp2px.
 */
package net.daltelor.user.update

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import net.daltelor.user.R

class CarProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {
    /**
     * Treated as a percentage from 0 to 100 by the fill and car position formulas.
     */
    var progress: Int = 0
        set(value) {
            field = value
            invalidate()
        }

    private var numPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var linePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var carPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var bgRect = RectF()
    private var lineRect = RectF()
    /**
     * Decoded once when the view is built and reused on every draw.
     */
    private val carBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_progress_car)

    init {
        numPaint.textAlign = Paint.Align.CENTER
        numPaint.textSize = 24f.dp2px()
        numPaint.color = Color.parseColor("#52D46E")
        bgPaint.color = Color.parseColor("#F0F0F0")
        linePaint.color = Color.parseColor("#52D46E")
        carPaint.isFilterBitmap = true
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (canvas != null) {
            // The label is centred horizontally, and 30dp is its text baseline, not its top.
            canvas.drawText("$progress%", measuredWidth / 2f, 30f.dp2px(), numPaint)
            drawBg(canvas)
            drawProgress(canvas)
            drawCar(canvas)
        }

    }

    private fun drawBg(canvas: Canvas) {
        bgRect.top = 50f.dp2px()
        bgRect.left = measuredWidth * 0.06f
        bgRect.right = measuredWidth * 0.94f
        bgRect.bottom = 55f.dp2px()
        canvas.drawRoundRect(bgRect, 5f.dp2px(), 5f.dp2px(), bgPaint)

    }

    private fun drawProgress(canvas: Canvas) {
        // The fill is 0.5dp taller than the track at both top and bottom, so it fully covers the
        // grey track where they overlap.
        lineRect.top = 49.5f.dp2px()
        lineRect.left = measuredWidth * 0.06f
        // For example, a width of 1000px and progress 50 give 60 + 440 = 500px, the midpoint of
        // the track.
        lineRect.right = measuredWidth * (0.06f + 0.88f * progress / 100f)
        lineRect.bottom = 55.5f.dp2px()

        canvas.drawRoundRect(lineRect, 5f.dp2px(), 5f.dp2px(), linePaint)

    }

    private fun drawCar(canvas: Canvas) {
        // The car's left edge follows the fill end, pulled back by 5dp plus 0.3dp per progress
        // point, which is 35dp at 100.
        canvas.drawBitmap(
                carBitmap,
                measuredWidth * (0.06f + 0.88f * progress / 100f) - 5.dp2px() - (progress * 0.3f).dp2px(),
                45f.dp2px(),
                carPaint)
    }


}
