/*
 * Robolectric tests of the member order: search newsroom, pick member, enter a count on
 * MemberConfirmFragment, move to MemberOrderFragment and place the order against the test backend.
 * They check the cost shown for each count, the range and balance checks, the coins left on the
 * server and that the ordered channel is stored once in the local database. The member fee is 1.25
 * and the starting balance is 1000 coins, both from startMain.
 */
package com.caltezo.memberzone

import android.view.View
import android.widget.EditText
import com.caltezo.memberzone.data.db.DatabaseHandler
import com.caltezo.memberzone.ui.fragments.MemberConfirmFragment
import com.caltezo.memberzone.ui.fragments.MemberOrderFragment
import com.caltezo.memberzone.ui.main.HomeFragment
import com.caltezo.memberzone.ui.main.MainActivity
import com.caltezo.memberzone.utility.PreferencesTools
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MemberOrderTest : MainScreenBase() {
    private lateinit var a: MainActivity
    private val congrats = "Your order has been placed."

    private fun confirm(): MemberConfirmFragment {
        a.search("newsroom")
        a.chooseMember()
        val f = a.top() as MemberConfirmFragment
        // The balance check behind next() needs the fragment's coins, so this waits for them to
        // load.
        TestSupport.waitFor { f.userCoins > 0 }
        return f
    }

    private fun type(count: String) = a.findViewById<EditText>(R.id.edtViewNumber).setText(count)

    private fun next(count: String) {
        type(count)
        a.click(R.id.incNext)
    }

    private fun serverCoins() =
        ResourceApplication.apiService.getUserCoins(PreferencesTools(a).user.token).blockingFirst().coins

    @Test
    fun memberOrder() {
        a = startMain().get()
        confirm()
        assertEquals("@newsroom", a.text(R.id.chpChannel))
        assertEquals("1520 Member", a.text(R.id.tvChannelMembers))
        // 200 members at a fee of 1.25 cost 250 coins, the price shown on the order screen.
        next("200")
        assertTrue(a.top() is MemberOrderFragment)
        assertEquals(listOf("@ newsroom", "250", "200", "You will get 200 new members in your channel."),
            listOf(R.id.tvOrderChannel, R.id.tvOrderPrice, R.id.tvMemberCount, R.id.tvMemberOrderDescription).map { a.text(it) })

        a.click(R.id.btnPlaceOrder)
        TestSupport.waitFor { dialogsWith(congrats).isNotEmpty() }
        assertTrue(a.top() is HomeFragment)
        // 1000 - 250 = 750 coins left on the server, and the toolbar is expected to catch up to
        // the same number.
        assertEquals(750, serverCoins())
        assertTrue(DatabaseHandler(a).isChannelAvailable("newsroom"))
        TestSupport.waitFor { a.text(R.id.tvToolbarCoins) == "750" }
    }

    @Test
    fun countCostAndCoinRules() {
        a = startMain().get()
        val f = confirm()
        // Costs are rounded to the nearest coin: 101 x 1.25 = 126.25 shows 126, 102 x 1.25 = 127.5
        // shows 128, and 100 gives exactly 125.
        for ((n, cost) in listOf("101" to 126, "102" to 128, "100" to 125)) {
            type(n)
            assertEquals(View.VISIBLE, a.findViewById<View>(R.id.lytShowCalcCoins).visibility)
            assertEquals("This order costs $cost coins.", a.text(R.id.tvCalcCoins))
        }
        // Empty, 99, 10001 and a number too large for an Int all fail the range check; 10000 is in
        // range but costs 12500, above the 1000 coins.
        for ((n, error) in listOf("" to "Enter a number from 100 to 10000.", "99" to "Enter a number from 100 to 10000.",
                "10001" to "Enter a number from 100 to 10000.", "99999999999" to "Enter a number from 100 to 10000.",
                "10000" to "You don't have enough coins for this order.")) {
            val toasts = ShadowToast.shownToastCount()
            next(n)
            // Exactly one new toast per bad count; n is the message, so a failure names its case.
            assertEquals(n, toasts + 1, ShadowToast.shownToastCount())
            assertEquals(error, ShadowToast.getTextOfLatestToast())
            assertSame(f, a.top())
        }
        // 800 x 1.25 = 1000, exactly the whole balance, is accepted.
        next("800")
        assertEquals("1000", a.text(R.id.tvOrderPrice))
    }

    @Test
    fun sameChannelIsStoredOnce() {
        a = startMain().get()
        // Two orders of 100 members at 125 coins each leave 1000 - 250 = 750, yet the channel is
        // stored once.
        for (i in 1..2) {
            confirm()
            next("100")
            a.click(R.id.btnPlaceOrder)
            // Dialogs accumulate, so round i waits for the i-th congratulation.
            TestSupport.waitFor { dialogsWith(congrats).size == i }
        }
        val db = DatabaseHandler(a)
        assertEquals(listOf("newsroom"), db.getChannels.map { it.channel })
        assertFalse(db.isChannelAvailable("techdaily"))
        assertEquals(750, serverCoins())
    }
}
