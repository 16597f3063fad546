/*
 * Robolectric tests of the signed-in main screen. MainScreenBase resets state, signs a user in and
 * waits for coins and fees from the test backend. It also finds dialogs by the text they show,
 * switches tabs, searches a channel and picks the member order in the bottom sheet. MainFlowTest
 * covers tabs and the back stack, payment deep links, recreation, update and maintenance dialogs,
 * search errors and the recent-channels list. MainActivity keeps flags and its nav controller in
 * static state, so tests set or clear them before building the activity.
 */
package com.caltezo.memberzone

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.caltezo.memberzone.data.db.DatabaseHandler
import com.caltezo.memberzone.data.entity.Channel
import com.caltezo.memberzone.ui.fragments.AccountFragment
import com.caltezo.memberzone.ui.fragments.MemberConfirmFragment
import com.caltezo.memberzone.ui.fragments.ProductsFragment
import com.caltezo.memberzone.ui.main.HomeFragment
import com.caltezo.memberzone.ui.main.MainActivity
import com.caltezo.memberzone.utility.PreferencesTools
import com.google.android.material.textfield.TextInputLayout
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

// Shared steps of the main-screen tests.
abstract class MainScreenBase {
    /**
     * Runs every pending main-looper task, so clicks and fragment transactions have taken effect
     * before the next check.
     */
    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Collects the text of every TextView under v, depth first; buttons and chips are TextViews
     * too, so their labels count.
     */
    protected fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * ShadowDialog keeps every dialog shown so far, open or not; this keeps those where some
     * view's whole text equals the given text.
     */
    protected fun dialogsWith(text: String) = ShadowDialog.getShownDialogs().filter { text in texts(it.window!!.decorView) }

    // A signed-in user on the main screen, once its coins and settings have arrived.
    protected fun startMain(before: () -> Unit = {}): ActivityController<MainActivity> {
        TestSupport.reset()
        // Both flags are cleared so that mainScreen can see the backend settings set them again.
        MainActivity.MEMBER_ENABLE = false
        MainActivity.SEEN_ENABLE = false
        TestSupport.signedInUser()
        // Runs after sign-in but before the activity exists, for example to fill the database.
        before()
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val prefs = PreferencesTools(c.get())
        // Waiting for both the toolbar coins (1000) and the saved member fee (1.25) means both
        // startup requests have answered.
        TestSupport.waitFor { c.get().text(R.id.tvToolbarCoins) == "1000" && prefs.getSetting("member_fee") == "1.25" }
        return c
    }

    protected fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    protected fun MainActivity.top(): Fragment? = supportFragmentManager.findFragmentById(R.id.container)
    protected fun MainActivity.click(id: Int) = findViewById<View>(id).performClick().also { idle() }
    /**
     * Gives the order-type sheet's view only while its dialog is showing, so a sheet that was
     * dismissed counts as absent.
     */
    protected fun MainActivity.sheet() = (supportFragmentManager.findFragmentByTag("OrderTypeBottomSheet") as? DialogFragment)
        ?.takeIf { it.dialog?.isShowing == true }?.view

    protected fun MainActivity.search(channel: String) {
        findViewById<EditText>(R.id.edtChannel).setText(channel)
        click(R.id.btnSearchChannel)
    }

    protected fun MainActivity.chooseMember() {
        TestSupport.waitFor { sheet() != null }
        sheet()!!.findViewById<View>(R.id.lyt_order_member).performClick()
        idle()
    }
}

