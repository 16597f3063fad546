/*
 * Drives MainActivity's coin shop and account tabs under Robolectric against the local backend
 * server, which TestSupport.reset starts before each test while also resetting the app's static
 * flags. Each test signs up a fresh user and opens a tab with open(). It then polls the main
 * looper with list() or TestSupport.waitFor until the asynchronous requests have filled the views,
 * and reads texts and visibility off rows laid out by rows(). Orders and balances are placed or
 * checked directly through the app's ApiService, so the server's state can be compared with the
 * screen. The error tests stop the server before a tab loads and bring up a fresh one before
 * pressing retry.
 */
package com.caltezo.memberzone

import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.caltezo.memberzone.data.model.MemberOrderModel
import com.caltezo.memberzone.data.model.Order
import com.caltezo.memberzone.data.model.PlaceOrder
import com.caltezo.memberzone.data.model.User
import com.caltezo.memberzone.ui.adapters.UserOrderAdapter
import com.caltezo.memberzone.ui.main.MainActivity
import com.kennyc.view.MultiStateView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// The coin shop and account tabs: packages and pay pages, rating bonus, the orders list and their error states.
@RunWith(RobolectricTestRunner::class)
class ShopAccountTest {
    /**
     * Reassigned by every open(), so sheet() and the started-intent checks always look at the most
     * recently built activity.
     */
    private lateinit var act: MainActivity
    private lateinit var user: User
    /**
     * A getter rather than a stored value, so ResourceApplication.apiService is read again at each
     * use.
     */
    private val api get() = ResourceApplication.apiService

    @Before
    fun setUp() = TestSupport.reset()

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun shown(v: View, id: Int) = v.findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Asks the server for the balance with a blocking call on the test thread, independent of what
     * the UI shows.
     */
    private fun coins() = api.getUserCoins(user.token).blockingFirst().coins
    /**
     * Null before the pay sheet is added and again after it is dismissed; the pay loop waits on
     * both states.
     */
    private fun sheet() = act.supportFragmentManager.findFragmentByTag("PayMethodBottomSheet")?.view

    private fun open(tab: Int): View {
        // Builds and resumes a new activity on each call; clicking the tab then puts that tab's
        // fragment into R.id.container.
        act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        act.findViewById<View>(tab).performClick()
        return act.supportFragmentManager.findFragmentById(R.id.container)!!.requireView()
    }

