/*
 * Builds MainActivity from a launcher intent, or from a VIEW intent when the link property is set,
 * after optionally storing the ota property as the app's OTA base, then advances real time and the
 * main looper together and prints each change it sees through Robolectric's shadows, ending with
 * the diagnostics view's text and visibility.
 */
package com.fenridor.trenchwar

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * Starts the app as Android would, with Robolectric as the host, and prints what it does for 5 seconds.
 * Not run by the plain test command: mvn -q test -Dtest=Launch [-Dlink=trenchwar://launch?...] [-Dota=http://127.0.0.1:8080]
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test fun launch() {
        System.getProperty("ota")?.let {
            // commit writes synchronously, so the base is stored before the activity is built and
            // starts its OTA check; tw_ota and ota_base are the same keys MainActivityTest sets.
            RuntimeEnvironment.getApplication().getSharedPreferences("tw_ota", 0).edit().putString("ota_base", it).commit()
        }
        val link = System.getProperty("link")
        val intent = if (link != null) Intent(Intent.ACTION_VIEW, Uri.parse(link))
            else Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // The content view must be a ViewGroup with the WebView at index 0 and the diagnostics
        // TextView at index 1, or these casts throw.
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val webView = root.getChildAt(0) as WebView
        val web = shadowOf(webView)
        var url: String? = null
        var script: String? = null
        var toasts = 0
        // Each round sleeps 100 ms of real time for work on other threads and runs 100 ms of
        // main-looper time, so 50 rounds cover about 5 s of both.
        repeat(50) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // Only a change of URL is printed and finished, so each distinct load gets
            // onPageFinished once even though the loop polls it 50 times.
            if (web.lastLoadedUrl != url) url = web.lastLoadedUrl.also {
                println("loaded: $it")
                web.webViewClient.onPageFinished(webView, it)  // as a WebView does once the page is in
            }
            if (web.lastEvaluatedJavascript != script) script = web.lastEvaluatedJavascript.also { println("script: $it") }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount()
                println("toast: ${ShadowToast.getTextOfLatestToast()}")
            }
            // nextStartedActivity takes the intent off Robolectric's queue, so each outside start
            // is printed once.
            shadowOf(activity).nextStartedActivity?.let { println("sent outside: $it") }
        }
        val diag = root.getChildAt(1) as TextView
        println("diagnostics (${if (diag.visibility == View.VISIBLE) "shown" else "hidden"}):\n${diag.text}")
    }
}
