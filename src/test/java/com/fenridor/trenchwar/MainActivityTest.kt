/*
 * Drives MainActivity under Robolectric against a local HttpServer that plays the OTA endpoint.
 * Each test fills routes with a manifest and files, starts the activity through start(), which
 * returns only once that activity has asked for the manifest, and then checks the WebView shadow,
 * toasts, files under filesDir/www and the tw_ota preferences. The handler records every path in
 * hits and makes file downloads wait on gate, so a test can hold an update partway. Because the
 * OTA work runs off the main thread and posts back, waitFor alternates real sleeps with
 * main-looper idling.
 */
package com.fenridor.trenchwar

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.Duration
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("tw_ota", 0)

    // The OTA server the app is pointed at: answers what a test puts in routes, else 404.
    private val routes = ConcurrentHashMap<String, ByteArray>()
    /**
     * Synchronized because the server's handler thread appends while the test thread reads and
     * clears it.
     */
    private val hits: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /**
     * A latch of 0 is already open, so await returns at once; a test swaps in a latch of 1 to hold
     * downloads until countDown. Volatile because the handler thread reads the field the test
     * thread replaces.
     */
    @Volatile private var gate = CountDownLatch(0)
    /**
     * Port 0 lets the system pick a free port, which startServer then writes into ota_base.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    @Before fun startServer() {
        server.createContext("/") { ex ->
            val path = ex.requestURI.path
            val body = routes[path]
            hits += path
            // Only file downloads wait, never the manifest, so start() can return while a download
            // is held; await gives up after 5 s if the latch is never opened.
            if (path.startsWith("/api/app/ota/")) gate.await(5, TimeUnit.SECONDS)
            // A length of -1 tells HttpServer that no body follows, used for the 404.
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            ex.responseBody.use { if (body != null) it.write(body) }
        }
        server.start()
        prefs.edit().putString("ota_base", "http://127.0.0.1:${server.address.port}").commit()
    }

    @After fun stopServer() = server.stop(0)

    /**
     * Gives 40 lowercase hex characters, two per digest byte, the form the manifest's files map
     * carries.
     */
    private fun sha1(s: String) =
        MessageDigest.getInstance("SHA-1").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * Returns the manifest entry, path to SHA-1 of the served body, so calls nest straight into
     * manifest's map.
     */
    private fun file(path: String, body: String): Pair<String, String> {
        routes["/api/app/ota/$path"] = body.toByteArray()
        return path to sha1(body)
    }

    private fun manifest(version: String, files: Map<String, String>) {
        val data = mapOf("www" to version, "files" to files)
        routes[MANIFEST] = JSONObject(mapOf("code" to 0, "data" to data)).toString().toByteArray()
    }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Polls for up to 10 s; idle() runs only tasks already due without moving the clock, so
     * timer-based behaviour is left to the explicit idle(ms) calls in the tests.
     */
    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
            idle()
        }
    }

    /** Starts MainActivity and waits for its OTA check to ask for the manifest. */
    private fun start(intent: Intent? = null) = hits.count { it == MANIFEST }.let { asked ->
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also {
            // Counting manifest requests before the build means the wait ends on this activity's
            // own check, not one from an earlier start in the same test.
            waitFor { hits.count { it == MANIFEST } > asked }
        }
    }

    private val MainActivity.web get() = (findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as WebView
    /**
     * The object registered under AndroidBridge, so tests call its methods directly as the page
     * would.
     */
    private val MainActivity.bridge get() = shadowOf(web).getJavascriptInterface("AndroidBridge") as MainActivity.WebBridge
    private val MainActivity.index get() = "file://$filesDir/www/index.html"

    /**
     * A minimal request for calling WebViewClient callbacks by hand; only the URL and main-frame
     * flag vary.
     */
    private fun req(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test fun startsFullScreenAndLoadsTheCopiedPage() {
        val a = start().get()
        assertTrue(a.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        @Suppress("DEPRECATION")
        assertTrue(a.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY != 0)
        // Each listed asset must match its copy under filesDir/www byte for byte.
        for (name in listOf("index.html", "app.js", "style.css", "assets/logo.png")) {
            assertEquals(a.assets.open("www/$name").readBytes().toList(), File(a.filesDir, "www/$name").readBytes().toList())
        }
        assertEquals(a.index, shadowOf(a.web).lastLoadedUrl)
    }

    @Test fun intactCopyStaysWhileABrokenOrOlderOneIsCopiedAgain() {
        start()
        val appJs = File(app.filesDir, "www/app.js")
        appJs.appendText("// kept")
        // A restart with an intact copy keeps the local edit.
        start()
        assertTrue(appJs.readText().endsWith("// kept"))

        // A one-byte style.css counts as broken, so the next start recopies everything, dropping
        // the app.js edit and restoring the full stylesheet.
        File(app.filesDir, "www/style.css").writeText("x")
        start()
        assertFalse(appJs.readText().endsWith("// kept"))
        assertTrue(File(app.filesDir, "www/style.css").length() > 200)

        appJs.appendText("// kept")
        // Storing an assets_ver of 1 makes the copy look older, which also forces a recopy.
        prefs.edit().putInt("assets_ver", 1).commit()
        start()
        assertFalse(appJs.readText().endsWith("// kept"))
    }

    @Test fun fallbackTimerFiresOnlyForTheCurrentLoad() {
        val a = start().get()
        // The first load arms its fallback for 6 s; after 3 s the reload arms one for 9 s, so
        // advancing to 6.5 s tests the void timer and to 9.5 s the live one. waitFor does not move
        // the clock in between.
        idle(3000)
        manifest("2", mapOf(file("index.html", NEW_INDEX)))
        a.bridge.checkUpdate()
        waitFor { ShadowToast.shownToastCount() == 1 }  // reloaded at 3 s
        idle(3500)  // the first load's 6 s timer is void
        assertEquals(a.index, shadowOf(a.web).lastLoadedUrl)
        idle(3000)  // the reload's own timer
        assertEquals(ASSET_INDEX, shadowOf(a.web).lastLoadedUrl)
    }

    @Test fun pageFinishedStopsTheFallbackAndAMainFrameErrorFallsBackAtOnce() {
        val a = start().get()
        val client = shadowOf(a.web).webViewClient
        // A failed subresource is ignored, and onPageFinished then cancels the fallback, so 7 s
        // pass with the page unchanged.
        client.onReceivedError(a.web, req("file:///missing.png", mainFrame = false), null)
        client.onPageFinished(a.web, a.index)
        idle(7000)
        assertEquals(a.index, shadowOf(a.web).lastLoadedUrl)
        client.onReceivedError(a.web, req(a.index), null)
        assertEquals(ASSET_INDEX, shadowOf(a.web).lastLoadedUrl)
    }

    @Test fun otaUpdateLandsInWwwAndReloadsThePage() {
        // Holding downloads lets the test see the page covered by __otaUpdating(true) before any
        // file arrives.
        gate = CountDownLatch(1)
        manifest("2", mapOf(file("index.html", NEW_INDEX), file("assets/logo.png", "new logo")))
        val a = start().get()
        val web = shadowOf(a.web)
        waitFor { web.lastEvaluatedJavascript == "window.__otaUpdating && window.__otaUpdating(true);" }
        // Moving off the page first proves the later index load is the update's reload, not the
        // start's.
        a.web.loadUrl("about:blank")
        gate.countDown()
        waitFor { ShadowToast.getTextOfLatestToast() == "游戏已更新到 v2" }
        assertEquals("window.__otaUpdating && window.__otaUpdating(false);", web.lastEvaluatedJavascript)
        assertEquals(a.index, web.lastLoadedUrl)
        assertEquals(NEW_INDEX, File(a.filesDir, "www/index.html").readText())
        assertEquals("new logo", File(a.filesDir, "www/assets/logo.png").readText())
        assertEquals("2", prefs.getString("www_ver", null))
    }

    @Test fun atTheHeldVersionNothingIsFetchedUnlessForced() {
        manifest("2", mapOf(file("index.html", NEW_INDEX)))
        start()
        waitFor { ShadowToast.shownToastCount() == 1 }
        hits.clear()
        val a = start().get()
        // Gives a wrongly started download time to reach the server before hits is checked.
        Thread.sleep(300)
        idle()
        assertEquals(1, ShadowToast.shownToastCount())
        a.bridge.checkUpdate()
        waitFor { ShadowToast.shownToastCount() == 2 }
        // The forced check toasts again, yet only manifest requests reach the server, so no file
        // is downloaded.
        assertEquals(listOf(MANIFEST, MANIFEST), hits)
    }

    @Test fun aBadUpdateChangesNothingAndUncoversThePage() {
        // The served body does not match the listed hash.
        val wrongSha = mapOf("index.html" to sha1("other")).also { file("index.html", NEW_INDEX) }
        val missing = mapOf("app.js" to sha1("not served"))
        val outside = mapOf("../x" to sha1("x"))
        // A hash mismatch, a file the server answers with 404, and a path leaving www must each
        // end with the page uncovered, www/index.html still the bundled copy, nothing written at
        // filesDir/x, www_ver unset and no toast.
        for (files in listOf(wrongSha, missing, outside)) {
            manifest("2", files)
            val a = start().get()
            waitFor { shadowOf(a.web).lastEvaluatedJavascript == "window.__otaUpdating && window.__otaUpdating(false);" }
            assertEquals(a.assets.open("www/index.html").reader().readText(), File(a.filesDir, "www/index.html").readText())
            assertFalse(File(a.filesDir, "x").exists())
            assertNull(prefs.getString("www_ver", null))
        }
        assertEquals(0, ShadowToast.shownToastCount())
    }

    @Test fun signInCallbackReachesThePageAtStartAndLater() {
        val c = start(Intent(Intent.ACTION_VIEW, Uri.parse("trenchwar://launch?a=1&b=2")))
        idle()
        val web = shadowOf(c.get().web)
        assertEquals("""window.applyXiaodeAuth && window.applyXiaodeAuth({"a":"1","b":"2"});""", web.lastEvaluatedJavascript)
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("trenchwar://launch?uid=7")))
        idle()
        assertEquals("""window.applyXiaodeAuth && window.applyXiaodeAuth({"uid":"7"});""", web.lastEvaluatedJavascript)
        // An https link with the same path is not applied, so the last script stays the uid 7
        // call.
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://x.test/launch?uid=8")))
        idle()
        assertEquals("""window.applyXiaodeAuth && window.applyXiaodeAuth({"uid":"7"});""", web.lastEvaluatedJavascript)
    }

    @Test fun backKeyFinishesOnlyWhenThePageDoesNotHandleIt() {
        val a = start().get()
        val web = shadowOf(a.web)
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals("window.__androidBack && window.__androidBack()", web.lastEvaluatedJavascript)
        // A "true" result means the page handled back, so the activity stays; a "null" result
        // finishes it.
        web.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertFalse(a.isFinishing)
        a.onBackPressedDispatcher.onBackPressed()
        web.lastEvaluatedJavascriptCallback.onReceiveValue("null")
        assertTrue(a.isFinishing)
    }

    @Test fun bridgeOpensUrlsOutsideAndShowsToasts() {
        val a = start().get()
        a.bridge.openUrl("https://x.test/pay")
        a.bridge.toast("你好")
        // Idling lets the toast posted to the main thread show.
        idle()
        val sent = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action)
        assertEquals("https://x.test/pay", sent.dataString)
        assertEquals("你好", ShadowToast.getTextOfLatestToast())
    }

    @Test fun onlyNonWebLinksLeaveTheWebView() {
        val a = start().get()
        val client = shadowOf(a.web).webViewClient
        // http, https and file URLs stay in the WebView; any other scheme returns true and goes
        // out as an ACTION_VIEW intent.
        for (url in listOf("https://x.test/", "http://x.test/", "file:///x.html")) {
            assertFalse(client.shouldOverrideUrlLoading(a.web, req(url)))
        }
        assertNull(shadowOf(a).nextStartedActivity)
        assertTrue(client.shouldOverrideUrlLoading(a.web, req("weixin://pay?id=1")))
        assertEquals("weixin://pay?id=1", shadowOf(a).nextStartedActivity.dataString)
    }

    @Test fun diagnosticsShowStepsAndConsoleUntilThePageFinished() {
        val a = start().get()
        shadowOf(a.web).webChromeClient.onConsoleMessage(ConsoleMessage("page ready", "app.js", 7, ConsoleMessage.MessageLevel.LOG))
        idle()
        val diag = (a.web.parent as ViewGroup).getChildAt(1) as TextView
        // Diagnostics list numbered steps and console lines as [JS] text @line.
        assertTrue(diag.text.contains("[1] onCreate"))
        assertTrue(diag.text.contains("[JS] page ready @7"))
        assertEquals(View.VISIBLE, diag.visibility)
        shadowOf(a.web).webViewClient.onPageFinished(a.web, a.index)
        // The panel hides within 1 s of the page finishing, and later console messages do not
        // bring it back.
        idle(1000)
        assertEquals(View.GONE, diag.visibility)
        shadowOf(a.web).webChromeClient.onConsoleMessage(ConsoleMessage("tick", "app.js", 9, ConsoleMessage.MessageLevel.LOG))
        idle()
        assertEquals(View.GONE, diag.visibility)
    }

    @Test fun lifecycleReachesTheWebView() {
        val c = start()
        val web = shadowOf(c.get().web)
        assertTrue(web.wasOnResumeCalled())
        c.pause()
        assertTrue(web.wasOnPauseCalled())
        c.stop().destroy()
        assertTrue(web.wasDestroyCalled())
    }

    companion object {
        const val MANIFEST = "/api/app/manifest"
        /**
         * The bundled page the fallback loads when the copied one fails or does not finish.
         */
        const val ASSET_INDEX = "file:///android_asset/www/index.html"
        /**
         * Thirty lines, so it differs from the bundled index.html that
         * aBadUpdateChangesNothingAndUncoversThePage expects to remain.
         */
        val NEW_INDEX = "<p>v2</p>\n".repeat(30)
    }
}
