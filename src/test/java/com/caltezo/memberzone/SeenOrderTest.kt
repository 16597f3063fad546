/*
 * Drives the seen order on a fresh MainActivity by tapping through home, the order-type sheet and
 * the seen-type sheet. It then checks SeenConfirmFragment, SeenPostSelectFragment and
 * SeenOrderFragment against the test backend, whose seen fee is 0.15 and whose starting balance is
 * 1000 coins. Views are looked up from the current top fragment each time, since every screen is a
 * fragment in the container. RecyclerViews are laid out by hand before their rows are read or
 * clicked.
 */
package com.caltezo.memberzone

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.caltezo.memberzone.data.model.User
import com.caltezo.memberzone.ui.fragments.SeenConfirmFragment
import com.caltezo.memberzone.ui.fragments.SeenOrderFragment
import com.caltezo.memberzone.ui.fragments.SeenPostSelectFragment
import com.caltezo.memberzone.ui.main.HomeFragment
import com.caltezo.memberzone.ui.main.MainActivity
import com.caltezo.memberzone.utility.PreferencesTools
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

// The seen order flow from the home tab: both post modes, their cost rules and input checks.
@RunWith(RobolectricTestRunner::class)
class SeenOrderTest {
    private lateinit var act: MainActivity
    /**
     * Set by openSeen, and used later to ask the server for the balance left.
     */
    private lateinit var user: User

    @Before
    fun setUp() = TestSupport.reset()

