/*
 * Holds shared string constants: a default engine cache name and the initial route.
 */
package com.sk.muffin.flutter

object Flutters {

  // Default engine
  const val DEFAULT_ENGINE_CACHE_NAME = "defaultEngine"

  const val INITIAL_ROUTE = "/"
}
