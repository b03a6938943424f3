/*
 * Restricts an Int parameter, through source-level lint checks only, to MuffinDialog's two
 * button-weight constants, HALF or SMALL.
 */
package com.sk.muffin.ui

import androidx.annotation.IntDef
import com.sk.muffin.ui.MuffinDialog.Companion.BUTTON_WEIGHT_HALF
import com.sk.muffin.ui.MuffinDialog.Companion.BUTTON_WEIGHT_SMALL
import kotlin.annotation.AnnotationRetention

@IntDef(value = [
    BUTTON_WEIGHT_HALF,
    BUTTON_WEIGHT_SMALL,
])
@Retention(AnnotationRetention.SOURCE)
annotation class ButtonWeightType
