/*
 * Draws a current-location marker on a TMap view: a filled dot inside a white, shadowed ring, with
 * a circle behind it that keeps growing and fading. initLayer must run first, because it stores
 * the view and builds the paints and the looping animator. Each animation frame asks the view to
 * redraw, and draw reads the animator's current radius to size that circle. destroyTMapLayer stops
 * the animator.
 */
package com.sk.muffin.flutter.view

import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.view.animation.AccelerateDecelerateInterpolator

import com.sk.muffin.ext.getDp
import com.skt.Tmap.TMapLayer
import com.skt.Tmap.TMapView

class TmapCurrentLocationLayer : TMapLayer {
    private var tmapView: TMapView? = null

    private lateinit var circlePaint: Paint
    private lateinit var circleStrokePaint: Paint

    private lateinit var circleSpreadPaint: Paint
    private lateinit var circleSpreadAnimator: ValueAnimator

    override fun initLayer(tmapView: TMapView) {
        this.tmapView = tmapView
        initPaints()
    }

    private fun initPaints() {
        val locationColor = Color.parseColor("#EF3340")

        circlePaint = Paint()
        circlePaint.color = locationColor

        circleStrokePaint = Paint()
        circleStrokePaint.color = Color.WHITE
        circleStrokePaint.strokeWidth = 3.5f.getDp
        circleStrokePaint.style = Paint.Style.STROKE
        circleStrokePaint.setShadowLayer(3.getDp, 0f, 0f, Color.parseColor("#40000000"))

        circleSpreadPaint = Paint()
        circleSpreadPaint.color = locationColor

        val startRadius = 0.getDp
        val endRadius = 44.getDp

        // This is a static call, so the frame delay applies to every ValueAnimator in the process,
        // not only the one built below.
        ValueAnimator.setFrameDelay(15L)
        circleSpreadAnimator = ValueAnimator
            .ofFloat(startRadius, endRadius).apply {
                repeatMode = ValueAnimator.RESTART
                repeatCount = ValueAnimator.INFINITE
                duration = 2000L
                interpolator = AccelerateDecelerateInterpolator()
            }

        circleSpreadAnimator.addUpdateListener {
            // Alpha is endRadius minus the current radius in pixels: at radius 0 it equals
            // endRadius, and it drops to 0 once the circle reaches full size.
            val animatedValue = it.animatedValue as Float

            // The spreading circle fades out as its radius grows
            circleSpreadPaint.alpha = (endRadius - animatedValue).toInt()

            // Each frame schedules a redraw, so draw picks up the new radius.
            tmapView?.postInvalidate()
        }
        circleSpreadAnimator.start()
    }

    override fun drawInScreenPixels(): Boolean = false

    override fun draw(canvas: Canvas?, tmapBounds: RectF?, isNightMode: Boolean) {
        // Without initLayer there is no view to project the location with, so nothing is drawn.
        val tmapView = tmapView ?: return
        val locationPoint = tmapView.locationPoint
        val regionX = tmapView.getMapXForPoint(locationPoint.longitude, locationPoint.latitude)
        val regionY = tmapView.getMapYForPoint(locationPoint.longitude, locationPoint.latitude)

        // The growing circle is drawn first so that the ring and dot paint over its center.
        canvas?.drawCircle(
            regionX.toFloat(),
            regionY.toFloat(),
            circleSpreadAnimator.animatedValue as Float,
            circleSpreadPaint
        )

        // The stroke is centered on the 9dp radius, so with a 3.5dp width it spans 7.25dp to
        // 10.75dp. The 8dp fill drawn next covers the inner part, which leaves a white ring from
        // 8dp to 10.75dp.
        canvas?.drawCircle(
            regionX.toFloat(),
            regionY.toFloat(),
            9.getDp,
            circleStrokePaint
        )

        canvas?.drawCircle(
            regionX.toFloat(),
            regionY.toFloat(),
            8.getDp,
            circlePaint
        )
    }


    override fun destroyTMapLayer() {
        // If initLayer never ran, the lateinit animator is unset and cancel would throw, so
        // runCatching swallows that.
        runCatching {
            circleSpreadAnimator.cancel()
        }
    }

    override fun onLongPressEvent(point: PointF?): Boolean = false

    override fun onTouchEvent(point: PointF?): Boolean = false
}
