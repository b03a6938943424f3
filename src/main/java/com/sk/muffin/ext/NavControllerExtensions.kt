/*
 * Pops back to the destination, or, if it isn't on the back stack, replaces the top entry with it.
 */
package com.sk.muffin.ext

import androidx.navigation.NavController

fun NavController.popBackStackOrNavigate(destinationId: Int, inclusive: Boolean) {
    if (!popBackStack(destinationId, inclusive)) {
        popBackStack()
        navigate(destinationId)
    }
}
