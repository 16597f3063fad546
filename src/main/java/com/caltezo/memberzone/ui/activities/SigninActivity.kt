/*
 * Sign-in screen that checks the username and password are not empty, then sends them with device
 * info to the API on an IO thread and handles the reply on the main thread. A successful reply
 * stores the user in preferences and replaces this screen with MainActivity. A failed reply or
 * error reverts the button animation and shows a toast. The request subscription lives in a
 * CompositeDisposable created in initUI and cleared in onDestroy.
 */
package com.caltezo.memberzone.ui.activities

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.widget.Toast

import com.caltezo.memberzone.R
import com.caltezo.memberzone.data.model.AuthInfo
import com.caltezo.memberzone.data.source.network.response.SignInOutResponse
import com.caltezo.memberzone.ui.base.BaseActivity
import com.caltezo.memberzone.ui.main.MainActivity
import com.caltezo.memberzone.utility.Utilities

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_signin.*

class SigninActivity : BaseActivity() {
  // Created in initUI and cleared in onDestroy; calls use ?. so they are skipped while it is null.
  var disposable: CompositeDisposable? = null

  companion object {
    // When set, onResume forwards straight to MainActivity
    var isSignedUp = false
  }

  override fun getLayout(): Int = R.layout.activity_signin

  override fun initUI() {
    disposable = CompositeDisposable()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // A user who is already signed in skips this screen entirely.
    if (preferencesTools.isUserSignedIn()) {
      startActivity(Intent(this, MainActivity::class.java))
      finish()
    }

    btnSignin.setOnClickListener {
      if (!validateUsername() || !validatePassword()) {
        // Only the first empty field gets focus and an error, so with both fields empty just the
        // username is flagged.
        if (TextUtils.isEmpty(edtUsername.text.toString())) {
          edtUsername.requestFocus()
          edtUsername.error = resources.getString(R.string.error_fill_username)
        } else if (TextUtils.isEmpty(edtPassword.text.toString())) {
          edtPassword.requestFocus()
          edtPassword.error = resources.getString(R.string.error_fill_password)
        }
      } else {
        edtUsername.clearFocus()
        edtPassword.clearFocus()
        edtUsername.error = null
        edtPassword.error = null

        val authInfo = AuthInfo()
        authInfo.username = edtUsername.text?.trim().toString()
        authInfo.password = edtPassword.text?.trim().toString()
        authInfo.imei = "imei"
        authInfo.device = Utilities.getDeviceInfo()
        signIn(authInfo)
      }
    }

    btnOpenRegisterActivity.setOnClickListener {
      startActivity(Intent(this, SignupActivity::class.java))
    }
  }

  private fun validateUsername(): Boolean = !TextUtils.isEmpty(edtUsername.text.toString())

  private fun validatePassword(): Boolean = !TextUtils.isEmpty(edtPassword.text.toString())

  private fun signIn(authInfo: AuthInfo) {
    btnSignin.startAnimation()
    // subscribeOn runs the request on the IO pool whatever its position in the chain, and
    // observeOn delivers handleResponse or handleError on the main thread so they can touch views.
    disposable?.add(apiService.Signin(authInfo).observeOn(AndroidSchedulers.mainThread())
        .subscribeOn(Schedulers.io())
        .subscribe(this::handleResponse, this::handleError))
  }

  private fun handleError(error: Throwable) {
    // Shows the error colour and close icon, then reverts so the button can be pressed again.
    btnSignin.doneLoadingAnimation(resources.getColor(R.color.colorError), Utilities.drawableToBitmap(resources.getDrawable(R.drawable.ic_close_wihte_24dp)))
    Toast.makeText(this, "خطایی رخ داد", Toast.LENGTH_SHORT).show()
    error.localizedMessage?.let { Log.e("handle err", it) }
    btnSignin.revertAnimation()
  }

  private fun handleResponse(response: SignInOutResponse) {
    // When success is false the user stays here and sees the server's message.
    response.success.let {
      if (it) {
        btnSignin.doneLoadingAnimation(resources.getColor(R.color.m_green), Utilities.drawableToBitmap(resources.getDrawable(R.drawable.ic_done_white_24dp)))
        Toast.makeText(this, "Welcome", Toast.LENGTH_SHORT).show()
        preferencesTools.saveUser(response.user)
        startActivity(Intent(this, MainActivity::class.java))
        finish()
      } else {
        btnSignin.revertAnimation()
        Toast.makeText(this, response.message, Toast.LENGTH_SHORT).show()
      }
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    // Clearing disposes any pending request, so its callbacks never reach this destroyed
    // activity's views.
    disposable?.clear()
    btnSignin.dispose()
  }

  override fun onResume() {
    super.onResume()
    if (isSignedUp) {
      startActivity(Intent(this, MainActivity::class.java))
      finish()
    }
  }
}
