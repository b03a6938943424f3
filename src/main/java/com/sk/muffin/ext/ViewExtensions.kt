package com.sk.muffin.ext

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.util.Size
import android.view.View
import android.view.inputmethod.InputMethodManager

/**
 * Make the [View] visible
 *
 */
fun View.visible() {
  visibility = View.VISIBLE
}

/**
 * Make the [View] gone
 *
 */
fun View.gone() {
  visibility = View.GONE
}

/**
 * Make the [View] invisible
 *
 */
fun View.invisible() {
  visibility = View.INVISIBLE
}

/**
 * Show keyboard for the [View]
 * The keyboard is shown after a 300ms delay
 *
 */
@SuppressLint("ServiceCast")
fun View.showKeyboard() {
  // The input manager is looked up now, but the keyboard request waits for the posted action
  // below.
  val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
  // Runs on the UI thread 300 ms later, so this returns before the keyboard shows.
  postDelayed({
    imm.showSoftInput(this, 0)
  }, 300)
}

/**
 * Hide keyboard for the [View]
 * Clears the [View] focus first
 *
 */
@SuppressLint("ServiceCast")
fun View.hideKeyboard() {
  // Drops focus first so the view does not stay focused once the keyboard is hidden.
  clearFocus()
  val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
  imm.hideSoftInputFromWindow(this.windowToken, 0)
}

/**
 * Measure the [View.MeasureSpec] of the [View]
 *
 * @return [Size]
 */
fun View.measure(): Size {
  // UNSPECIFIED with size 0 lets the view report the size it wants with no parent limit.
  val widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
  val heightMeasureSpec = widthMeasureSpec
  measure(widthMeasureSpec, heightMeasureSpec)
  return Size(measuredWidth, measuredHeight)
}

/**
 * [Canvas] the [View] to [Bitmap]
 *
 * @return [Bitmap]
 */
fun View.toBitmap(): Bitmap {

  // Overwrite [View]'s MeasureSpec
  fun View.overwriteMeasureSpec() {
    val widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
    val heightMeasureSpec = widthMeasureSpec
    measure(widthMeasureSpec, heightMeasureSpec)
  }

  overwriteMeasureSpec()
  val width = measuredWidth
  val height = measuredHeight
  // Without a layout the view has no bounds to draw into.
  layout(0, 0, width, height)
  // Throws if the measured width or height is 0.
  val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
  bitmap.eraseColor(Color.TRANSPARENT)
  val canvas = Canvas(bitmap)
  draw(canvas)
  return bitmap
}
