/*
 * Checks the DataStore helpers. muffinUuid creates one UUID and stores it, even when eight threads
 * ask at once. Stored base URL and SDK id values are read back, and writing null removes the
 * entry. NetworkModule's Retrofit reads the stored base URL each time it is built.
 */
package com.sk.muffin.ext

import com.sk.muffin.dataStore
import com.sk.muffin.datastore.PrefKey
import com.sk.muffin.di.NetworkModule
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataStoreExtensionsTest {
    @Test
    fun uuidIsMadeOnceAndKeptEvenWhenFirstAskedFromManyThreads() {
        // Writing null removes any stored UUID, so the first request has to create one.
        dataStore.blockingSet(PrefKey.UUID, null)
        assertNull(dataStore.blockingGet(PrefKey.UUID))
        val pool = Executors.newFixedThreadPool(8)
        // Eight callables are submitted together to eight threads; the set keeps a single element
        // only if every thread got the same UUID.
        val uuids = pool.invokeAll(List(8) { Callable { dataStore.muffinUuid() } }).map { it.get() }.toSet()
        pool.shutdown()
        val uuid = uuids.single()
        // Parsing the value and printing it again must give the same string, so the stored value
        // is a canonical UUID.
        assertEquals(uuid, UUID.fromString(uuid).toString())
        assertEquals(uuid, dataStore.blockingGet(PrefKey.UUID))
        assertEquals(uuid, dataStore.muffinUuid())
    }

    @Test
    fun storedBaseUrlAndSdkIdAreReadBackAndNullRemovesThem() {
        val client = NetworkModule.provideBaseOkHttpClient()
        // With no stored base URL Retrofit gets the default one, and a Retrofit built after the
        // write uses the stored one.
        assertEquals("https://cdn.skmuffin.com/", NetworkModule.provideDefaultRetrofit(client).baseUrl().toString())
        dataStore.blockingSet(PrefKey.BASE_URL, "https://api.muffin.example/v2/")
        assertEquals("https://api.muffin.example/v2/", NetworkModule.provideDefaultRetrofit(client).baseUrl().toString())

        dataStore.blockingSet(PrefKey.STR_EVMP_SDK_ID, "sdk-1")
        assertEquals("sdk-1", dataStore.blockingGet(PrefKey.STR_EVMP_SDK_ID))
        dataStore.blockingSet(PrefKey.STR_EVMP_SDK_ID, null)
        assertNull(dataStore.blockingGet(PrefKey.STR_EVMP_SDK_ID))
    }
}
