/*
 * Robolectric tests that drive the sign-in, sign-up and SMS screens against the test backend
 * behind ResourceApplication.apiService. They check toasts, the next started activity, button
 * state and what PreferencesTools saved. Each test starts from TestSupport.reset(), and backend
 * users are registered straight through the API under fresh names. Replies arrive asynchronously,
 * so checks go through TestSupport.waitFor.
 */
package com.caltezo.memberzone

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.caltezo.memberzone.data.model.AuthInfo
import com.caltezo.memberzone.data.model.SmsSignIn
import com.caltezo.memberzone.data.model.User
import com.caltezo.memberzone.ui.activities.SigninActivity
import com.caltezo.memberzone.ui.activities.SignupActivity
import com.caltezo.memberzone.ui.activities.SmsSigninActivity
import com.caltezo.memberzone.ui.activities.SmsVerificationActivity
import com.caltezo.memberzone.ui.activities.StartActivity
import com.caltezo.memberzone.ui.main.MainActivity
import com.caltezo.memberzone.utility.PreferencesTools
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AuthFlowTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use builds a new PreferencesTools over the same stored settings.
     */
    private val prefs get() = PreferencesTools(ctx)
    private val api get() = ResourceApplication.apiService
    /**
     * Records each SMS code the backend sent; lastCode looks one up by phone number.
     */
    private val outbox get() = TestBackend.server.smsOutbox

    @Before
    fun setUp() = TestSupport.reset()

    /**
     * The nanoTime suffix gives each call a different username, so sign-up never hits a name from
     * an earlier call.
     */
    private fun unique() = "u" + System.nanoTime()
    private fun <T : View> Activity.v(id: Int): T = findViewById(id)
    private fun Activity.type(id: Int, text: String) = v<EditText>(id).setText(text)
    private fun Activity.click(id: Int) = v<View>(id).performClick()
    /**
     * setup() takes the activity through create, start, resume and visible, so its views can be
     * typed into and clicked at once.
     */
    private fun <A : Activity> build(cls: Class<A>, intent: Intent? = null) = Robolectric.buildActivity(cls, intent).setup()
    private fun verification(phone: String) =
        build(SmsVerificationActivity::class.java, Intent(ctx, SmsVerificationActivity::class.java).putExtra("phone_number", phone)).get()

    /**
     * Waits until some activity was started, then consumes that intent; returns its class name, or
     * null when it has no component.
     */
    private fun Activity.started(): String? {
        TestSupport.waitFor { shadowOf(this).peekNextStartedActivity() != null }
        return shadowOf(this).nextStartedActivity.component?.className
    }

    private fun toast(text: String) = TestSupport.waitFor { ShadowToast.getTextOfLatestToast() == text }

    /**
     * An enabled button showing its idle label means the screen has left its busy state.
     */
    private fun Activity.usable(btn: Int, label: String) {
        val b = v<Button>(btn)
        assertTrue(b.isEnabled)
        assertEquals(label, b.text.toString())
    }

    // Nothing was sent: the button never went busy, and no reply (toast or next screen) arrives.
    private fun Activity.unsent(btn: Int, label: String) {
        usable(btn, label)
        // The sleep and an immediately met waitFor give any wrongly sent request time to answer
        // before the checks below.
        Thread.sleep(300)
        TestSupport.waitFor { true }
        assertNull(ShadowToast.getLatestToast())
        assertNull(shadowOf(this).nextStartedActivity)
    }

    /**
     * Registers the user directly with the password "secret", blocking until the backend answers;
     * no screen takes part.
     */
    private fun backendUser(name: String): User = api.Signup(AuthInfo().also {
        it.username = name
        it.password = "secret"
        it.app = MemberZoneApplication.app
    }).blockingFirst().user

    private fun assertLiveUserSaved(username: String) {
        assertTrue(prefs.isUserSignedIn())
        assertEquals(username, prefs.user.username)
        // The saved token must also be accepted by the backend, which a successful coins request
        // shows.
        assertTrue(api.getUserCoins(prefs.user.token).blockingFirst().success)
    }

    @Test
    fun startOpensSignin() {
        // Guards that Robolectric created MemberZoneApplication and not a plain Application.
        assertTrue(ctx is MemberZoneApplication)
        val a = build(StartActivity::class.java).get()
        a.click(R.id.btnEnterApp)
        assertEquals(SigninActivity::class.java.name, a.started())
    }

    @Test
    fun passwordSignin() {
        val name = unique()
        val user = backendUser(name)
        val a = build(SigninActivity::class.java).get()
        a.type(R.id.edtUsername, name)
        // A wrong password must give the error toast, restore the button and save nothing.
        a.type(R.id.edtPassword, "wrong")
        a.click(R.id.btnSignin)
        toast("Wrong username or password")
        a.usable(R.id.btnSignin, "Sign in")
        assertFalse(prefs.isUserSignedIn())

        // The surrounding spaces are expected to be trimmed, since the backend password is exactly
        // "secret".
        a.type(R.id.edtPassword, " secret ")
        a.click(R.id.btnSignin)
        assertEquals(MainActivity::class.java.name, a.started())
        // The saved user must equal the one sign-up returned, token included.
        assertEquals(user, prefs.user)
        assertTrue(prefs.isUserSignedIn())
        assertTrue(a.isFinishing)
    }

    @Test
    fun signup() {
        val taken = unique()
        backendUser(taken)
        val signin = build(SigninActivity::class.java)
        // Only checks which activity the button asks for; Robolectric does not launch it, so the
        // sign-up screen is built separately below.
        signin.get().click(R.id.btnOpenRegisterActivity)
        assertEquals(SignupActivity::class.java.name, signin.get().started())
        val a = build(SignupActivity::class.java).get()
        a.type(R.id.edtSignupUsername, taken)
        a.type(R.id.edtSignupPassword, "pw")
        a.click(R.id.btnSignup)
        toast("This username is taken")
        a.usable(R.id.btnSignup, "Sign up")
        assertFalse(prefs.isUserSignedIn())

        val name = unique()
        a.type(R.id.edtSignupUsername, name)
        a.click(R.id.btnSignup)
        // Sign-up ends by finishing its own screen, not by starting MainActivity.
        TestSupport.waitFor { a.isFinishing }
        assertLiveUserSaved(name)
        // Pausing and resuming the sign-in screen, as when the user comes back to it, makes it
        // notice the saved user and move on to MainActivity.
        signin.pause().resume()
        assertEquals(MainActivity::class.java.name, signin.get().started())
        assertTrue(signin.get().isFinishing)
    }

    @Test
    fun smsSigninSendsNumberWithoutLeadingZero() {
        val a = build(SmsSigninActivity::class.java).get()
        // The leading zero is dropped: 09121234567 becomes 9121234567, both in the extra handed on
        // and in the number the code went to.
        a.type(R.id.edtPhoneNumber, "09121234567")
        a.click(R.id.btnSmsSignIn)
        TestSupport.waitFor { shadowOf(a).peekNextStartedActivity() != null }
        val next = shadowOf(a).nextStartedActivity
        assertEquals(SmsVerificationActivity::class.java.name, next.component?.className)
        assertEquals("9121234567", next.getStringExtra("phone_number"))
        assertNotNull(outbox.lastCode("9121234567"))
        assertNull(outbox.lastCode("09121234567"))
        a.usable(R.id.btnSmsSignIn, "Send code")
        // The number screen stays open under the verification screen.
        assertFalse(a.isFinishing)
    }

    @Test
    fun smsVerification() {
        val phone = "9351112233"
        // Requests a code through the API directly, so the test can read it from the outbox.
        api.SmsSignIn(SmsSignIn().also { it.phone = phone; it.app = MemberZoneApplication.app }).blockingFirst()
        val code = outbox.lastCode(phone)!!
        val sms = build(SmsSigninActivity::class.java)
        val a = verification(phone)
        assertEquals(phone, a.v<TextView>(R.id.tvReceiver).text.toString())
        // Appending a digit makes the code wrong.
        a.type(R.id.edtSmsVerification, code + "0")
        a.click(R.id.btnVerifySms)
        toast("Wrong verification code")
        a.usable(R.id.btnVerifySms, "Verify")
        assertFalse(prefs.isUserSignedIn())

        // Spaces around the code are expected to be trimmed.
        a.type(R.id.edtSmsVerification, " $code ")
        a.click(R.id.btnVerifySms)
        TestSupport.waitFor { a.isFinishing }
        // After SMS sign-in, the phone number becomes the username.
        assertLiveUserSaved(phone)
        // As with sign-up, the SMS sign-in screen moves on to MainActivity only when it resumes.
        sms.pause().resume()
        assertEquals(MainActivity::class.java.name, sms.get().started())
        assertTrue(sms.get().isFinishing)
    }

    /**
     * Run on two fresh screens: first with both fields empty, where only the username error
     * appears, then with a username but no password.
     */
    private fun checkEmptyFields(cls: Class<out Activity>, user: Int, pass: Int, btn: Int, label: String) {
        var a = build(cls).get()
        a.click(btn)
        assertEquals(ctx.getString(R.string.error_fill_username), a.v<EditText>(user).error?.toString())
        assertNull(a.v<EditText>(pass).error)
        a.unsent(btn, label)

        a = build(cls).get()
        a.type(user, unique())
        a.click(btn)
        assertNull(a.v<EditText>(user).error)
        assertEquals(ctx.getString(R.string.error_fill_password), a.v<EditText>(pass).error?.toString())
        a.unsent(btn, label)
    }

    @Test
    fun passwordFormsRejectEmptyFields() {
        checkEmptyFields(SigninActivity::class.java, R.id.edtUsername, R.id.edtPassword, R.id.btnSignin, "Sign in")
        checkEmptyFields(SignupActivity::class.java, R.id.edtSignupUsername, R.id.edtSignupPassword, R.id.btnSignup, "Sign up")
    }

    @Test
    fun smsFormsRejectEmptyOrInvalidInput() {
        val a = build(SmsSigninActivity::class.java).get()
        // An empty and a non-numeric number both give the same field error, and no code is
        // recorded for them.
        for (phone in listOf("", "abc")) {
            a.type(R.id.edtPhoneNumber, phone)
            a.click(R.id.btnSmsSignIn)
            assertEquals(ctx.getString(R.string.error_fill_phone), a.v<TextInputLayout>(R.id.inputPhoneNumber).error?.toString())
            a.unsent(R.id.btnSmsSignIn, "Send code")
            assertNull(outbox.lastCode(phone))
        }
        a.type(R.id.edtPhoneNumber, "09121234500")
        a.click(R.id.btnSmsSignIn)
        assertNull(a.v<TextInputLayout>(R.id.inputPhoneNumber).error)
        // The valid number goes through; the verification screen below is opened on its own for a
        // number that never asked for a code.
        TestSupport.waitFor { shadowOf(a).nextStartedActivity != null }
        val v = verification("9351112299")
        v.click(R.id.btnVerifySms)
        assertEquals(ctx.getString(R.string.error_fill_verify_code), v.v<TextInputLayout>(R.id.inputSmsVerification).error?.toString())
        v.unsent(R.id.btnVerifySms, "Verify")
        assertFalse(v.isFinishing)
    }

    @Test
    fun onlyASavedTokenCountsAsSignedIn() {
        // Settings that were never saved read back as id 0 and the text "null".
        assertFalse(prefs.isUserSignedIn())
        assertEquals(User(0, "null", "null", "null", "null"), prefs.user)
        prefs.saveSetting(ctx.getString(R.string.pref_user_username), "bob")
        // A saved username alone does not count as signed in; once the token key is saved, it
        // does.
        assertFalse(prefs.isUserSignedIn())
        prefs.saveSetting(ctx.getString(R.string.pref_user_token), "")
        assertTrue(prefs.isUserSignedIn())
        // Both sign-in screens skip straight to MainActivity and finish when a user is already
        // signed in.
        for (cls in listOf(SigninActivity::class.java, SmsSigninActivity::class.java)) {
            val a = build(cls).get()
            assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity?.component?.className)
            assertTrue(a.isFinishing)
        }
    }

    @Test
    fun serverDownLeavesSigninUsable() {
        val a = build(SigninActivity::class.java).get()
        // The backend is stopped after the screen is built, so only the sign-in request fails.
        TestBackend.stop()
        a.type(R.id.edtUsername, "someone")
        a.type(R.id.edtPassword, "pw")
        a.click(R.id.btnSignin)
        // Checked right after the click: the button stays disabled while the request is in flight.
        assertFalse(a.v<Button>(R.id.btnSignin).isEnabled)
        // The app's generic failure toast for a request that got no answer.
        toast("خطایی رخ داد")
        a.usable(R.id.btnSignin, "Sign in")
        assertFalse(prefs.isUserSignedIn())
        assertNull(shadowOf(a).nextStartedActivity)
    }
}
