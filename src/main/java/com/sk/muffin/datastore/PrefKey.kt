/*
 * Holds string keys for the app's preferences DataStore; NetworkModule reads BASE_URL through
 * them.
 */
package com.sk.muffin.datastore

import androidx.datastore.preferences.core.stringPreferencesKey

object PrefKey {
    val UUID = stringPreferencesKey("uuid")

    val BASE_URL = stringPreferencesKey("base_url")

    val STR_EVMP_SDK_ID = stringPreferencesKey("evmp_sdk_id")
}
