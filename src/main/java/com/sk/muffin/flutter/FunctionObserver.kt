package com.sk.muffin.flutter

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

/**
 * Lambda-backed LiveData [Observer].
 *
 * Equality and hash code follow the wrapped function delegate, so two observers wrapping the same function are equal.
 */
internal class FunctionObserver<T>(
    private val function: (T) -> Unit,
) : Observer<T>, FunctionAdapter {
    override fun onChanged(value: T) {
        function(value)
    }

    override fun getFunctionDelegate(): Function<*> = function

    override fun equals(other: Any?): Boolean {
        // Matching any Observer that is also a FunctionAdapter lets removeObserver find this
        // wrapper through another wrapping the same lambda.
        if (other is Observer<*> && other is FunctionAdapter) {
            return getFunctionDelegate() == other.getFunctionDelegate()
        }

        return false
    }

    /**
     * Follows the delegate to stay consistent with equals.
     */
    override fun hashCode(): Int = getFunctionDelegate().hashCode()
}