    private fun rows(rv: RecyclerView): List<View> {
        // RecyclerView creates child views only while it is laid out, and nothing here lays it out
        // on its own, so this forces it; the returned list holds only the rows that fit in the
        // exact 4000-pixel square.
        val spec = View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY)
        rv.measure(spec, spec)
        rv.layout(0, 0, 4000, 4000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /**
     * Polls, idling the main looper, until the adapter holds exactly n items; loading is
     * asynchronous, so reading rows earlier could see an empty list.
     */
    private fun list(v: View, id: Int, n: Int) = v.findViewById<RecyclerView>(id).also { rv ->
        TestSupport.waitFor { rv.adapter!!.itemCount == n }
    }

    private fun seenOrder() = api.seenOrder(PlaceOrder().apply {
        userToken = user.token; orderType = "select_post"; channel = "newsroom"; postCount = 3; viewCount = 200
    }).blockingFirst()

    @Test
    fun coinShopPackagesOpenPayPages() {
        user = TestSupport.signedInUser()
        val v = open(R.id.tab_diamondshop)
        val rv = list(v, R.id.rvProducts, 3)
        assertEquals(listOf("500 Coin", "1200 Coin", "3000 Coin"), rows(rv).map { text(it, R.id.tvCoin) })
        val pays = listOf(
            Triple("webmoney", R.id.lyt_pay_webmoney, "mz_coin_500"),
            Triple("perfectmoney", R.id.lyt_pay_perfectmoney, "mz_coin_1200"),
            Triple("paypal", R.id.lyt_pay_paypal, "mz_coin_3000"))
        val prices = listOf("4.99", "9.99", "19.99")
        // Each package is paired with a different pay method, so one pass clicks every method row
        // once.
        pays.forEachIndexed { i, (method, row, sku) ->
            rows(rv)[i].performClick()
            TestSupport.waitFor { sheet() != null }
            val s = sheet()!!
            // The expected text is built from the sku: substringAfterLast turns mz_coin_500 into
            // 500, giving " Buy 500 Coin ".
            assertEquals(" Buy ${sku.substringAfterLast('_')} Coin ", text(s, R.id.tv_pay_desc))
            assertEquals("${prices[i]} $ ", text(s, R.id.tv_pay_price))
            s.findViewById<View>(row).performClick()
            // Robolectric records started activities instead of launching them;
            // nextStartedActivity returns the browser intent and removes it from the queue.
            val intent = shadowOf(act).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("http://api.backend.example/api/v1/pay/$method?user_token=${user.token}&product=$sku&username=${user.username}", intent.dataString)
            // Waiting for the sheet to close keeps the next iteration from finding this same sheet
            // by its tag.
            TestSupport.waitFor { sheet() == null }
        }
    }

    @Test
    fun ratingCreditsBonusOnce() {
        user = TestSupport.signedInUser()
        val v = open(R.id.tab_diamondshop)
        val btn = v.findViewById<View>(R.id.btnAppRating)
        btn.performClick()
        val toolbar = act.findViewById<TextView>(R.id.tvToolbarCoins)
        // 1100 is the new user's balance plus the server's rating bonus; the button hides and the
        // toolbar updates only after the request returns, so both are polled.
        TestSupport.waitFor { btn.visibility == View.GONE && toolbar.text.toString() == "1100" }
        assertEquals(1100, coins())
        btn.performClick()
        // The server answers a second rating with success false and this message, which the app
        // shows as a toast; the balance check after it shows no second bonus was paid.
        TestSupport.waitFor { ShadowToast.getTextOfLatestToast() == " error : You have already rated the app" }
        assertEquals(1100, coins())
        // A shop opened again asks for the rating status itself and hides the button.
        val again = open(R.id.tab_diamondshop).findViewById<View>(R.id.btnAppRating)
        TestSupport.waitFor { again.visibility == View.GONE }
    }

    @Test
    fun accountShowsUserAndOrderCards() {
        user = TestSupport.signedInUser()
        // Both orders are placed before the tab opens, so the account screen's first load already
        // sees them.
        assertTrue(api.memberOrder(MemberOrderModel().apply {
            userToken = user.token; channel = "techdaily"; channelMembers = 840; memberCount = 100
        }).blockingFirst().success)
        assertTrue(seenOrder().success)
        val v = open(R.id.tab_account)
        val rv = list(v, R.id.rvUserOrders, 2)
        // 785 is the signup balance minus the 125 and 90 coins the two orders cost, as their cards
        // show.
        TestSupport.waitFor { text(v, R.id.tvAccountCoins) == "785 Coin" }
        assertEquals(user.username, text(v, R.id.tvAccountName))
        // The server lists a user's orders newest first, so the seen order, placed second, is row
        // 0 and the member order is row 1.
        val (seen, member) = rows(rv)
        // A card shows only the layouts for its order type: seen count and posts for a seen order,
        // member count and channel members for a member order.
        assertEquals(listOf(true, true, false, false), listOf(R.id.lytSeenCount, R.id.lytSeenPost, R.id.lytMemberCount, R.id.lytChannelMembers).map { shown(seen, it) })
        assertEquals(listOf("@newsroom", "200", "3 Post", "90 Coin", "Processing"),
            listOf(R.id.chpOrderChannel, R.id.tvSeenCount, R.id.tvSeenPost, R.id.tvOrderCoin, R.id.tvOrderStatus).map { text(seen, it) })
        assertEquals(listOf(false, false, true, true), listOf(R.id.lytSeenCount, R.id.lytSeenPost, R.id.lytMemberCount, R.id.lytChannelMembers).map { shown(member, it) })
        assertEquals(listOf("@techdaily", "100 ", "840 Member", "125 Coin"),
            listOf(R.id.chpOrderChannel, R.id.tvMemberCount, R.id.tvChannelMembers, R.id.tvOrderCoin).map { text(member, it) })
    }

    @Test
    fun orderCardBranches() {
        user = TestSupport.signedInUser()
        // No tab is opened; the activity only supplies a context and colors for the adapter.
        act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val orders = arrayListOf(
            Order(1, 1, "100001", 0, 0, 50, 20, 900, "member", "alpha", 0, 63, "2024-01-02 10:00", "done"),
            Order(2, 1, "100002", 300, 120, 0, 0, 0, "seen", "beta", 4, 180, "2024-01-03 11:00", "processing"))
        var clicked: Order? = null
        val adapter = UserOrderAdapter(act, orders, object : UserOrderAdapter.UserOrderAdapterListener {
            override fun onOrderClicked(order: Order) { clicked = order }
        })
        // A plain FrameLayout parent is enough to inflate the card; no RecyclerView is involved,
        // so binding and clicks are tested directly.
        val h = adapter.onCreateViewHolder(FrameLayout(act), 0)
        val card = h.itemView
        val status = card.findViewById<TextView>(R.id.tvOrderStatus)
        adapter.onBindViewHolder(h, 0)
        assertEquals(listOf(false, true), listOf(R.id.lytSeenCount, R.id.lytMemberCount).map { shown(card, it) })
        assertEquals(listOf("50 ", "900 Member", "63 Coin", "@alpha", " Order Number : 100001 ", "2024-01-02 10:00", "Done"),
            listOf(R.id.tvMemberCount, R.id.tvChannelMembers, R.id.tvOrderCoin, R.id.chpOrderChannel, R.id.tvOrderTag, R.id.tvOrderDate, R.id.tvOrderStatus).map { text(card, it) })
        // The status is shown capitalised and coloured by its value, so "done" becomes "Done" in
        // R.color.order_done.
        assertEquals(ContextCompat.getColor(act, R.color.order_done), status.currentTextColor)
        card.performClick()
        assertSame(orders[0], clicked)
        // Rebinding the same holder with the second order checks that every visibility, text and
        // color set by the first bind is overwritten, as happens when a card is reused.
        adapter.onBindViewHolder(h, 1)
        assertEquals(listOf(true, false), listOf(R.id.lytSeenCount, R.id.lytMemberCount).map { shown(card, it) })
        assertEquals(listOf("300", "4 Post", "Processing"), listOf(R.id.tvSeenCount, R.id.tvSeenPost, R.id.tvOrderStatus).map { text(card, it) })
        assertEquals(ContextCompat.getColor(act, R.color.order_processing), status.currentTextColor)
        card.performClick()
        assertSame(orders[1], clicked)
    }

    @Test
    fun accountErrorRetryListsOrders() {
        TestSupport.signedInUser()
        // With the server down, the first orders request fails and the account's MultiStateView
        // switches to its error child.
        TestBackend.stop()
        val v = open(R.id.tab_account)
        val msv = v.findViewById<MultiStateView>(R.id.msvAccount)
        TestSupport.waitFor { msv.viewState == MultiStateView.VIEW_STATE_ERROR }
        // stop() cleared the running flag, so reset starts a fresh, empty server where the earlier
        // user no longer exists; hence the new sign-in and order before retrying.
        TestSupport.reset()
        user = TestSupport.signedInUser()
        seenOrder()
        // The retry button sits inside the error-state child, which is looked up by its state.
        msv.getView(MultiStateView.VIEW_STATE_ERROR)!!.findViewById<View>(R.id.btn_retry).performClick()
        val rv = list(v, R.id.rvUserOrders, 1)
        assertEquals(MultiStateView.VIEW_STATE_CONTENT, msv.viewState)
        assertEquals("@newsroom", text(rows(rv)[0], R.id.chpOrderChannel))
    }

    @Test
    fun coinShopErrorRetryListsPackages() {
        TestSupport.signedInUser()
        TestBackend.stop()
        val v = open(R.id.tab_diamondshop)
        val msv = v.findViewById<MultiStateView>(R.id.msvCoinShop)
        TestSupport.waitFor { msv.viewState == MultiStateView.VIEW_STATE_ERROR }
        assertEquals("Oops! Something Wrong", ShadowToast.getTextOfLatestToast())
        // No user is signed up again: the server filters the coins request only by app, so the
        // fresh server returns the packages without knowing the saved user.
        TestSupport.reset()
        msv.getView(MultiStateView.VIEW_STATE_ERROR)!!.findViewById<View>(R.id.btn_retry).performClick()
        list(v, R.id.rvProducts, 3)
        assertEquals(MultiStateView.VIEW_STATE_CONTENT, msv.viewState)
    }
}
