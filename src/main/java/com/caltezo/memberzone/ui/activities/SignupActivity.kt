/*
 * Collects a username and password, sends them through apiService as an account request on an IO
 * thread, and reports the outcome on the progress button and with toasts. A click validates both
 * fields, builds an AuthInfo and calls signUp, whose subscription ends in handleResponse or
 * handleError on the main thread. The CompositeDisposable made in initUI holds that request so
 * onDestroy can clear it along with the button.
 */
package com.caltezo.memberzone.ui.activities

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.widget.Toast

import br.com.simplepass.loadingbutton.customViews.CircularProgressButton

import com.caltezo.memberzone.R
import com.caltezo.memberzone.data.model.AuthInfo
import com.caltezo.memberzone.data.source.network.response.SignInOutResponse
import com.caltezo.memberzone.ui.base.BaseActivity
import com.caltezo.memberzone.utility.Utilities

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_signup.*

class SignupActivity : BaseActivity() {

    // Null until initUI runs; because signUp adds with a safe call, a click made while it is null
    // never builds or subscribes the request.
    var disposable :CompositeDisposable? = null
    override fun getLayout(): Int {
        return R.layout.activity_signup
    }

    override fun initUI() {
        disposable = CompositeDisposable()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        btnSignup.setOnClickListener {
            // Both checks only reject empty text, so input of only spaces passes here and is then
            // trimmed to an empty string below.
            if(validateUsername() && validatePassword()){
                edtSignupUsername.clearFocus()
                edtSignupPassword.clearFocus()
                edtSignupUsername.error = null
                edtSignupPassword.error = null
                val authInfo = AuthInfo()
                authInfo.username = edtSignupUsername.text?.trim().toString()
                authInfo.password = edtSignupPassword.text?.trim().toString()
                authInfo.imei= "152561926498"
                authInfo.device= Utilities.getDeviceInfo()
                signUp(authInfo)
            }else{
                // Username is checked first, so when both fields are empty only the username field
                // gets focus and an error.
                if (TextUtils.isEmpty(edtSignupUsername.text.toString())){
                    edtSignupUsername.requestFocus()
                    edtSignupUsername.error = resources.getString(R.string.error_fill_username)
                }else if (TextUtils.isEmpty(edtSignupPassword.text.toString())){
                    edtSignupPassword.requestFocus()
                    edtSignupPassword.error = resources.getString(R.string.error_fill_password)
                }
            }
        }
    }
    private fun signUp(authInfo: AuthInfo) {
        btnSignup.startAnimation()
        // subscribeOn puts the network call on the IO pool wherever it sits in the chain, while
        // observeOn delivers both callbacks on the main thread so they can touch views.
        disposable?.add(apiService
            .Signup(authInfo)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                { response ->
                    handleResponse(response)
                },
                {
                    handleError(it)
                }
            )
        )
    }

    private fun handleError(error: Throwable) {
        // The error state is shown and then reverted right away, so the button returns to a form
        // that can start another attempt.
        btnSignup.doneLoadingAnimation(
            resources.getColor(R.color.colorError),
            Utilities.drawableToBitmap(resources.getDrawable(R.drawable.ic_close_wihte_24dp))
        )
        Toast.makeText(this@SignupActivity,"Oops, Something Wrong",Toast.LENGTH_SHORT).show()
        Log.e("handle err",error.localizedMessage ?: error.toString())
        btnSignup.revertAnimation()
    }

    private fun handleResponse(response: SignInOutResponse) {
        if (response.success){
            btnSignup.doneLoadingAnimation(
                resources.getColor(R.color.m_green),
                Utilities.drawableToBitmap(resources.getDrawable(R.drawable.ic_done_white_24dp))
            )
            Toast.makeText(this@SignupActivity,"Welcome",Toast.LENGTH_SHORT).show()
            // The user is saved and the flag set before finish, so both are in place once this
            // screen closes.
            preferencesTools.saveUser(response.user)
            SigninActivity.isSignedUp = true
            finish()
        }else{
            // A rejected signup shows the server's message and restores the button without saving
            // anything.
            btnSignup.revertAnimation()
            Toast.makeText(this@SignupActivity,response.message,Toast.LENGTH_SHORT).show()
        }
    }
    private fun validateUsername(): Boolean {
        return !TextUtils.isEmpty(edtSignupUsername.text.toString())
    }
    private fun validatePassword(): Boolean {
        return !TextUtils.isEmpty(edtSignupPassword.text.toString())
    }


    override fun onDestroy() {
        super.onDestroy()
        // Disposes the pending request so neither callback runs against the destroyed views.
        disposable?.clear()
        btnSignup.dispose()
    }
}
