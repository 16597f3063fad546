/*
 * Sets process-wide state when the app starts. onCreate reads the host and app strings from
 * resources into companion fields. It then calls ResourceApplication.build and sets the thread
 * policy and vector support. Last, it starts Crashlytics and Firebase Analytics.
 */
package com.caltezo.memberzone

import android.content.Context
import android.os.StrictMode

import androidx.appcompat.app.AppCompatDelegate
import androidx.multidex.MultiDexApplication

import com.crashlytics.android.Crashlytics
import com.google.firebase.analytics.FirebaseAnalytics

import io.fabric.sdk.android.Fabric

class MemberZoneApplication : MultiDexApplication() {
    lateinit var mFirebaseAnalytics: FirebaseAnalytics

    override fun onCreate() {
        super.onCreate()

        // Companion fields live for the whole process, so code that reads BASE_URL or app before
        // this runs sees the initial defaults.
        BASE_URL = applicationContext.resources.getString(R.string.build_host)
        app = applicationContext.resources.getString(R.string.app)

        ResourceApplication.build(this)
        val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
        // permitAll turns off every thread-policy check, so disk and network work on the main
        // thread is not flagged.
        StrictMode.setThreadPolicy(policy)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        Fabric.with(this, Crashlytics())
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
    }

    companion object {

        var context: Context? = null
        var BASE_URL = ""
        var app = ""
    }
}
