/*
 * Drives MainActivity under Robolectric and checks its WebView handling through shadows. Each test
 * starts from a freshly set-up activity, then feeds it link taps, page starts, a download or
 * lifecycle steps, and inspects what it loaded, launched, stored or enqueued. The CookieManager
 * and the default Realm store are shared between the activity and the assertions. That is why stop
 * tears the activity down and drains the main looper before the next test begins.
 */
package jp.ac.zenvebex.eng.qe_board

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ImageButton
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import com.google.firebase.provider.FirebaseInitProvider
import io.realm.Realm
import io.realm.kotlin.where
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Base URL with a trailing slash: paths such as "boards" are appended to it, and it is also
     * the cookie URL the tests read and write.
     */
    private val site = "https://qe-board.eng.kyushu-u.ac.jp/"
    /**
     * Process-wide cookie store, so cookies set here are the ones the activity sees, and the ones
     * it sets are read back here.
     */
    private val cookies = CookieManager.getInstance()
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Found by R.id.test_wv; it must be looked up again after recreate, because the new activity
     * has a new WebView.
     */
    private lateinit var webView: WebView

    @Before
    fun start() {
        // The host's part: Robolectric does not create the content providers that the manifest declares.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
        // setup runs create, start and resume and makes the view visible, so the activity's first
        // page load is done before any test body runs.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        webView = controller.get().findViewById(R.id.test_wv)
    }

    @After
    fun stop() {
        // Idling the main looper after destroy runs any work posted during teardown, so none of it
        // lands in the next test.
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /**
     * Returns the activity's shouldOverrideUrlLoading answer: true means the activity handled the
     * URL itself, and false lets the WebView load it.
     */
    private fun navigate(url: String) = shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        // Presents the request as a user tap on a top-level link, not as a redirect or a subframe
        // load.
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })

    /**
     * Reads every UsersDB row as (id, unique_id) pairs; opening the default instance also brings
     * the store up to the configured schema version.
     */
    private fun storedUsers() = Realm.getDefaultInstance().where<UsersDB>().findAll().map { it.id to it.unique_id }

    @Test
    fun startLoadsBoardsPage() {
        println("loaded: " + shadowOf(webView).lastLoadedUrl)
        // The load made during setup goes to the boards path.
        assertEquals(site + "boards", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
    }

    @Test
    fun loginStoresUniqueIdInOneRowAndCookie() {
        // unique_id sits between other cookies, so the check also covers finding it within the
        // whole cookie string.
        listOf("a=1", "unique_id=abc", "b=2").forEach { cookies.setCookie(site, it) }
        assertFalse(navigate(site + "login"))
        assertFalse(navigate(site + "login?next=/boards"))
        // Both logins, with and without a query, leave one row with id 1 rather than adding a
        // second row.
        assertEquals(listOf("1" to "abc"), storedUsers())
        assertTrue(cookies.getCookie(site).contains("unique_id=abc"))

        cookies.removeAllCookies(null)
        cookies.setCookie(site, "a=1")
        navigate(site + "login")
        // With no unique_id cookie present, a later login overwrites the same row with an empty
        // unique_id instead of keeping "abc".
        assertEquals(listOf("1" to ""), storedUsers())
    }

    @Test
    fun attachmentOpensViewerAndBackButtonStepsBack() {
        val url = site + "api/boards/download/12"
        assertFalse(navigate(url))
        // Although navigate returned false, the activity loads the document viewer itself, with
        // the original URL percent-encoded into the url parameter.
        assertEquals("https://drive.google.com/viewer?embedded=true&url=https%3A%2F%2Fqe-board.eng.kyushu-u.ac.jp%2Fapi%2Fboards%2Fdownload%2F12",
            shadowOf(webView).lastLoadedUrl)
        val back = controller.get().findViewById<ImageButton>(R.id.back_button)
        // The shadow keeps no history, so canGoBack is forced to true to reach the state in which
        // the back button shows.
        shadowOf(webView).setCanGoBack(true)
        assertEquals(View.VISIBLE, back.visibility)
        // One click hides the button and calls goBack exactly once.
        back.performClick()
        assertEquals(View.GONE, back.visibility)
        assertEquals(1, shadowOf(webView).goBackInvocations)
    }

    @Test
    fun linksStayInWebViewOrGoToChrome() {
        // Stay in the WebView: the viewer, site paths, the bare host with no slash, and the login
        // provider's SAML path.
        val stay = listOf("https://drive.google.com/viewer?embedded=true&url=x", site + "boards/3",
            "https://qe-board.eng.kyushu-u.ac.jp", "https://idp.kyushu-u.ac.jp/idp/profile/SAML2")
        // Go to the browser: the help path, even though it is on the site, and hosts that only
        // begin with an allowed host name, so a host must match exactly.
        val chrome = listOf(site + "android/help", "https://qe-board.eng.kyushu-u.ac.jp.example.com/boards",
            "https://idp.kyushu-u.ac.jp.example.com/", "https://www.kyushu-u.ac.jp/")
        for (url in stay) {
            assertFalse(url, navigate(url))
            // nextStartedActivity removes the intent it returns, so null proves nothing was
            // launched, and each check in the next loop sees only its own intent.
            assertNull(url, shadowOf(controller.get()).nextStartedActivity)
        }
        for (url in chrome) {
            assertTrue(url, navigate(url))
            val intent = shadowOf(controller.get()).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
            assertEquals("com.android.chrome", intent.`package`)
        }
    }

    @Test
    fun downloadIsEnqueuedOnceBoardsPageStarts() {
        val client = shadowOf(webView).webViewClient
        client.onPageStarted(webView, site + "login", null)
        // A page start outside the boards path installs no download listener.
        assertNull(shadowOf(webView).downloadListener)
        client.onPageStarted(webView, site + "boards/3", null)

        // This session cookie must be forwarded in the download request's Cookie header.
        cookies.setCookie(site, "session=s1")
        val url = site + "api/files/7"
        shadowOf(webView).downloadListener.onDownloadStart(url, "TestAgent", "attachment; filename=\"report.pdf\"", "application/pdf", 10)
        val manager = shadowOf(controller.get().getSystemService(DownloadManager::class.java))
        assertEquals(1, manager.requestCount)
        val request = shadowOf(manager.getRequest(0))
        assertEquals(Uri.parse(url), request.uri)
        // Headers are compared in order: the Cookie header first, then the user agent passed to
        // the listener.
        assertEquals(listOf("Cookie" to cookies.getCookie(url), "User-Agent" to "TestAgent"), request.requestHeaders.map { it.first to it.second })
        assertEquals("Downloading requested file....", request.description)
        assertEquals("application/pdf", request.mimeType)
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.notificationVisibility)
        // The title is the file name taken from the content disposition.
        assertEquals("report.pdf", request.title)
        // Only the end of the path is checked, because the downloads folder's root depends on the
        // environment.
        assertTrue(request.destination.toString().endsWith("/" + Environment.DIRECTORY_DOWNLOADS + "/report.pdf"))
        assertEquals("ダウンロードフォルダに保存しました。", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun resumeRebuildsCookiesFromStoreAndReloads() {
        cookies.setCookie(site, "unique_id=abc")
        // This login saves unique_id abc in the store before the activity is recreated.
        navigate(site + "login")
        val destroyed = shadowOf(webView)
        controller.recreate()
        webView = controller.get().findViewById(R.id.test_wv)
        // The first WebView's shadow and reload count are kept to show that resume reloads only
        // the new WebView.
        val destroyedReloads = destroyed.reloadInvocations
        controller.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        cookies.removeAllCookies(null)
        // While the activity is in the background, the cookie jar gets a unique_id that differs
        // from the stored one.
        cookies.setCookie(site, "unique_id=stale")
        val reloads = shadowOf(webView).reloadInvocations

        controller.start().resume()
        // Coming back to the foreground reloads the current WebView exactly once.
        assertEquals(reloads + 1, shadowOf(webView).reloadInvocations)
        assertEquals(destroyedReloads, destroyed.reloadInvocations)
        // The token cookie is set asynchronously, so the loop runs the main looper for up to 300
        // rounds of 100 ms, about 30 seconds, until it appears.
        for (i in 1..300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cookies.getCookie(site).contains("device_registration_token")) break
            Thread.sleep(100)
        }
        val cookie = cookies.getCookie(site).split("; ")
        // The stored unique_id wins over the stale cookie.
        assertTrue(cookie.toString(), "unique_id=abc" in cookie && "unique_id=stale" !in cookie)
        // The version cookie must be present, and the token cookie must be present with an empty
        // value.
        assertTrue(cookie.toString(), "version=2.1.2" in cookie && "device_registration_token=" in cookie)
    }
}
