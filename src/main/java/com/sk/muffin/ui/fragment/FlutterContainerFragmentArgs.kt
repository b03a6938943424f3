/*
 * Holds two navigation arguments for a fragment and converts them to and from a Bundle or a
 * SavedStateHandle under the keys routeDepth1 and routeDepth2. When a key is absent, both readers
 * use "web" for routeDepth1 and "" for routeDepth2.
 */
package com.sk.muffin.ui.fragment

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs
import kotlin.jvm.JvmStatic

data class FlutterContainerFragmentArgs(val routeDepth1: String = "web", val routeDepth2: String? = "") : NavArgs {
  fun toBundle(): Bundle = Bundle().apply {
    putString("routeDepth1", this@FlutterContainerFragmentArgs.routeDepth1)
    putString("routeDepth2", this@FlutterContainerFragmentArgs.routeDepth2)
  }

  fun toSavedStateHandle(): SavedStateHandle = SavedStateHandle().also {
    it["routeDepth1"] = this.routeDepth1
    it["routeDepth2"] = this.routeDepth2
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): FlutterContainerFragmentArgs {
      // Sets the class loader on the bundle before any value is read from it.
      bundle.classLoader = FlutterContainerFragmentArgs::class.java.classLoader
      val _arg_routeDepth1: String? = if (bundle.containsKey("routeDepth1")) {
        val string = bundle.getString("routeDepth1")
        if (string == null) {
          throw IllegalArgumentException("Argument \"routeDepth1\" is marked as non-null but was passed a null value.")
        } else {
          string
        }
      } else {
        "web"
      }
      // Unlike routeDepth1, a key that is present with a null value gives null here and does not
      // fall back to "".
      val _arg_routeDepth2: String? = if (bundle.containsKey("routeDepth2")) bundle.getString("routeDepth2")
      else ""
      // The !! cannot fail, because each branch above either gives a non-null string or throws.
      return FlutterContainerFragmentArgs(routeDepth1 = _arg_routeDepth1!!, routeDepth2 = _arg_routeDepth2)
    }

    @JvmStatic
    fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): FlutterContainerFragmentArgs {
      val _arg_routeDepth1: String?
      _arg_routeDepth1 = if (savedStateHandle.contains("routeDepth1")) {
        // If routeDepth1 is stored as null, this throws, as fromBundle does.
        savedStateHandle.get<String?>("routeDepth1")?: throw IllegalArgumentException("Argument \"routeDepth1\" is marked as non-null but was passed a null value")
      } else {
        "web"
      }
      val _arg_routeDepth2: String?
      _arg_routeDepth2 = if (savedStateHandle.contains("routeDepth2")) savedStateHandle.get<String?>("routeDepth2") else ""
      return FlutterContainerFragmentArgs(routeDepth1 = _arg_routeDepth1!!, routeDepth2 = _arg_routeDepth2)
    }
  }
}
