/*
 * Hosts the app's main screen: a bottom bar with three tabs, each holding its own fragment back
 * stack managed by a FragNavController, plus a toolbar showing the user's coin balance. On
 * creation it builds the controller and asks the server for app settings and a promotional dialog;
 * on every resume it refreshes the coin balance and checks for maintenance or update notices. All
 * network calls run on the IO scheduler, deliver on the main thread and are tracked in one
 * CompositeDisposable that is cleared in onDestroy. Companion-object flags and the controller are
 * static, so other screens can read and change them.
 */
package com.caltezo.memberzone.ui.main

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.caltezo.memberzone.R
import com.caltezo.memberzone.data.db.DatabaseHandler
import com.caltezo.memberzone.data.source.network.response.UserCoinsResponse
import com.caltezo.memberzone.ui.base.BaseActivity
import com.caltezo.memberzone.ui.base.BaseFragment
import com.caltezo.memberzone.ui.fragments.AccountFragment
import com.caltezo.memberzone.ui.fragments.ProductsFragment
import com.ncapdevi.fragnav.FragNavController
import com.roughike.bottombar.BottomBar
import com.yarolegovich.lovelydialog.LovelyCustomDialog
import com.yarolegovich.lovelydialog.LovelyStandardDialog

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import com.google.android.material.button.MaterialButton

/**
 * Serves as the fragments' navigation host and receives the controller's transaction and
 * root-fragment callbacks, so stack changes made anywhere pass back through this class.
 */
