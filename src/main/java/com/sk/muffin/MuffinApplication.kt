package com.sk.muffin

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import kotlin.properties.Delegates

/**
 * Reading this before it is assigned throws IllegalStateException. Only this file can assign it.
 */
var dataStore: DataStore<Preferences> by Delegates.notNull()
    private set
