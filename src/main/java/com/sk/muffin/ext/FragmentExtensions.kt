/*
 * Returns the NavController of the NavHostFragment in a child container, or null if that container
 * holds none.
 */
package com.sk.muffin.ext

import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment

fun Fragment.findChildNavController(viewResId: Int): NavController? {
    return (childFragmentManager.findFragmentById(viewResId) as? NavHostFragment)?.navController
}
