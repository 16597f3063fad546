package com.caltezo.memberzone

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.caltezo.memberzone.data.model.AuthInfo
import com.caltezo.memberzone.data.model.User
import com.caltezo.memberzone.ui.activities.SigninActivity
import com.caltezo.memberzone.ui.activities.SmsSigninActivity
import com.caltezo.memberzone.ui.fragments.SeenConfirmFragment
import com.caltezo.memberzone.ui.main.MainActivity
import com.caltezo.memberzone.utility.PreferencesTools
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.util.UUID

// Shared test steps: the app's requests run on Rx's io threads, so results are awaited on the main looper.
object TestSupport {
    /**
     * Idling the main looper delivers results posted from the io threads, and the sleep gives
     * those threads time. The test fails after the timeout.
     */
    fun waitFor(timeoutMs: Long = 10000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(10)
        }
        fail("condition not met in $timeoutMs ms")
    }

    // The app's process-wide flags outlive an activity, so each test starts from their defaults.
    fun reset() {
        TestBackend.start()
        MainActivity.LOAD_HOME = false
        MainActivity.LOAD_COINSHOP = false
        MainActivity.LOAD_ACCOUNT = false
        MainActivity.LOAD_CONFIRM_CHANNEL = false
        MainActivity.LOAD_SEEN_SELECT_POST = false
        MainActivity.userCoins = 0
        SigninActivity.isSignedUp = false
        SmsSigninActivity.isLoggedIn = false
        SeenConfirmFragment.selectedPosts.clear()
    }

    // Signs a new user up through the app's ApiService and saves it as the app does.
    fun signedInUser(): User {
        val auth = AuthInfo()
        // The name is random because users survive between tests and the server refuses a name
        // already taken in any letter case.
        auth.username = "user" + UUID.randomUUID().toString().take(8)
        auth.password = "secret"
        auth.app = MemberZoneApplication.app
        // Blocks the test thread until the signup reply arrives.
        val user = ResourceApplication.apiService.Signup(auth).blockingFirst().user
        PreferencesTools(RuntimeEnvironment.getApplication()).saveUser(user)
        return user
    }
}
