/*
 * Start screen that shows the launcher icon in ivLoginLogo through Glide and opens SigninActivity
 * when btnEnterApp is tapped.
 */
package com.caltezo.memberzone.ui.activities

import android.content.Intent
import android.os.Bundle

import com.caltezo.memberzone.R
import com.caltezo.memberzone.ui.base.BaseActivity
import com.bumptech.glide.Glide

import kotlinx.android.synthetic.main.activity_start.*

class StartActivity : BaseActivity() {
    override fun getLayout() = R.layout.activity_start

    override fun initUI() {
        Glide.with(this).load(R.drawable.ic_launcher).into(ivLoginLogo)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        btnEnterApp.setOnClickListener {

            // This screen is not finished, so pressing back from sign-in returns here.
            startActivity(Intent(this, SigninActivity::class.java))
        }
    }
}
