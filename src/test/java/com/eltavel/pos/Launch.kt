/*
 * Builds MainActivity through Robolectric's full lifecycle, then prints the URL its WebView last
 * loaded and whether an AndroidPrint bridge was registered, finding the WebView through the
 * webView extension below.
 */
package com.eltavel.pos

import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app as Android's launcher does, with Robolectric as Android: `mvn -B test -Dtest=Launch`. */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        // setup() runs create, start and resume, so the page load and bridge registration have
        // already happened before the WebView is read.
        val webView = Robolectric.buildActivity(MainActivity::class.java).setup().get().webView()
        println("MainActivity started; its WebView loaded ${shadowOf(webView).lastLoadedUrl}")
        println("AndroidPrint bridge registered: ${shadowOf(webView).getJavascriptInterface("AndroidPrint") != null}")
    }
}

/** The WebView that MainActivity laid out below its progress bar. */
fun MainActivity.webView() =
    (findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(1) as WebView
