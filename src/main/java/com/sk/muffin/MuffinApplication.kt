/*
 * Sets up process-wide state once when the application starts. It publishes the application
 * context, opens the "muffin" preferences DataStore into the top-level dataStore property and
 * builds the generated singleton component. It then tracks the resumed activity and initializes
 * GpsManager. appContext and dataStore are assigned first in onCreate, so every later step, and
 * code running after onCreate, can read them.
 */
package com.sk.muffin

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile
import com.sk.muffin.gps.GpsManager
import kotlin.properties.Delegates

/**
 * Reading this before MuffinApplication.onCreate assigns it throws IllegalStateException, since
 * Delegates.notNull holds no value until it is set.
 */
var dataStore: DataStore<Preferences> by Delegates.notNull()
    private set

class MuffinApplication : Application() {

    companion object {
        lateinit var appContext: Context
            private set

        /**
         * The activity resumed last; cleared when that activity is destroyed.
         */
        var foregroundActivity: Activity? = null
            private set
    }

    lateinit var component: DaggerMuffinApplication_HiltComponents_SingletonC
        private set

    override fun onCreate() {
        super.onCreate()
        appContext = this
        dataStore = PreferenceDataStoreFactory.create { preferencesDataStoreFile("muffin") }
        component = DaggerMuffinApplication_HiltComponents_SingletonC(this)
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                foregroundActivity = activity
            }

            override fun onActivityDestroyed(activity: Activity) {
                // Compares before clearing, so destroying an older activity after a newer one has
                // resumed keeps the newer reference.
                if (foregroundActivity == activity) foregroundActivity = null
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
        })
        GpsManager.initialize(this)
    }
}
