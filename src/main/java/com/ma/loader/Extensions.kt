/*
 * Small helpers: degree-to-radian conversion for floats and a ViewGroup emptiness check.
 */
package com.ma.loader

import android.view.ViewGroup
import kotlin.math.PI

fun Float.toRadian() = (this * (PI / 180)).toFloat()

fun ViewGroup.hasChildren() = this.childCount != 0
