/*
 * Drives MainActivity under Robolectric and checks its behaviour through shadows instead of a real
 * browser. The tests cover the start URL and settings, the offline alert, the location permission
 * request, the WebViewClient callbacks, the WebChromeClient's geolocation and file chooser, and
 * back navigation. The WebViewClient callbacks store user values, reset them on logout, launch
 * installed apps, hand links on and pick error pages. Helpers switch connectivity, register fake
 * packages and fetch the showing alert. Each start() builds a new activity, but connectivity and
 * permission grants set earlier in a test still apply to later starts in that test.
 */
package com.global.myglobalwebview2x.activity

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Environment
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.bpip.pegawai.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * This is the URL the activity loads when the intent has no extra_url. Its host is also the
     * only origin that the geolocation test expects to be allowed.
     */
    private val home = "https://office-portal.example/demo/management-office/apps/pegawai/?id_app=1.0"
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Declared as a getter, so each access reads the default preferences again after the activity
     * has written them.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    /**
     * Passing false sets no active network, which reads as offline; passing true installs a
     * connected wifi network.
     */
    private fun online(on: Boolean) = shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
        if (on) ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) else null)

    /**
     * setup() takes the activity through creation and resume, so by the time it returns the page
     * load or offline alert and the permission request have already happened.
     */
    private fun start(intent: Intent = Intent()) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private fun Activity.webView() = findViewById<WebView>(R.id.webView)

    /**
     * Returns the client the activity installed, so tests can call its callbacks directly instead
     * of loading real pages.
     */
    private fun Activity.client() = shadowOf(webView()).webViewClient

    /**
     * Only a dialog that is still showing counts; an alert that was dismissed earlier gives null.
     */
    private fun alert(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

    /**
     * Makes the given intent resolve to an activity in package pkg, named pkg.Main, so package
     * manager queries for that intent find it.
     */
    private fun install(intent: Intent, pkg: String) = shadowOf(app.packageManager).addResolveInfoForIntent(intent,
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" } })

    @Test
    fun homePageLoadsWithJavaScriptAndDomStorage() {
        val webView = start().webView()
        assertEquals(home, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
    }

    @Test
    fun extraUrlLoadsInstead() {
        val activity = start(Intent().putExtra("extra_url", "https://example.org/a"))
        assertEquals("https://example.org/a", shadowOf(activity.webView()).lastLoadedUrl)
    }

    @Test
    fun offlineAtStartAlertsAndYesLoadsOnceOnline() {
        // Going offline before setup makes the first start show the alert instead of loading
        // anything.
        online(false)
        val activity = start()
        val alert = alert()!!
        assertEquals("Tidak ada koneksi internet", shadowOf(alert).title)
        assertEquals("Pastikan smartphone anda terhubung dengan internet", shadowOf(alert).message)
        assertNull(shadowOf(activity.webView()).lastLoadedUrl)
        // The network is restored before Yes is tapped so the retry finds a connection; idling the
        // main looper runs any work the click posted.
        online(true)
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(home, shadowOf(activity.webView()).lastLoadedUrl)
    }

    @Test
    fun locationIsRequestedUnlessBothAreGranted() {
        val both = arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        // With neither permission granted, both are requested together in one call.
        assertArrayEquals(both, shadowOf(start()).lastRequestedPermission.requestedPermissions)
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // Fine location alone is not enough: the activity still asks for both.
        assertArrayEquals(both, shadowOf(start()).lastRequestedPermission.requestedPermissions)
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION)
        // Only once both permissions are granted does a start make no request at all.
        assertNull(shadowOf(start()).lastRequestedPermission)
    }

    @Test
    fun pageFinishedStoresUserFromQueryAndHidesOverlay() {
        val activity = start()
        val overlay = activity.findViewById<View>(R.id.ll_progress_bar)
        assertEquals(View.VISIBLE, overlay.visibility)
        // A URL with no query keys leaves user_id unstored.
        activity.client().onPageFinished(activity.webView(), "https://example.org/home")
        assertFalse(prefs.contains("user_id"))
        activity.client().onPageFinished(activity.webView(), "https://example.org/home?user_id=7&user_status=2")
        // Each value is stored as its whole key=value segment: the query user_id=7 gives the
        // string "user_id=7", not "7".
        assertEquals("user_id=7", prefs.getString("user_id", null))
        assertEquals("user_status=2", prefs.getString("user_status", null))
        assertEquals(View.GONE, overlay.visibility)
    }

    @Test
    fun logoutResetsStoredUser() {
        val activity = start()
        // commit() writes synchronously, so the value is in place before the callback runs.
        prefs.edit().putString("user_id", "user_id=7").commit()
        // Starting the logout.php page replaces the stored user_id with the string "0".
        activity.client().onPageStarted(activity.webView(), "https://example.org/logout.php", null)
        assertEquals("0", prefs.getString("user_id", null))
    }

    @Test
    fun playStoreLinkLaunchesTheAppOnlyWhenInstalled() {
        val activity = start()
        // Only org.example.app resolves a launcher intent; org.example.none resolves nothing, so
        // the second finished page starts no activity.
        install(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("org.example.app"), "org.example.app")
        activity.client().onPageFinished(activity.webView(), "https://play.google.com/store/apps/details?id=org.example.app")
        // nextStartedActivity also removes the intent it returns, so the later null check sees
        // only what the second callback started.
        assertEquals("org.example.app", shadowOf(activity).nextStartedActivity.component!!.packageName)
        activity.client().onPageFinished(activity.webView(), "https://play.google.com/store/apps/details?id=org.example.none")
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun linkTapLoadsOnlineAndAlertsOffline() {
        val activity = start()
        // A return of true means the client took over the tap and loaded the URL into the WebView
        // itself.
        assertTrue(activity.client().shouldOverrideUrlLoading(activity.webView(), "https://example.org/a"))
        assertEquals("https://example.org/a", shadowOf(activity.webView()).lastLoadedUrl)
        online(false)
        // When offline, the tap shows the alert and the WebView keeps the previous URL.
        activity.client().shouldOverrideUrlLoading(activity.webView(), "https://example.org/b")
        assertEquals("Tidak ada koneksi internet", shadowOf(alert()!!).title)
        assertEquals("https://example.org/a", shadowOf(activity.webView()).lastLoadedUrl)
    }

    /**
     * A minimal main-frame GET request with a gesture, used to reach the WebResourceRequest
     * overload of shouldOverrideUrlLoading.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun whatsAppLinkOpensOutsideOtherLinksStay() {
        val activity = start()
        val chat = "https://api.whatsapp.com/send?phone=62800"
        // The api.whatsapp.com link goes to an ACTION_VIEW intent with the same data, and the
        // client reports it as handled. Other hosts return false, so the WebView loads them
        // itself.
        assertTrue(activity.client().shouldOverrideUrlLoading(activity.webView(), request(chat)))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(chat, started.dataString)
        assertFalse(activity.client().shouldOverrideUrlLoading(activity.webView(), request("https://example.org/b")))
    }

    @Test
    fun loadErrorShowsErrorPageOnlineAndOfflinePageOffline() {
        val activity = start()
        // -2 is WebViewClient.ERROR_HOST_LOOKUP, with the home URL as the failing URL. While
        // online, the bundled error page is loaded.
        activity.client().onReceivedError(activity.webView(), -2, "failed", home)
        assertEquals("file:///android_asset/page_error.html", shadowOf(activity.webView()).lastLoadedUrl)
        online(false)
        activity.client().onReceivedError(activity.webView(), -2, "failed", home)
        assertEquals("file:///android_asset/page_no_internet_connections.html", shadowOf(activity.webView()).lastLoadedUrl)
        // Both asset pages must exist and hold at least one byte, because read() returns -1 only
        // on an empty stream.
        for (page in listOf("page_error.html", "page_no_internet_connections.html")) {
            assertTrue(activity.assets.open(page).use { it.read() } != -1)
        }
    }

    @Test
    fun geolocationIsAllowedOnlyForTheLoadedSiteAndNotRetained() {
        val activity = start()
        val answers = mutableListOf<List<Any?>>()
        // The first origin shares the home URL's host; the second does not.
        for (origin in listOf("https://office-portal.example/", "https://example.org/")) {
            shadowOf(activity.webView()).webChromeClient.onGeolocationPermissionsShowPrompt(origin,
                GeolocationPermissions.Callback { o, allow, retain -> answers += listOf(o, allow, retain) })
        }
        // Each answer is recorded as origin, allow, retain: only the home host is allowed, and
        // neither answer is retained.
        assertEquals(listOf(listOf("https://office-portal.example/", true, false), listOf("https://example.org/", false, false)), answers)
    }

    @Test
    fun fileChooserOffersCameraAndGalleryAndHandsBackTheResult() {
        val activity = start()
        // The fake camera package makes the image capture intent resolvable, so the chooser can
        // offer it as an initial intent.
        install(Intent(MediaStore.ACTION_IMAGE_CAPTURE), "org.example.camera")
        // The public Pictures directory is created in advance, because the photo file checked
        // below must exist there.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs()
        val params = object : FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        var picked: Array<Uri>? = null
        // Opens the chooser, takes the intent the activity started for a result, and returns that
        // intent after feeding it the given result. The value the activity passes to the callback
        // ends up in picked.
        fun choose(resultCode: Int, data: Intent?): Intent {
            shadowOf(activity.webView()).webChromeClient.onShowFileChooser(activity.webView(), ValueCallback { picked = it }, params)
            val chooser = shadowOf(activity).nextStartedActivityForResult.intent
            shadowOf(activity).receiveResult(chooser, resultCode, data)
            return chooser
        }
        // single() fails unless the chooser offers exactly one initial intent, here the camera.
        fun camera(chooser: Intent) = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent

        val image = Uri.parse("content://media/external/images/1")
        // A gallery pick returns its data Uri, which the callback receives as a one-element array.
        val chooser = choose(Activity.RESULT_OK, Intent().setData(image))
        assertArrayEquals(arrayOf(image), picked)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("image/*", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera(chooser).action)
        // EXTRA_OUTPUT points at the file the camera would write; it is a .jpg file that already
        // exists.
        val photo = File(camera(chooser).getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.path!!)
        assertTrue(photo.name.endsWith(".jpg") && photo.exists())

        // Cancelling delivers null to the callback.
        choose(Activity.RESULT_CANCELED, null)
        assertNull(picked)

        // A camera result with no data, either null or an empty intent, hands back the prepared
        // photo's Uri. The comparison therefore reads EXTRA_OUTPUT from the same chooser that
        // produced the result.
        for (cameraResult in listOf(null, Intent())) {
            val nextPhoto = camera(choose(Activity.RESULT_OK, cameraResult)).getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)
            assertEquals(nextPhoto!!.path, picked!!.single().path)
        }
    }

    @Test
    fun backGoesBackInWebViewElseFinishes() {
        val activity = start()
        // With history available, back calls goBack once and leaves the activity running; with no
        // history, back finishes the activity.
        shadowOf(activity.webView()).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.webView()).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(activity.webView()).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
