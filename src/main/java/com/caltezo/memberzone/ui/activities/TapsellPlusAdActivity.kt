/*
 * Inflates its layout through getLayout and registers a click listener on btnShowTapsellAdd after
 * the base onCreate runs; initUI adds no setup of its own.
 */
package com.caltezo.memberzone.ui.activities

import android.os.Bundle

import com.caltezo.memberzone.R
import com.caltezo.memberzone.ui.base.BaseActivity

import kotlinx.android.synthetic.main.activity_tapsellplus_ad.*

class TapsellPlusAdActivity : BaseActivity() {
    override fun getLayout() = R.layout.activity_tapsellplus_ad

    override fun initUI() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        btnShowTapsellAdd.setOnClickListener {

        }

    }
}
