/*
 * Gives each fragment a PreferencesTools and a DatabaseHandler made in onAttach, the shared
 * ApiService, and the host activity as FragmentNavigation when the host implements it, for pushing
 * and popping fragments. onAttach runs before onCreate and onCreateView, so these fields are ready
 * by the time a subclass builds its view.
 */
package com.caltezo.memberzone.ui.base

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.caltezo.memberzone.ResourceApplication
import com.caltezo.memberzone.data.db.DatabaseHandler
import com.caltezo.memberzone.data.source.network.ApiService
import com.caltezo.memberzone.utility.PreferencesTools

import io.reactivex.disposables.CompositeDisposable

/**
 * Inflates getLayout(). mFragmentNavigation is the host activity, and mInt comes from the
 * "someInt" argument.
 */
abstract class BaseFragment : Fragment() {

    lateinit var mFragmentNavigation: FragmentNavigation
    var mInt = 0
    /**
     * Null until a subclass assigns it; this class neither creates nor disposes it.
     */
    var disposable: CompositeDisposable? = null
    lateinit var preferencesTools: PreferencesTools
    lateinit var databaseHandler: DatabaseHandler
    val apiService: ApiService
        get() = ResourceApplication.apiService

    abstract fun getLayout(): Int

    override fun onAttach(context: Context) {
        super.onAttach(context)
        preferencesTools = PreferencesTools(context)
        databaseHandler = DatabaseHandler(context)
        // When the host does not implement FragmentNavigation, the field stays uninitialised and
        // reading it throws UninitializedPropertyAccessException.
        if (context is FragmentNavigation) mFragmentNavigation = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments, or a bundle without the key, both give 0.
        mInt = arguments?.getInt("someInt") ?: 0
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getLayout(), container, false)

    interface FragmentNavigation {
        fun pushFragment(fragment: Fragment)
        fun popFragment()
    }
}
