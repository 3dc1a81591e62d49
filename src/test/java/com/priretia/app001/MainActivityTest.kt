/*
 * Robolectric tests of MainActivity's start and its web shell. They cover the consent screen's
 * accept and reject buttons, asking again after an older policy version, and the WebView's
 * settings, URL, bridge and injected scripts. They also cover back navigation, and the login
 * session and personalization values kept across new activities through the bridge. The last test
 * runs the injected scripts in HtmlUnit to check which injected elements show on which hash route.
 */
package com.priretia.app001

import android.content.Context
import android.view.ViewGroup
import android.webkit.WebView
import org.htmlunit.MockWebConnection
import org.htmlunit.WebClient
import org.htmlunit.html.HtmlPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Each test starts with empty preferences, so no consent is stored and this launch shows the
     * consent screen.
     */
    private fun firstLaunch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * The first child of the content frame is the view last passed to setContentView.
     */
    private fun MainActivity.content() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)

    @Test
    fun acceptOnTheConsentScreenOpensTheWebShell() {
        val activity = firstLaunch()
        val consent = activity.content() as PrivacyConsentView
        consent.withText(app.getString(R.string.privacy_btn_accept))!!.performClick()

        assertTrue(PrivacyConsentStore.hasAccepted(app))
        val web = activity.content() as WebView
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        assertEquals("http://127.0.0.1:8080/", shadowOf(web).lastLoadedUrl)
        assertTrue(shadowOf(web).getJavascriptInterface("CwypAndroidBridge") is JsBridge)
        // Robolectric's WebView loads nothing, so onPageFinished is called by hand. The exact list
        // shows that nothing was injected before this call and that each call injects both scripts
        // in order.
        web.webViewClient.onPageFinished(web, "http://127.0.0.1:8080/")
        assertEquals(
            listOf(JsBridge.BOOTSTRAP_JS, PrivacyComplianceJs.INJECT),
            Shadow.extract<RecordingWebView>(web).scripts,
        )
    }

    @Test
    fun rejectClosesTheAppAndStoresNothing() {
        val activity = firstLaunch()
        activity.content().withText(app.getString(R.string.privacy_btn_reject))!!.performClick()

        assertTrue(activity.isFinishing)
        assertFalse(PrivacyConsentStore.hasAccepted(app))
    }

    @Test
    fun consentToAnOlderPolicyIsAskedAgain() {
        // Writes consent in PrivacyConsentStore's own file and keys, accepted but for the previous
        // POLICY_VERSION. commit() finishes before the activity reads it.
        app.getSharedPreferences("cwyp_privacy_consent", Context.MODE_PRIVATE).edit()
            .putBoolean("accepted", true).putInt("version", PrivacyConsentStore.POLICY_VERSION - 1).commit()

        assertTrue(firstLaunch().content() is PrivacyConsentView)
    }

    @Test
    fun loginSessionOutlivesARestartUntilCleared() {
        val lifeData = """{"vuexUserinfo":{"token":"t1","id":7}}"""
        // Each WebShell builds a new activity over the same preferences, as a restart would. No
        // session reads back as the empty string.
        val first = WebShell().bridge
        assertEquals("", first.getLoginSession())
        first.saveLoginSession(lifeData)

        val second = WebShell().bridge
        assertEquals(lifeData, second.getLoginSession())
        second.clearLoginSession()
        assertEquals("", WebShell().bridge.getLoginSession())
    }

    @Test
    fun personalizationIsOnUntilTurnedOff() {
        val bridge = WebShell().bridge
        assertEquals("1", bridge.getPersonalizationEnabled())
        // The setter takes strings, with "0" turning the switch off and "TRUE" turning it back on.
        // The getter answers "1" or "0", and a new WebShell reads the same stored value.
        bridge.setPersonalizationEnabled("0")
        assertEquals("0", WebShell().bridge.getPersonalizationEnabled())
        bridge.setPersonalizationEnabled("TRUE")
        assertEquals("1", bridge.getPersonalizationEnabled())
    }

    @Test
    fun backGoesBackInThePageElseCloses() {
        val shell = WebShell()
        // setCanGoBack decides which branch the back callback takes: with history it goes back
        // once and stays open, and without history it finishes.
        shadowOf(shell.web).setCanGoBack(true)
        shell.activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(shell.web).goBackInvocations)
        assertFalse(shell.activity.isFinishing)

        shadowOf(shell.web).setCanGoBack(false)
        shell.activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(shell.activity.isFinishing)
    }

    /** Runs the scripts that the shell injects in HtmlUnit, a headless browser, and walks the hash routes. */
    @Test
    fun injectedPrivacyUiShowsOnlyOnItsOwnRoute() {
        val shell = WebShell()
        // Calling onPageFinished fills the recorded scripts, which the browser below runs in the
        // same order.
        shell.web.webViewClient.onPageFinished(shell.web, "http://127.0.0.1:8080/#/pages/login/index")
        WebClient().use { browser ->
            browser.webConnection = MockWebConnection().apply { setDefaultResponse("<html><body><div id='app'></div></body></html>") }
            val page = browser.getPage<HtmlPage>("http://127.0.0.1:8080/#/pages/login/index")
            shell.scripts.forEach { page.executeJavaScript(it) }
            fun shown(id: String) = page.getElementById(id)?.isDisplayed == true
            fun goTo(route: String) {
                page.executeJavaScript("location.hash='$route'")
                // Gives background JavaScript up to 100 ms to react to the new hash before the
                // checks run.
                browser.waitForBackgroundJavaScript(100)
            }
            // The login consent shows on the login route. On the setting route only the setting's
            // privacy extra shows, on the home route neither shows, and back on login the consent
            // returns.
            assertTrue(shown("cwyp-login-consent"))
            goTo("#/pages/system/setting")
            assertEquals(listOf(false, true), listOf(shown("cwyp-login-consent"), shown("cwyp-setting-privacy-extra")))
            goTo("#/pages/index/index")
            assertEquals(listOf(false, false), listOf(shown("cwyp-login-consent"), shown("cwyp-setting-privacy-extra")))
            goTo("#/pages/login/index")
            assertTrue(shown("cwyp-login-consent"))
        }
    }
}
