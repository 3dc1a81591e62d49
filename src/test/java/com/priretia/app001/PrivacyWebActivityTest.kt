/*
 * Robolectric tests of PrivacyWebActivity, which shows a bundled HTML file from assets/legal in a
 * WebView under a title chosen by the EXTRA_PAGE extra. They also test the two ways the activity
 * is opened: the consent screen's links and the bridge's openLegalPage. assertShows ties each page
 * to its title text and its asset URL.
 */
package com.priretia.app001

import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class PrivacyWebActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun open(page: String?): PrivacyWebActivity {
        val intent = Intent(app, PrivacyWebActivity::class.java)
        // A null page sends no extra at all, which is a different case from an unknown value.
        if (page != null) intent.putExtra(PrivacyWebActivity.EXTRA_PAGE, page)
        return Robolectric.buildActivity(PrivacyWebActivity::class.java, intent).setup().get()
    }

    private fun PrivacyWebActivity.root() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup

    private fun assertShows(activity: PrivacyWebActivity, title: Int, asset: String) {
        val root = activity.root()
        assertTrue(root.texts().contains(app.getString(title)))
        // Exactly one WebView must sit among the root's direct children.
        val web = (0 until root.childCount).map(root::getChildAt).filterIsInstance<WebView>().single()
        assertEquals("file:///android_asset/legal/$asset", shadowOf(web).lastLoadedUrl)
        // Also opens the bundled asset itself, so the file must exist and contain a first-level
        // heading.
        assertTrue(app.assets.open("legal/$asset").bufferedReader().readText().contains("<h1>"))
    }

    @Test
    fun eachPageShowsItsBundledFileUnderItsTitle() {
        assertShows(open(PrivacyWebActivity.PAGE_PRIVACY), R.string.privacy_link_policy, "privacy.html")
        assertShows(open(PrivacyWebActivity.PAGE_AGREEMENT), R.string.privacy_link_agreement, "agreement.html")
        assertShows(open(PrivacyWebActivity.PAGE_CHILDREN), R.string.privacy_link_children, "children-privacy.html")
    }

    @Test
    fun missingOrUnknownPageFallsBackToThePrivacyPolicyAndBackCloses() {
        // Both a missing extra and the unknown value "terms" show the privacy policy.
        assertShows(open(null), R.string.privacy_link_policy, "privacy.html")
        val unknown = open("terms")
        assertShows(unknown, R.string.privacy_link_policy, "privacy.html")
        // The back control is matched by its exact text, arrow included; clicking it finishes the
        // activity.
        unknown.root().withText("‹ 返回")!!.performClick()
        assertTrue(unknown.isFinishing)
    }

    @Test
    fun consentLinksAndTheBridgeOpenTheirPages() {
        // Fresh preferences bring up the consent screen, whose link texts are the same strings as
        // the page titles.
        val consent = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val view = consent.findViewById<ViewGroup>(android.R.id.content)!!
        val opened = mutableListOf<String?>()
        for (link in listOf(R.string.privacy_link_policy, R.string.privacy_link_agreement, R.string.privacy_link_children)) {
            view.withText(app.getString(link))!!.performClick()
            // Each link starts an intent whose EXTRA_PAGE names the page.
            opened += shadowOf(consent).nextStartedActivity.getStringExtra(PrivacyWebActivity.EXTRA_PAGE)
        }
        val shell = WebShell()
        shell.bridge.openLegalPage(PrivacyWebActivity.PAGE_CHILDREN)
        // idleMain runs whatever the bridge has queued on the main thread before the started
        // intent is read.
        idleMain()
        val fromPage = shadowOf(shell.activity).nextStartedActivity

        // The page constants' values are privacy, agreement and children.
        assertEquals(listOf("privacy", "agreement", "children"), opened)
        assertEquals(PrivacyWebActivity::class.java.name, fromPage.component!!.className)
        assertEquals("children", fromPage.getStringExtra(PrivacyWebActivity.EXTRA_PAGE))
    }
}