@RunWith(RobolectricTestRunner::class)
class MainFlowTest : MainScreenBase() {
    @Test
    fun mainScreen() {
        val c = startMain()
        val a = c.get()
        val prefs = PreferencesTools(a)
        assertEquals("1000", a.text(R.id.tvToolbarCoins))
        assertEquals("1.25", prefs.getSetting("member_fee"))
        assertEquals("0.15", prefs.getSetting("seen_fee"))
        assertTrue(MainActivity.MEMBER_ENABLE && MainActivity.SEEN_ENABLE)
        // The bot dialog is expected to appear at startup without any click.
        TestSupport.waitFor { dialogsWith("Our bot").isNotEmpty() }
        val bot = texts(dialogsWith("Our bot")[0].window!!.decorView)
        assertTrue(bot.containsAll(listOf("Get free coins every day from our bot.", "Open bot")))

        assertTrue(a.top() is HomeFragment)
        a.click(R.id.tab_diamondshop)
        assertTrue(a.top() is ProductsFragment)
        a.click(R.id.tab_account)
        assertTrue(a.top() is AccountFragment)
        a.click(R.id.tab_home)
        val home = a.top()
        assertTrue(home is HomeFragment)

        // A blank pushed fragment leaves the root; back must return the very same HomeFragment
        // instance, not a new one.
        a.pushFragment(Fragment())
        assertFalse(MainActivity.mNavController!!.isRootFragment)
        a.onBackPressed()
        assertTrue(a.top() === home)

        a.pushFragment(Fragment())
        a.pushFragment(Fragment())
        // A failed payment link leaves the two pushed fragments in place, while a successful one
        // clears back to the home root.
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("memberzone://payment?success=false")))
        assertFalse(a.top() === home)
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("memberzone://payment?success=true")))
        assertTrue(a.top() === home)

        a.click(R.id.ivAppInformation)
        assertTrue(texts(dialogsWith("Support").single().window!!.decorView).contains("Contact support"))

        // The same link starting a new process, where no controller exists yet.
        MainActivity.mNavController = null
        // LOAD_ACCOUNT is set so the test can see a cold start from the success link clear it and
        // still land on HomeFragment.
        MainActivity.LOAD_ACCOUNT = true
        val cold = Robolectric.buildActivity(MainActivity::class.java,
                Intent(Intent.ACTION_VIEW, Uri.parse("memberzone://payment?success=true"))).setup().get()
        assertFalse(MainActivity.LOAD_ACCOUNT)
        assertTrue(cold.top() is HomeFragment)
    }

    // Rotation or process death re-creates the activity from its saved state.
    @Test
    fun recreationKeepsTabStacksAndClosesSheets() {
        val c = startMain()
        c.get().search("newsroom")
        TestSupport.waitFor { c.get().sheet() != null }
        c.recreate()
        idle()
        // The sheet must be gone after recreation, not restored.
        assertNull(c.get().supportFragmentManager.findFragmentByTag("OrderTypeBottomSheet"))

        c.get().search("newsroom")
        // MemberConfirmFragment is pushed on the home tab, then the shop tab is chosen before
        // recreating.
        c.get().chooseMember()
        c.get().click(R.id.tab_diamondshop)
        c.recreate()
        val a = c.get()
        // After recreation, the home stack is expected on screen with MemberConfirmFragment on
        // top; back reaches its root, and the shop tab still opens ProductsFragment.
        assertTrue(a.top() is MemberConfirmFragment)
        a.onBackPressed()
        assertTrue(a.top() is HomeFragment)
        a.click(R.id.tab_diamondshop)
        assertTrue(a.top() is ProductsFragment)
    }

    @Test
    fun updateAndMaintenanceDialogs() {
        // Each round copies the backend data with one flag turned from false to true and restarts
        // the backend on that copy; the finally block restarts it with its defaults for the tests
        // that follow.
        val data = File("stubs/backend/backend-data.json").readText()
        try {
            for ((flag, title, rest) in listOf(
                    Triple("optional_update", "Update", listOf("A new version is out.", "Google Play", "Direct link", "Nope")),
                    Triple("maintenance_mode", "Under Construction", listOf("We are improving the service, back soon.")))) {
                val file = File.createTempFile("backend", ".json")
                file.deleteOnExit()
                // The replace only matches the exact text with one space after the colon; any
                // other spacing leaves the flag false.
                file.writeText(data.replace("\"$flag\": false", "\"$flag\": true"))
                TestBackend.restart(file)
                startMain()
                TestSupport.waitFor { dialogsWith(title).isNotEmpty() }
                val shown = texts(dialogsWith(title).single().window!!.decorView)
                assertTrue(shown.toString(), shown.containsAll(rest))
            }
            // Dialogs from both rounds are still listed, so this checks that the maintenance
            // dialog does not carry the update dialog's Nope button.
            assertFalse(texts(dialogsWith("Under Construction").single().window!!.decorView).contains("Nope"))
        } finally {
            TestBackend.restart()
        }
    }

    @Test
    fun channelSearch() {
        val a = startMain().get()
        // An empty search shows a field error instead of asking the backend.
        a.click(R.id.btnSearchChannel)
        assertEquals("Enter a channel username.", a.findViewById<TextInputLayout>(R.id.inputChannel).error.toString())

        a.search("newsroom")
        TestSupport.waitFor { a.sheet() != null }
        for (id in listOf(R.id.lyt_order_member, R.id.lyt_order_seen))
            assertEquals(View.VISIBLE, a.sheet()!!.findViewById<View>(id).visibility)
        (a.supportFragmentManager.findFragmentByTag("OrderTypeBottomSheet") as DialogFragment).dismiss()
        idle()

        a.search("nosuchchannel")
        // Shown dialogs accumulate, so the count goes to 2 when the stopped backend brings up the
        // same dialog again.
        TestSupport.waitFor { dialogsWith("Channel not found").size == 1 }
        assertTrue(a.findViewById<View>(R.id.btnSearchChannel).isEnabled)

        TestBackend.stop()
        a.search("newsroom")
        TestSupport.waitFor { dialogsWith("Channel not found").size == 2 }
        assertTrue(a.findViewById<View>(R.id.btnSearchChannel).isEnabled)
        // The button is back to its idle label after the failure.
        assertEquals("Search", a.text(R.id.btnSearchChannel))
        assertNull(a.sheet())
    }

    @Test
    fun recentChannelOpensMemberConfirm() {
        val a = startMain {
            // Saved in the order cookingclub, then techdaily; the list below shows the newest
            // first.
            DatabaseHandler(RuntimeEnvironment.getApplication()).run {
                saveChannel(Channel("cookingclub", ""))
                saveChannel(Channel("techdaily", ""))
            }
        }.get()
        val rv = a.findViewById<RecyclerView>(R.id.rvRecentChannels)
        // Measured and laid out by hand at 480 by 800, so the list creates its row views before
        // childCount is read.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 480, 800)
        assertEquals(listOf("@ techdaily", "@ cookingclub"), (0 until rv.childCount).flatMap { texts(rv.getChildAt(it)) })

        rv.getChildAt(0).findViewById<View>(R.id.cvRecentChannel).performClick()
        a.chooseMember()
        assertTrue(a.top() is MemberConfirmFragment)
        assertEquals("@techdaily", a.text(R.id.chpChannel))
        // A channel picked from the recent list shows 0 members, while a search for newsroom shows
        // 1520.
        assertEquals("0 Member", a.text(R.id.tvChannelMembers))
    }
}
