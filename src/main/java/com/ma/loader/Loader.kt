/*
 * Shows an animated loading indicator inside a frame. setLoaderType clears any earlier content and
 * animation, then the chosen type builds its view and starts an endless animator that drives it.
 * That animator is the one piece of state the methods share: visibility changes pause and resume
 * it, and leaving the window cancels it.
 */
package com.ma.loader

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import com.ma.loader.tools.LOADER_TAG

class Loader(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    enum class Type {
        CARDS
    }

    private var animator: ValueAnimator? = null

    fun setLoaderType(type: Type) {
        Log.d(LOADER_TAG, "setLoaderType: $type")
        // Cancelling first stops the old animator from updating a ring that removeAllViews is
        // about to drop.
        animator?.cancel()
        removeAllViews()
        when (type) {
            Type.CARDS -> cards()
        }
    }

    private fun cards() {
        val ring = Ring(context)
        addView(ring, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        animator = ValueAnimator.ofFloat(0f, 360f).apply {
            duration = 1000L
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                val angle = it.animatedValue as Float
                // The two values always sum to 360: at angle 90 the ring gets 90 and 270.
                ring.update(angle, 360f - angle)
            }
            start()
        }
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // isShown is false when this view or any ancestor is hidden, so the ring stops turning
        // whenever it cannot be seen.
        if (isShown) animator?.resume() else animator?.pause()
    }

    override fun onDetachedFromWindow() {
        animator?.cancel()
        super.onDetachedFromWindow()
    }
}
