/*
 * Draws a ring segment inside the largest centered square. It fills a pie wedge that starts at the
 * top and runs counterclockwise by startAngle degrees, then clips away a centered circle 85% as
 * wide so only a band shows. update stores both angles and triggers a redraw, and updateColor
 * swaps the paint color from a color resource.
 */
package com.ma.loader

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Region
import android.util.AttributeSet
import android.view.View

class Ring : View {

    var startAngle: Float = 0f
    var sweepAngle: Float = 0f

    private var clipPath: Path? = null
    var foregroundPaint: Paint? = Paint() // black fill, whichever constructor made the ring

    constructor(context: Context) : super(context) {

    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        foregroundPaint = Paint()
        foregroundPaint!!.color = Color.BLACK
        foregroundPaint!!.style = Paint.Style.FILL
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {

    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The smaller side sets the square, and x and y center it: a 200x100 view gives size 100,
        // x 50, y 0.
        var size = width
        if (height < width) size = height
        val x = (width - size) / 2
        val y = (height - size) / 2
        // The hole path is built once on first draw from the size at that moment and reused
        // afterwards.
        if (clipPath == null) {
            // Inner circle cut out of the filled arc to form the ring
            val newSize = (size * 0.85).toInt()
            val newX = (width - newSize) / 2
            val newY = (height - newSize) / 2
            clipPath = Path().apply {
                addArc(
                    newX.toFloat(),
                    newY.toFloat(),
                    newX + newSize.toFloat(),
                    newY + newSize.toFloat(),
                    -90f,
                    -360f
                )
            }
        }

        canvas.clipRect(0, 0, width, height)
        // DIFFERENCE removes the inner circle from the drawable area, so the wedge below appears
        // only as a band.
        canvas.clipPath(clipPath!!, Region.Op.DIFFERENCE)
        // A negative sweep from -90 runs counterclockwise from twelve o'clock; startAngle 90 fills
        // the top-left quarter of the band.
        canvas.drawArc(
            x.toFloat(),
            y.toFloat(),
            x + size.toFloat(),
            y + size.toFloat(),
            -90f,
            -startAngle,
            true,
            foregroundPaint!!
        )
    }

    fun update(startAngle: Float, sweepAngle: Float) {
        this.startAngle = startAngle
        this.sweepAngle = sweepAngle
        invalidate()
    }

    fun updateColor(color: Int) {
        // The argument is a color resource id, resolved through resources rather than used as an
        // ARGB value.
        foregroundPaint!!.color = resources.getColor(color)
        invalidate()
    }

}
