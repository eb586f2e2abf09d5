/*
 * Boots MainActivity under Robolectric, passing an optional URL taken from a system property. It
 * then prints the showing alert's title and message if there is one, and otherwise the WebView's
 * last loaded URL.
 */
package com.global.myglobalwebview2x.activity

import android.content.Intent
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The app's start: run by `mvn -q test -Dtest=Launch [-Dextra_url=<url>]`; prints what MainActivity shows. */
@RunWith(RobolectricTestRunner::class)
class Launch {

    @Test
    fun launch() {
        val intent = Intent()
        // Without the property, the intent carries no extra_url, so the activity loads its own
        // home URL.
        System.getProperty("extra_url")?.let { intent.putExtra("extra_url", it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        // The alert is checked first because, when the activity starts offline, it shows the alert
        // and no URL has been loaded.
        if (alert != null && alert.isShowing) {
            println("${shadowOf(alert).title}: ${shadowOf(alert).message}")
        } else {
            println(shadowOf(activity.findViewById<WebView>(com.bpip.pegawai.R.id.webView)).lastLoadedUrl)
        }
    }
}
