/*
 * Builds a non-cancelable dialog with an optional title, an optional message and up to two
 * buttons, all set up once in init from ViewDialogMuffinCommonBinding. Each null argument hides
 * its view. A button click only calls that button's callback with this dialog, so dismissing is
 * left to the callback. negativeButtonWeightType sets how wide the negative button is.
 */
package com.sk.muffin.ui

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import androidx.constraintlayout.widget.ConstraintLayout
import com.sk.muffin.R
import com.sk.muffin.databinding.ViewDialogMuffinCommonBinding
import com.sk.muffin.ext.requestFullScreen
import com.sk.muffin.ext.setStatusBarLight

/**
 * Each button is a label paired with an optional callback; a null callback leaves the button shown
 * but doing nothing on click.
 */
class MuffinDialog(
    context: Context,
    private val title: CharSequence? = null,
    private val message: CharSequence? = null,
    private val positiveButton: Pair<CharSequence, ((DialogInterface) -> Unit)?>? = null,
    private val negativeButton: Pair<CharSequence, ((DialogInterface) -> Unit)?>? = null,
    @ButtonWeightType private val negativeButtonWeightType: Int = BUTTON_WEIGHT_HALF,
) : Dialog(context, R.style.Theme_MuffinNormal_Transparent) {

    companion object {
        const val BUTTON_WEIGHT_HALF = 1 // negative 버튼과 positive 버튼이 반반씩 공간을 차지
        const val BUTTON_WEIGHT_SMALL = 2 // positive 버튼이 negative 버튼 대비 더 넓게 공간을 차지함
    }

    init {
        window?.requestFullScreen()
        window?.setStatusBarLight(false)

        // Neither the back key nor an outside touch closes it, so a button callback or the caller
        // must dismiss it.
        setCancelable(false)
        setCanceledOnTouchOutside(false)

        setContentView(createTapDialogContentView())
    }

    @Suppress("DEPRECATION")
    private fun createTapDialogContentView(): View {
        val binding = ViewDialogMuffinCommonBinding.inflate(layoutInflater)
        binding.title.visibility = if (title != null) View.VISIBLE else View.GONE
        binding.title.text = title

        binding.message.visibility = if (message != null) View.VISIBLE else View.GONE
        binding.message.text = message


        // positive 버튼은 값이 없으면 화면에서 숨김
        if (positiveButton != null) {
            binding.btnPositive.visibility = View.VISIBLE
            binding.btnPositive.text = positiveButton.first
            binding.btnPositive.setOnClickListener {
                positiveButton.second?.invoke(this)
            }
        } else {
            binding.btnPositive.visibility = View.GONE
        }



        // negative 버튼은 값이 없으면 화면에서 숨김
        if (negativeButton != null) {
            val child: Button = binding.btnNegative
            child.visibility = View.VISIBLE
            child.text = negativeButton.first
            child.setOnClickListener {
                negativeButton.second?.invoke(this)
            }

            // negativeButtonWeightType 에 따라 negative 버튼의 가로 weight 를 설정
            val layoutParams = child.layoutParams as ConstraintLayout.LayoutParams
            // Unknown types fall back to 1f, like HALF. If the positive button's weight is 1,
            // SMALL gives the negative button 0.631/1.631, about 39% of the shared width.
            layoutParams.horizontalWeight = when (negativeButtonWeightType) {
                BUTTON_WEIGHT_HALF -> 1f
                BUTTON_WEIGHT_SMALL -> 0.631f
                else -> 1f
            }

            // Reassigning layoutParams makes the button request a new layout with the changed
            // weight.
            child.layoutParams = layoutParams
        } else {
            binding.btnNegative.visibility = View.GONE
        }

        return binding.root
    }
}
