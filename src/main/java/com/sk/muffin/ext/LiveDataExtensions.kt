/*
 * Pulses true and then false; setValue must run on the main thread.
 */
package com.sk.muffin.ext

import androidx.lifecycle.MutableLiveData

fun MutableLiveData<Boolean>.trigger() {
    value = true
    value = false
}
