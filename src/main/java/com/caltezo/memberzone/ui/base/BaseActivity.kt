/*
 * Gives each screen a PreferencesTools made in onCreate and the shared ApiService, read from
 * ResourceApplication on every access, so ResourceApplication.build must have run before any
 * screen touches apiService.
 */
package com.caltezo.memberzone.ui.base

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.caltezo.memberzone.ResourceApplication
import com.caltezo.memberzone.data.source.network.ApiService
import com.caltezo.memberzone.utility.PreferencesTools

/**
 * Sets the content view from getLayout(), then calls initUI(), so initUI can already use views.
 */
abstract class BaseActivity : AppCompatActivity() {

    lateinit var preferencesTools: PreferencesTools
    val apiService: ApiService
        get() = ResourceApplication.apiService

    abstract fun getLayout(): Int

    abstract fun initUI()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created before initUI runs, so subclasses may read preferences there.
        preferencesTools = PreferencesTools(this)
        setContentView(getLayout())
        initUI()
    }
}