class MainActivity : BaseActivity(),
        BaseFragment.FragmentNavigation,
        FragNavController.TransactionListener,
        FragNavController.RootFragmentListener{

    /**
     * Each index is a controller tab constant; onCreate's setDefaultTabPosition also uses
     * INDEX_HOME as a bottom-bar position, so bar positions and controller indices are expected to
     * match.
     */
    private var INDEX_HOME = FragNavController.TAB1
    private val INDEX_DIAMONDSHOP = FragNavController.TAB2
    private val INDEX_ACCOUNT = FragNavController.TAB3

    /**
     * Created in initUI; every request is started through disposable?.add, so while this is null
     * the argument is never evaluated and no request is sent.
     */
    private var disposable: CompositeDisposable? = null
    lateinit var bottomBar: BottomBar
    lateinit var databaseHandler: DatabaseHandler

    /**
     * Static state shared process-wide: it outlives this activity and survives a new instance of
     * it.
     */
    companion object {
        /**
         * Last balance reported by a successful coin request; keeps its old value when a request
         * fails.
         */
        var userCoins = 0
        /**
         * Cleared together in onNewIntent after a successful deep-link return so code that reads
         * them sees them reset.
         */
        var LOAD_HOME = false
        var LOAD_COINSHOP = false
        var LOAD_ACCOUNT = false
        var LOAD_CONFIRM_CHANNEL = false
        /**
         * Set from the settings response in getAppSetting; false until that response arrives.
         */
        var SEEN_ENABLE = false
        var MEMBER_ENABLE = false
        var LOAD_SEEN_SELECT_POST = false
        /**
         * Static so fragments can reach the navigator; onCreate replaces it each time the activity
         * is created.
         */
        var mNavController: FragNavController? = null
    }

    override fun getLayout(): Int = R.layout.activity_main

    private fun getAppBot() {
        // The dialog appears only when the server sets botAd; errors are only logged.
        this.disposable?.add(apiService.getAppBot()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { response ->
                            if (response.botAd){
                                showBotAdDialog(response.title,response.message,response.buttonText,response.botLink)
                            }
                        },
                        { error ->
                            Log.e("getAppBot Error",error.localizedMessage ?: error.toString())
                        }))
    }

    private fun getAppSetting(){
        this.disposable?.add(apiService.getAppSettings()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { response ->
                            preferencesTools.saveSetting("seen_fee", response.seenFee)
                            preferencesTools.saveSetting("member_fee", response.memberFee)

                            MEMBER_ENABLE = response.memberEnable
                            SEEN_ENABLE = response.seenEnable

                            // When cc is true the coin area of the toolbar is hidden; nothing here
                            // shows it again, so it stays hidden for this activity instance.
                            if (response.cc){
                                val lytToolbarCoins = findViewById<LinearLayout>(R.id.lytToolbarCoins)
                                lytToolbarCoins.visibility = View.GONE
                            }
                        },
                        { error ->
                            Log.e("getAppSetting",error.localizedMessage ?: error.toString())
                        }))
    }

    override fun initUI() {
        disposable = CompositeDisposable()
        // Runs the current intent through the same deep-link handling used for later intents, so a
        // launch from a link is treated like a re-delivery.
        onNewIntent(intent)

        val infobtn = findViewById<ImageView>(R.id.ivAppInformation)
        infobtn.setOnClickListener {
            LovelyCustomDialog(this)
                    .setView(R.layout.layout_support)
                    .setTopColorRes(R.color.colorPrimary)
                    .setTitle(getString(R.string.learn_support))
                    .setIcon(R.drawable.ic_support_24dp)
                    .setListener(R.id.btnCallSupport) {
                        // Any exception, not only a missing handler, falls back to the toast.
                        try {
                            val telegram = Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=help_desk_demo"))
                            startActivity(telegram)
                        } catch (e: Exception){
                            Toast.makeText(
                                    this,
                                    "Telegram is not installed on your phone.",
                                    Toast.LENGTH_SHORT
                            ).show()
                        }
                    }.show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSupportActionBar(findViewById<Toolbar>(R.id.mainToolbar))

        databaseHandler = DatabaseHandler(this)

        // These two calls need initUI to have created the disposable first; otherwise the safe
        // call skips them.
        getAppSetting()
        getAppBot()

        bottomBar = findViewById(R.id.bottomBar)
        // Passing savedInstanceState lets the controller restore its per-tab stacks; the 3 tells
        // it there are three root tabs, each built lazily by getRootFragment.
        mNavController = FragNavController.newBuilder(savedInstanceState,supportFragmentManager,R.id.container)
                .transactionListener(this)
                .rootFragmentListener(this,3)
                .build()

        // Maps menu ids to tab indices; an unknown id returns from the lambda without switching
        // tabs.
        bottomBar.setOnTabSelectListener {
            val index = when(it){
                R.id.tab_home -> INDEX_HOME
                R.id.tab_diamondshop -> INDEX_DIAMONDSHOP
                R.id.tab_account -> INDEX_ACCOUNT
                else -> return@setOnTabSelectListener
            }
            mNavController!!.switchTab(index)
        }

        // Tapping the active tab again pops that tab back to its root fragment.
        bottomBar.setOnTabReselectListener {
            mNavController!!.clearStack()
        }

        bottomBar.setDefaultTabPosition(INDEX_HOME)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the controller's stacks so the builder in onCreate can restore them.
        mNavController?.onSaveInstanceState(outState)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the screen, so the balance reflects purchases made elsewhere.
        getUserCoins(preferencesTools.user.token)
        // Also runs on every resume, so a notice can reappear each time the user returns.
        checkAppUpdate()
    }

    private fun handleError(error: Throwable) {
        Log.e("handle err", error.localizedMessage ?: error.toString())
    }

    /**
     * On failure the server message is toasted and both the toolbar and userCoins keep their
     * previous values.
     */
    private fun handleResponse(response : UserCoinsResponse){
        if (response.success){
            updateToolbarCoins(response.coins)
            userCoins = response.coins
        } else {
            Toast.makeText(this,response.message,Toast.LENGTH_SHORT).show()
        }
    }

    fun checkAppUpdate() {

        this.disposable?.add(apiService.CheckAppUpdate()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { res ->
                            val maintenance = res.maintenanceMode
                            val forceUpdate = res.forceUpdate
                            val optionalUpdate = res.optionalUpdate

                            // Maintenance takes priority over a forced update, and a forced update
                            // over an optional one; for example maintenance=false,
                            // forceUpdate=true, optionalUpdate=true shows the forced dialog, which
                            // has no dismiss button.
                            if (maintenance || forceUpdate || optionalUpdate) {
                                val maintenanceDialog = if (maintenance) {
                                    // Not cancelable and with no buttons, so it blocks the screen
                                    // while shown.
                                    LovelyStandardDialog(this)
                                            .setTopColorRes(R.color.colorPrimaryDark)
                                            .setIcon(R.drawable.ic_maintenane_mode_24dp)
                                            .setTitle("Under Construction")
                                            .setCancelable(false)
                                            .setMessage(res.maintenanceMessage)
                                } else {
                                    if (forceUpdate) {
                                        LovelyStandardDialog(this)
                                                .setTopColorRes(R.color.colorPrimaryDark)
                                                .setIcon(R.drawable.ic_update_mode_24dp)
                                                .setTitle("Update")
                                                .setCancelable(false)
                                                .setMessage(res.updateMessage)
                                                .setPositiveButton(
                                                        getString(R.string.google_play_link),
                                                        {
                                                            // Tries the store app's market scheme first; if no
                                                            // activity handles it, the catch opens the same
                                                            // listing over http.
                                                            val uri = Uri.parse("market://details?id="+packageName)
                                                            val intent = Intent(Intent.ACTION_VIEW, uri)
                                                            // NO_HISTORY keeps the store screen out of the back
                                                            // history; MULTIPLE_TASK with NEW_DOCUMENT opens it
                                                            // as a separate task.
                                                            intent.addFlags(
                                                                    Intent.FLAG_ACTIVITY_NO_HISTORY or
                                                                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                                                                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
                                                            try {
                                                                startActivity(intent)
                                                            } catch (e: ActivityNotFoundException) {
                                                                startActivity( Intent(
                                                                        Intent.ACTION_VIEW,
                                                                        Uri.parse("http://play.google.com/store/apps/details?id="+packageName)))
                                                            }
                                                        })
                                                .setNegativeButton(
                                                        getString(R.string.direct_link),
                                                        {
                                                            // Opens whatever link the server returned, for
                                                            // downloading outside the store.
                                                            val directLink = Intent(Intent.ACTION_VIEW, Uri.parse(res.directLink))
                                                            startActivity(directLink)
                                                        })
                                    } else if (optionalUpdate) {
                                        // Same buttons as the forced dialog plus a neutral button
                                        // with a null listener, which only closes the dialog.
                                        LovelyStandardDialog(this)
                                                .setTopColorRes(R.color.colorPrimaryDark)
                                                .setIcon(R.drawable.ic_update_mode_24dp)
                                                .setTitle("Update")
                                                .setCancelable(false)
                                                .setMessage(res.updateMessage)
                                                .setPositiveButton(
                                                        getString(R.string.google_play_link),
                                                        {
                                                            val uri = Uri.parse("market://details?id="+packageName)
                                                            val intent = Intent(Intent.ACTION_VIEW, uri)
                                                            intent.addFlags(
                                                                    Intent.FLAG_ACTIVITY_NO_HISTORY or
                                                                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                                                                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
                                                            try {
                                                                startActivity(intent)
                                                            } catch (e: ActivityNotFoundException) {
                                                                startActivity( Intent(
                                                                        Intent.ACTION_VIEW,
                                                                        Uri.parse("http://play.google.com/store/apps/details?id="+packageName)))
                                                            }
                                                        })
                                                .setNegativeButton(
                                                        getString(R.string.direct_link),
                                                        {
                                                            val directLink = Intent(Intent.ACTION_VIEW, Uri.parse(res.directLink))
                                                            startActivity(directLink)
                                                        })
                                                .setNeutralButton("Nope",
                                                        null)
                                    } else {
                                        return@subscribe
                                    }
                                }
                                // Shows whichever dialog was chosen; the maintenance/update checks
                                // above decide if this line is reached.
                                maintenanceDialog.show()
                            }
                        },
                        { error ->
                            Log.e("checkAppUpdate","error :  " + error.localizedMessage)
                        }))
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        val action = intent!!.action
        val data = intent.dataString
        // Only view intents that carry a data URI are handled; anything else passes through
        // untouched.
        if (Intent.ACTION_VIEW == action && data != null) {
            Log.i("onNewIntent: ",data)
            Log.i("onNewIntent: ",""+ intent.data!!.getQueryParameter("success"))
            // getBooleanQueryParameter returns false when the parameter is missing, "false" or
            // "0", and true for any other value, so "?success=1" triggers the reset while no
            // parameter does not.
            if(intent.data!!.getBooleanQueryParameter("success",false)) {
                LOAD_HOME = false
                LOAD_CONFIRM_CHANNEL = false
                LOAD_COINSHOP = false
                LOAD_ACCOUNT = false
                // Returns the current tab to its root; skipped if the controller has not been
                // built yet.
                mNavController?.clearStack()
            }
        }
    }

    /**
     * Results go to handleResponse on success and handleError on failure, both on the main thread.
     */
    fun getUserCoins(userToken:String) {
        this.disposable?.add(apiService.getUserCoins(userToken)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        this::handleResponse,
                        this::handleError
                ))
    }

    /**
     * Only the title is written.
     */
    private fun updateToolbarTitle(title: String?,subTitle:String?){
        val tvToolbarTitle = findViewById<TextView>(R.id.toolbarTitle)
        tvToolbarTitle.text = title
    }

    private fun updateToolbarCoins(coin:Int){
        val tvToolbarCoins = findViewById<TextView>(R.id.tvToolbarCoins)
        tvToolbarCoins.text = coin.toString()
    }

    /**
     * The button label comes from the server and is applied in configureView; the same button
     * opens botLink.
     */
    private fun showBotAdDialog(title: String, message: String, buttonText: String, botLink: String) {
      val alertDialog = LovelyCustomDialog(this)
                .setView(R.layout.dialog_bot_ad)
                .setTopColorRes(R.color.colorPrimaryDark)
                .setTitle(title)
                .setMessage(message)
                .configureView {
                    val joinBotBtn = it.findViewById<MaterialButton>(R.id.btnJoinBot)
                    joinBotBtn.text = buttonText
                }
                .setIcon(R.drawable.ic_telegram_white_24dp)
                .setListener(R.id.btnJoinBot) {
                    try {
                        val telegram = Intent(Intent.ACTION_VIEW, Uri.parse(botLink))
                        startActivity(telegram)
                    } catch (e: ActivityNotFoundException){
                        Toast.makeText(this, "Telegram is not installed on your phone.", Toast.LENGTH_SHORT).show()
                    }
                }

        alertDialog.show()
    }

    /**
     * Shows the up arrow whenever the new tab has fragments above its root.
     */
    override fun onTabTransaction(fragment: Fragment?, index: Int) {
        // If we have a backstack, show the back button

        if (supportActionBar != null && mNavController != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(!mNavController!!.isRootFragment)
        }
    }

    /**
     * Same rule as onTabTransaction, applied after pushes and pops within a tab.
     */
    override fun onFragmentTransaction(fragment: Fragment?, transactionType: FragNavController.TransactionType?) {

        // If we have a backstack, show the back button
        if (supportActionBar != null && mNavController != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(!mNavController!!.isRootFragment)
        }
    }

    /**
     * Called by the controller for indices 0 to 2 as set in onCreate; any other index throws.
     */
    override fun getRootFragment(index: Int): Fragment {
        when(index){
            INDEX_HOME -> return HomeFragment.newInstance(0)
            INDEX_DIAMONDSHOP -> return ProductsFragment.newInstance(0)
            INDEX_ACCOUNT -> return AccountFragment.newInstance(0)
        }
        throw IllegalStateException("Need to send an index that we know")
    }

    /**
     * Back pops inside the current tab first; only at a tab's root does the default behavior run.
     */
    override fun onBackPressed() {
        if (!mNavController!!.isRootFragment) {
            mNavController!!.popFragment()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes all pending requests so their callbacks cannot touch views after destruction.
        disposable?.clear()
    }

    /**
     * Lets fragments push onto the current tab's stack; silently ignored while the controller is
     * null.
     */
    override fun pushFragment(fragment: Fragment) {
        if (mNavController != null){
            mNavController!!.pushFragment(fragment)
        }
    }

    /**
     * Pops the current tab's top fragment on behalf of a fragment.
     */
    override fun popFragment() {
        mNavController!!.popFragment()
    }

}
