/*
 * Contract for screens that create a ViewBinding, or return null to skip binding, and are told
 * when it is bound and released.
 */
package com.sk.muffin.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding

interface ViewBindingProvider<VB : ViewBinding> {
    val binding: VB

    fun getViewBinding(inflater: LayoutInflater, root: ViewGroup?): VB?

    fun onViewBound(savedInstanceState: Bundle?)

    fun onViewUnbound()
}
