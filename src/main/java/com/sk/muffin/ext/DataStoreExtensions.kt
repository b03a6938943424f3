/*
 * Reads and writes Preferences values by blocking the calling thread on DataStore's suspend APIs,
 * and combines the two to keep one random UUID string that is generated and saved on first use.
 */
package com.sk.muffin.ext

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import com.sk.muffin.datastore.PrefKey
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map

fun <T> DataStore<Preferences>.blockingGet(key: Preferences.Key<T>): T? {
    return runBlocking { this@blockingGet.data.map { it[key] }.firstOrNull() }
}

fun <T> DataStore<Preferences>.blockingSet(key: Preferences.Key<T>, value: T?) = runBlocking {
    this@blockingSet.edit {
        // A null value deletes the key instead of storing anything.
        if (value == null) {
            it.remove(key)
        } else {
            it[key] = value
        }
    }
}

fun DataStore<Preferences>.muffinUuid(): String {
    // One lock covers both the read and the write, so concurrent callers can't each save a
    // different UUID.
    synchronized(DataStore::class.java) {
        var uuid = blockingGet(PrefKey.UUID)
        if (uuid.isNullOrEmpty()) {
            uuid = UUID.randomUUID().toString()
            blockingSet(PrefKey.UUID, uuid)
        }

        return uuid
    }
}
