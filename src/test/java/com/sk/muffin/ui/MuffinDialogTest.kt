/*
 * Checks MuffinDialog's contract: each text given to the constructor lands in its view and each
 * one left out hides it, back and outside touches never cancel, and buttons act only through their
 * callbacks. The second test reads views without calling show, so the content must already be set
 * up at construction.
 */
package com.sk.muffin.ui

import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.sk.muffin.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MuffinDialogTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Buttons are TextViews too, so one lookup serves every checked view.
     */
    private fun MuffinDialog.view(id: Int) = findViewById<TextView>(id)!!

    @Test
    fun showsWhatIsGivenAndClosesOnlyThroughItsButtons() {
        var clicked: DialogInterface? = null
        val dialog = MuffinDialog(
            context, "제목", "내용",
            positiveButton = "확인" to { it -> clicked = it },
            negativeButton = "취소" to null,
            negativeButtonWeightType = MuffinDialog.BUTTON_WEIGHT_SMALL,
        )
        dialog.show()
        assertEquals(listOf("제목", "내용", "확인", "취소"),
            listOf(R.id.title, R.id.message, R.id.btnPositive, R.id.btnNegative).map { dialog.view(it).text.toString() })
        assertTrue(listOf(R.id.title, R.id.message, R.id.btnPositive, R.id.btnNegative).all { dialog.view(it).visibility == View.VISIBLE })
        assertFalse(shadowOf(dialog).isCancelable)
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside)
        dialog.onBackPressed()
        assertTrue(dialog.isShowing)

        // A button without a callback does nothing, not even dismiss.
        dialog.view(R.id.btnNegative).performClick()
        assertTrue(dialog.isShowing)
        dialog.view(R.id.btnPositive).performClick()
        assertSame(dialog, clicked)
        // BUTTON_WEIGHT_SMALL gives the negative button a horizontal weight of 0.631; left out,
        // the weight is 1, as the second test shows.
        val weight = (dialog.view(R.id.btnNegative).layoutParams as ConstraintLayout.LayoutParams).horizontalWeight
        assertEquals(0.631f, weight, 0f)
    }

    @Test
    fun hidesWhatIsNotGivenAndSplitsButtonsInHalvesByDefault() {
        val messageOnly = MuffinDialog(context, message = "내용")
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE, View.GONE),
            listOf(R.id.title, R.id.message, R.id.btnPositive, R.id.btnNegative).map { messageOnly.view(it).visibility })

        // Positional order: context, title, message, positive, negative; message is null here, so
        // its view is hidden.
        val twoButtons = MuffinDialog(context, "제목", null, "확인" to null, "취소" to null)
        assertEquals(View.GONE, twoButtons.view(R.id.message).visibility)
        val negative = twoButtons.view(R.id.btnNegative) as Button
        assertEquals(1f, (negative.layoutParams as ConstraintLayout.LayoutParams).horizontalWeight, 0f)
    }
}
