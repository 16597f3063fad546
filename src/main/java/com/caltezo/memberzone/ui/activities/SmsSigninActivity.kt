/*
 * Collects a phone number, sends it to the sign-in endpoint and, on success, opens
 * SmsVerificationActivity with that number. initUI creates the CompositeDisposable and jumps to
 * MainActivity when the preferences report a signed-in user, and onResume does the same when the
 * companion flag isLoggedIn is set. The click handler validates the input, strips one leading zero
 * and builds the SmsSignIn request for smsLogin, whose result reaches handleResponse or
 * handleError on the main thread. onDestroy clears pending subscriptions and disposes the button.
 */
package com.caltezo.memberzone.ui.activities

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import android.widget.Toast

import com.caltezo.memberzone.MemberZoneApplication
import com.caltezo.memberzone.R
import com.caltezo.memberzone.data.model.SmsSignIn
import com.caltezo.memberzone.data.source.network.response.BaseResponse
import com.caltezo.memberzone.ui.base.BaseActivity
import com.caltezo.memberzone.ui.main.MainActivity
import com.caltezo.memberzone.utility.Utilities

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_sms_signin.*

class SmsSigninActivity : BaseActivity() {

    var disposable: CompositeDisposable? = null
    // Assigned in the click handler just before smsLogin runs, so handleResponse can read it
    // without touching an uninitialized lateinit.
    private lateinit var phoneNumber: String

    override fun getLayout() = R.layout.activity_sms_signin

    override fun initUI() {
        disposable = CompositeDisposable()
        if (preferencesTools.isUserSignedIn()) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        btnSmsSignIn.setOnClickListener {
            if (validatePhoneNumber()) {
                edtPhoneNumber.clearFocus()
                inputPhoneNumber.error = null
                val signIn = SmsSignIn()
                var phone = edtPhoneNumber.text.toString().trim()
                // Send the number without its leading zero
                if (edtPhoneNumber.text.toString().trim().startsWith("0")){
                    // For example, 09121234567 becomes 9121234567. Only one character is removed,
                    // so 009121234567 still keeps one zero.
                    phone = phone.substring(1)
                }
                phoneNumber = phone
                signIn.phone = phone
                signIn.app = MemberZoneApplication.app
                signIn.device = Utilities.getDeviceInfo()
                smsLogin(signIn)
            } else {
                inputPhoneNumber.requestFocus()
                inputPhoneNumber.error = resources.getString(R.string.error_fill_phone)

            }

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable?.clear()
        btnSmsSignIn.dispose()
    }

    override fun onResume() {
        super.onResume()
        if (isLoggedIn) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }

    // Checks the untrimmed field text, which must be non-empty and match Patterns.PHONE in full.
    private fun validatePhoneNumber() =
        (!TextUtils.isEmpty("${edtPhoneNumber.text}") && isValidMobile("${edtPhoneNumber.text}"))

    private fun isValidMobile(phone: String) = Patterns.PHONE.matcher(phone).matches()

    companion object {
        // Shared by every instance of this activity and read in onResume; nothing in this class
        // sets it to true.
        var isLoggedIn = false
    }

    // The subscription goes into disposable so that onDestroy can clear it. If disposable is still
    // null, the safe call skips evaluating its argument, so no request is sent.
    fun smsLogin(smsSignIn: SmsSignIn) {
        btnSmsSignIn.startAnimation()
        disposable?.add(
            apiService.SmsSignIn(smsSignIn)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                    { handleResponse(it) },
                    { handleError(it) }
                )
        )
    }

    // This activity is not finished after navigating, so pressing back returns here. A failed
    // response shows the server's message instead.
    private fun handleResponse(response: BaseResponse) {
        if (response.success) {
            btnSmsSignIn.doneLoadingAnimation(
                resources.getColor(R.color.m_green),
                Utilities.drawableToBitmap(
                    resources.getDrawable(R.drawable.ic_done_white_24dp)
                )
            )
            btnSmsSignIn.revertAnimation()
            val i = Intent(this, SmsVerificationActivity::class.java)
            i.putExtra("phone_number", phoneNumber)
            startActivity(i)
        } else {
            btnSmsSignIn.revertAnimation()
            Toast.makeText(this, response.message, Toast.LENGTH_SHORT).show()
        }

    }

    // Reached on a network or parsing failure: shows the error animation, a fixed toast and a log
    // entry, then restores the button.
    private fun handleError(error: Throwable) {
        btnSmsSignIn.doneLoadingAnimation(
            resources.getColor(R.color.colorError),
            Utilities.drawableToBitmap(
                resources.getDrawable(R.drawable.ic_close_wihte_24dp)
            )
        )
        Toast.makeText(this, "خطایی رخ داد", Toast.LENGTH_SHORT).show()
        Log.e("handle err", error.localizedMessage ?: error.toString())
        btnSmsSignIn.revertAnimation()
    }
}