    private fun top() = act.supportFragmentManager.findFragmentById(R.id.container)
    private fun sheet(tag: String) = act.supportFragmentManager.findFragmentByTag(tag)?.view
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun click(v: View, id: Int) = v.findViewById<View>(id).performClick()
    private fun type(v: View, s: String) = v.findViewById<EditText>(R.id.edtViewNumber).setText(s)
    private fun coins() = ResourceApplication.apiService.getUserCoins(user.token).blockingFirst().coins
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /**
     * A 4000-pixel square is large enough for the few rows used here, so each gets a view; rows
     * come back in adapter order.
     */
    private fun rows(rv: RecyclerView): List<View> {
        val spec = View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY)
        rv.measure(spec, spec)
        rv.layout(0, 0, 4000, 4000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    // Signs in, searches the channel and picks seen, then the post mode, as a user does; with
    // down, the backend goes away before the post mode is picked.
    private fun openSeen(type: String, down: Boolean = false): SeenConfirmFragment {
        user = TestSupport.signedInUser()
        act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val prefs = PreferencesTools(act)
        // The seen fee arriving means the startup settings request has answered.
        TestSupport.waitFor { prefs.getSetting("seen_fee") == "0.15" }
        val home = top()!!.requireView()
        home.findViewById<EditText>(R.id.edtChannel).setText("newsroom")
        click(home, R.id.btnSearchChannel)
        TestSupport.waitFor { sheet("OrderTypeBottomSheet") != null }
        click(sheet("OrderTypeBottomSheet")!!, R.id.lyt_order_seen)
        TestSupport.waitFor { sheet("SeenSelectTypeBottomSheet") != null }
        // Stopping the backend before the post mode is picked makes the confirm screen's loads
        // fail.
        if (down) TestBackend.stop()
        click(sheet("SeenSelectTypeBottomSheet")!!, if (type == "select_post") R.id.btnSelectPostCount else R.id.btnSelectChannelPosts)
        TestSupport.waitFor { top() is SeenConfirmFragment }
        val f = top() as SeenConfirmFragment
        // With the backend down, the loads never finish, so there is nothing to wait for.
        if (down) return f
        // userCoins is read by reflection; 1000 coins and 1520 members mean both loads have
        // answered.
        val field = SeenConfirmFragment::class.java.getDeclaredField("userCoins").apply { isAccessible = true }
        TestSupport.waitFor { field.getInt(f) == 1000 && f.channelMembers == 1520 }
        return f
    }

    private fun viewPosts(v: View): RecyclerView {
        val rv = v.findViewById<RecyclerView>(R.id.rvViewPost)
        // The view-count list is expected to hold four options.
        TestSupport.waitFor { rv.adapter!!.itemCount == 4 }
        return rv
    }

    private fun placeAndExpectCoins(left: Int) {
        click(top()!!.requireView(), R.id.btnPlaceOrder)
        // The latest dialog must carry the congratulation, and the stack must be back at home.
        TestSupport.waitFor { top() is HomeFragment && texts(ShadowDialog.getLatestDialog().window!!.decorView).contains("Your order has been placed.") }
        assertEquals(left, coins())
    }

    @Test
    fun seenOrderByPostCount() {
        val v = openSeen("select_post").requireView()
        // Row 2 stands for 5 posts, so 200 views x 5 posts x 0.15 = 150 coins, leaving 1000 - 150
        // = 850.
        rows(viewPosts(v))[2].performClick()
        type(v, "200")
        assertEquals("This order costs 150 coins.", text(v, R.id.tvCalcCoins))
        click(v, R.id.incNext)
        assertTrue(top() is SeenOrderFragment)
        val o = top()!!.requireView()
        assertEquals("150", text(o, R.id.tvOrderPrice))
        assertEquals("200", text(o, R.id.tvViewCount))
        assertEquals("You will get 200 views on each of 5 posts.", text(o, R.id.tvViewPostDescription))
        // The post-count row stays hidden in this mode.
        assertEquals(View.GONE, o.findViewById<View>(R.id.lytPostCount).visibility)
        placeAndExpectCoins(850)
    }

    @Test
    fun seenOrderByPickedPosts() {
        val f = openSeen("load_post")
        val v = f.requireView()
        type(v, "200")
        click(v, R.id.btnLoadPosts)
        assertTrue(top() is SeenPostSelectFragment)
        val p = top()!!.requireView()
        val rv = p.findViewById<RecyclerView>(R.id.rvChannelPosts)
        // The backend offers three posts for the channel.
        TestSupport.waitFor { rv.adapter!!.itemCount == 3 }
        rows(rv)[0].performClick()
        rows(rv)[2].performClick()
        // Rows 0 and 2 picked, so 200 views x 2 posts x 0.15 = 60 coins, leaving 1000 - 60 = 940.
        assertEquals("2", text(p, R.id.tvSelectedPost))
        click(p, R.id.fabCloseSelectPostFragment)
        TestSupport.waitFor { top() === f && f.view != null }
        assertEquals("2 Post will seen in this order", text(f.requireView(), R.id.tvConfirmSeenPostCount))
        assertEquals("60 Coin needs to order.", text(f.requireView(), R.id.tvConfirmSeenCoin))
        click(f.requireView(), R.id.incNext)
        assertTrue(top() is SeenOrderFragment)
        val o = top()!!.requireView()
        assertEquals(View.VISIBLE, o.findViewById<View>(R.id.lytPostCount).visibility)
        assertEquals("2", text(o, R.id.tvPostCount))
        assertEquals("60", text(o, R.id.tvOrderPrice))
        placeAndExpectCoins(940)
    }

    @Test
    fun postCountCostSelectionAndChecks() {
        val f = openSeen("select_post")
        val v = f.requireView()
        val rv = viewPosts(v)
        val primary = ContextCompat.getColor(act, R.color.colorPrimary)
        // A row counts as selected when its text is not drawn in the primary colour.
        fun selected() = rows(rv).map { it.findViewById<TextView>(R.id.tvViewPost).currentTextColor != primary }
        // The first row is selected from the start.
        assertEquals(listOf(true, false, false, false), selected())
        type(v, "333")
        // The first row stands for 1 post: 333 x 0.15 = 49.95, shown as 50; the second row's 3
        // posts give 149.85, shown as 150.
        assertEquals("This order costs 50 coins.", text(v, R.id.tvCalcCoins))
        rows(rv)[1].performClick()
        assertEquals("This order costs 150 coins.", text(v, R.id.tvCalcCoins))
        assertEquals(listOf(false, true, false, false), selected())
        // Only one row is selected at a time.
        rows(rv)[3].performClick()
        assertEquals(listOf(false, false, false, true), selected())
        type(v, "50")
        click(v, R.id.incNext)
        assertEquals("Enter a number from 100 to 10000.", toast())
        type(v, "10000")
        click(v, R.id.incNext)
        // 10000 is in range, but with the last row it costs more than the 1000 coins.
        assertEquals("You don't have enough coins for this order.", toast())
        type(v, "99999999999")
        click(v, R.id.incNext)
        assertEquals("Enter a number from 100 to 10000.", toast())
        assertSame(f, top())
    }

    @Test
    fun postCountNeedsMembersAndViewPosts() {
        // With the backend down, the members and view posts never load, so even a valid count is
        // refused with the fill-all-fields toast.
        val f = openSeen("select_post", down = true)
        type(f.requireView(), "200")
        click(f.requireView(), R.id.incNext)
        assertEquals("Please fill in all fields.", toast())
        assertSame(f, top())
    }

    @Test
    fun pickedPostsCostAndChecks() {
        val f = openSeen("load_post")
        val v = f.requireView()
        click(v, R.id.btnLoadPosts)
        // Loading posts without a count fails the range check first.
        assertEquals("Enter a number from 100 to 10000.", toast())
        type(v, "300")
        click(v, R.id.incNext)
        // A valid count without any picked posts is refused, and the screen stays.
        assertEquals("Please Select Your Posts To Seen.", toast())
        assertSame(f, top())
        click(v, R.id.btnLoadPosts)
        val p = top()!!.requireView()
        val rv = p.findViewById<RecyclerView>(R.id.rvChannelPosts)
        TestSupport.waitFor { rv.adapter!!.itemCount == 3 }
        fun pick(i: Int, posts: String, coin: String) {
            rows(rv)[i].performClick()
            assertEquals(posts, text(p, R.id.tvSelectedPost))
            assertEquals(coin, text(p, R.id.tvSelectedCoin))
        }
        // Each picked post costs 300 x 0.15 = 45 coins; tapping the first row a second time
        // unselects it, falling back to 1 post and 45.
        pick(0, "1", "45")
        pick(1, "2", "90")
        pick(0, "1", "45")
    }
}
