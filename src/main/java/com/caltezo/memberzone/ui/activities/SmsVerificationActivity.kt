/*
 * Collects the SMS code for the phone number passed in the launching intent and sends it, with app
 * and device info, to the API; on success it stores the returned user and closes. initUI creates
 * the CompositeDisposable that verifySmsCode adds its request to, and onDestroy clears it. The
 * verify button animates while the request runs, and handleResponse or handleError ends that
 * animation on the main thread.
 */
package com.caltezo.memberzone.ui.activities

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.widget.Toast

import com.caltezo.memberzone.MemberZoneApplication
import com.caltezo.memberzone.R
import com.caltezo.memberzone.data.source.network.response.SignInOutResponse
import com.caltezo.memberzone.ui.base.BaseActivity
import com.caltezo.memberzone.utility.Utilities

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_sms_verification.*

class SmsVerificationActivity : BaseActivity() {
    private lateinit var bundle: Bundle
    private lateinit var phoneNumber: String
    // Holds the running verification request; while it is null, the safe call in verifySmsCode
    // skips add and its argument, so no request is subscribed.
    private var disposable: CompositeDisposable? = null

    override fun getLayout() = R.layout.activity_sms_verification

    override fun initUI() {
        setSupportActionBar(toolbarSmsVerify)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        toolbarSmsVerify.setNavigationOnClickListener { onBackPressed() }

        disposable = CompositeDisposable()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both the extras and the "phone_number" string are required; if either is missing, this
        // throws before the screen can be used.
        bundle = intent.extras!!
        phoneNumber = bundle.getString("phone_number")!!
        tvReceiver.text = phoneNumber
        btnVerifySms.setOnClickListener {

            // A non-empty field sends the trimmed code; an empty field instead puts the error on
            // the input layout and focuses it.
            if (verifySmsCode()) {
                inputSmsVerification.clearFocus()
                inputSmsVerification.error = null
                verifySmsCode(this.phoneNumber, edtSmsVerification.text.toString().trim(), MemberZoneApplication.app, Utilities.getDeviceInfo())
            } else {
                inputSmsVerification.requestFocus()
                inputSmsVerification.error = resources.getString(R.string.error_fill_verify_code)

            }
        }
    }


    // True when a verification code has been entered.
    private fun verifySmsCode(): Boolean = !(TextUtils
            .isEmpty(edtSmsVerification.text.toString()))


    private fun verifySmsCode(phone: String, code: String, app: String, device: String) {
        btnVerifySms.startAnimation()
        // Subscribing on the io scheduler and observing on the main thread lets handleResponse and
        // handleError update views directly.
        disposable?.add(apiService
                .SmsVerify(phone, code, app, device)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { response -> handleResponse(response) },
                        { error -> handleError(error) }
                )
        )
    }

    private fun handleResponse(response: SignInOutResponse) {
        if (response.success) {
            val fill = resources.getColor(R.color.m_green)
            val icon = resources.getDrawable(R.drawable.ic_done_white_24dp)
            btnVerifySms.doneLoadingAnimation(fill, Utilities.drawableToBitmap(icon))
            Toast.makeText(this, "ورود با موفقیت انجام شد", Toast.LENGTH_SHORT).show()
            // The saved user and the static isLoggedIn flag are set before finish, so they are
            // already in place once this screen closes.
            preferencesTools.saveUser(response.user)
            SmsSigninActivity.isLoggedIn = true
            finish()

        } else {
            btnVerifySms.revertAnimation()
            Toast.makeText(this, response.message, Toast.LENGTH_SHORT).show()
        }
    }

    private fun handleError(error: Throwable) {
        val fill = resources.getColor(R.color.colorError)
        val icon = resources.getDrawable(R.drawable.ic_close_wihte_24dp)
        // The error colour and close icon are shown first, then revertAnimation returns the button
        // to its pre-loading state for another attempt.
        btnVerifySms.doneLoadingAnimation(fill, Utilities.drawableToBitmap(icon))
        btnVerifySms.revertAnimation()
        Toast.makeText(this, "خطایی رخ داد", Toast.LENGTH_SHORT).show()
        // Falls back to toString because localizedMessage can be null.
        Log.e("handle err",error.localizedMessage ?: error.toString())
    }


    override fun onDestroy() {
        super.onDestroy()
        // Clearing disposes the pending request so that no handler touches the views of a
        // destroyed activity.
        disposable?.clear()
        btnVerifySms.dispose()
    }
}
