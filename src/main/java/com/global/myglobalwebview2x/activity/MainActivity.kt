/*
 * Hosts a WebView that shows a web portal, with a connectivity check, location permission
 * requests, a camera-or-gallery file chooser and storage of login query values. onCreate calls
 * showWebView, which configures the WebView and installs a WebViewClient and a WebChromeClient.
 * The WebViewClient toggles the progress bar, reads user_id and user_status pairs from finished
 * URLs into default SharedPreferences, and routes some links to other apps. onShowFileChooser
 * stores the page's callback and the camera photo path, then starts a chooser. onActivityResult
 * later hands the chosen URI back and clears that callback, so it must follow a chooser launch.
 */
package com.global.myglobalwebview2x.activity

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.util.Log
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.Toast

import com.bpip.pegawai.R
import com.global.myglobalwebview2x.base.BaseActivity
import com.global.myglobalwebview2x.net.InternetConnection
import com.global.myglobalwebview2x.util.Constants
import com.global.myglobalwebview2x.util.Utils

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class MainActivity : BaseActivity() {

    private val mTAG = "SetBud " + MainActivity::class.java.simpleName
    /**
     * Pending callback from onShowFileChooser; it is set there and cleared in onActivityResult
     * after delivery, so at most one chooser request is open at a time.
     */
    private var filePathCallback : ValueCallback<Array<Uri>> ?= null
    private lateinit var preferences : SharedPreferences
    private lateinit var editor : SharedPreferences.Editor
    /**
     * Both request codes equal 1, so both branches of onActivityResult match the code used by
     * startActivityForResult in onShowFileChooser.
     */
    private val INPUT_FILE_REQUEST_CODE = 1
    private val FILECHOOSER_RESULTCODE = 1
    /**
     * Read and cleared only in the pre-Lollipop branch of onActivityResult.
     */
    private var uploadMessage: ValueCallback<Uri>? = null
    /**
     * Holds "file:" plus the absolute path of the temp photo made in onShowFileChooser; it is the
     * result used when the camera returns no intent data.
     */
    private var cameraPhotoPath: String? = null
    private var capturedImageURI: Uri? = null
    /**
     * Both location permissions are checked and requested together at startup.
     */
    private val permissions = arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        preferences = PreferenceManager.getDefaultSharedPreferences(this@MainActivity)
        // The editor is fetched once here; apply at this point writes nothing, because no values
        // have been put.
        editor = preferences.edit()
        editor.apply()

        // The page starts loading before the permission request, so loading does not wait for the
        // user's answer.
        showWebView()

        if (!Utils.checkPermissions(this@MainActivity, permissions)) {
            ActivityCompat.requestPermissions(this@MainActivity, permissions, Constants.REQUESTS.USER_PERMISSION)
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    override fun onActivityResult(requestCode : Int, resultCode : Int, data : Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        Log.d(mTAG, "onActivityResult")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Results for other request codes, or with no pending callback, go to the superclass
            // and stop here.
            if (requestCode != INPUT_FILE_REQUEST_CODE || filePathCallback == null) {
                super.onActivityResult(requestCode, resultCode, data)
                return
            }

            var results : Array<Uri> ?= null

            if (resultCode == Activity.RESULT_OK) {
                // A camera app that writes to EXTRA_OUTPUT may return no data, so the saved temp
                // photo path becomes the single result.
                if (data == null || data.dataString == null && data.clipData == null) {
                    if (cameraPhotoPath != null) {
                        results = arrayOf(Uri.parse(cameraPhotoPath))
                    }
                } else {
                    // Only dataString is read, so a result carrying only clipData leaves results
                    // null.
                    val dataString = data.dataString
                    if (dataString != null) {
                        results = arrayOf(Uri.parse(dataString))
                    }
                }
            }

            // A null result, as on cancel, tells the WebView that nothing was chosen; clearing the
            // field lets the next chooser start fresh.
            filePathCallback!!.onReceiveValue(results)
            filePathCallback = null
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            if (requestCode != FILECHOOSER_RESULTCODE || uploadMessage == null) {
                super.onActivityResult(requestCode, resultCode, data)
                return
            }

            if (requestCode == FILECHOOSER_RESULTCODE) {
                if (null == uploadMessage) {
                    return
                }
                var result: Uri? = null
                try {
                    // Any result other than RESULT_OK delivers null to the callback.
                    if (resultCode != Activity.RESULT_OK) {
                        result = null
                    } else {
                        // retrieve from the private variable if the intent is null
                        result = if (data == null) capturedImageURI else data.data
                    }
                } catch (e: Exception) {
                    Toast.makeText(
                        applicationContext, "activity :" + e,
                        Toast.LENGTH_LONG
                    ).show()
                }

                uploadMessage!!.onReceiveValue(result)
                uploadMessage = null
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun showWebView() {
        // When offline, an alert is shown instead, and its Yes button calls showWebView again as a
        // retry.
        if (!InternetConnection.check(this@MainActivity)) {
            val header = "Tidak ada koneksi internet"
            val message = "Pastikan smartphone anda terhubung dengan internet"
            showAlert(header, message)
        } else {
            var url = "https://office-portal.example/demo/management-office/apps/pegawai/?id_app=1.0"
            // An EXTRA_URL in the launching intent replaces the default start URL.
            if (intent.getStringExtra(Constants.EXTRA_URL) != null) {
                url = intent.getStringExtra(Constants.EXTRA_URL)
            }

            Log.d(mTAG, "url: $url")

            val webView: WebView = findViewById(com.global.myglobalwebview.R.id.webView)
            webView.settings.javaScriptEnabled = true
            webView.settings.allowFileAccess = true
            webView.settings.databaseEnabled = true
            webView.settings.setGeolocationEnabled(true)
            webView.settings.setAppCacheEnabled(true)
            // Geolocation permission data is kept under the app's private files directory.
            webView.settings.setGeolocationDatabasePath(filesDir.path);
            webView.settings.setJavaScriptCanOpenWindowsAutomatically (true)
            webView.settings.setDomStorageEnabled(true)
            webView.settings.setSupportMultipleWindows(true)
            webView.settings.setLoadWithOverviewMode(true)
            webView.settings.setAllowContentAccess(true)
            webView.settings.setGeolocationEnabled(true)
            // Pages loaded from file URLs may not read other file URLs or other origins, although
            // file access itself stays on.
            webView.settings.setAllowUniversalAccessFromFileURLs(false)
            webView.settings.setAllowFileAccessFromFileURLs(false)
            webView.settings.setAllowFileAccess(true)

            webView.loadUrl(url)

            webView.setWebViewClient(object : WebViewClient()
            {
                // Every page start shows the progress bar; onPageFinished hides it again.
                override fun onPageStarted(view : WebView, url : String, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)

                    Log.d(mTAG, "onPageStarted: $url")

                    val ll_progress_bar : LinearLayout = findViewById(com.global.myglobalwebview.R.id.ll_progress_bar)
                    ll_progress_bar.visibility = View.VISIBLE

                    // Any URL containing "logout.php" resets the stored user_id to "0" before the
                    // page loads.
                    if (url.indexOf("logout.php") != -1) {
                        val preferences = PreferenceManager.getDefaultSharedPreferences(this@MainActivity)
                        val editor = preferences.edit()
                        editor.putString("user_id", "0"); // value to store
                        editor.apply()
                    }
                }

                override fun onPageFinished(view : WebView, url : String) {
                    super.onPageFinished(view, url)

                    Log.d(mTAG, "onPageFinished: $url")

                    val ll_progress_bar : LinearLayout = findViewById(com.global.myglobalwebview.R.id.ll_progress_bar)
                    ll_progress_bar.visibility = View.GONE

                    val preferences = PreferenceManager.getDefaultSharedPreferences(this@MainActivity)
                    val editor = preferences.edit()

                    try {
                        // Example: for "…/page.php?user_id=42&user_status=1", splitArg is
                        // ["user_id=42", "user_status=1"], and the whole pair "user_id=42" is
                        // stored, not just 42. Matching is by substring, so any pair containing
                        // "user_id" is stored. A URL without "?" makes requestUrl[1] throw; the
                        // catch then skips the save and the store-link check.
                        val requestUrl = url.split("?")

                        val arg = requestUrl[1]
                        val splitArg = arg.split("&")
                        for (data in splitArg) {
                            if (data.indexOf("user_id") != -1) {
                                Log.d(mTAG, "user_id: $data")
                                editor.putString("user_id", data)
                            }

                            if (data.indexOf("user_status") != -1) {
                                Log.d(mTAG, "user_status: $data")
                                editor.putString("user_status", data)
                            }
                        }

                        // apply writes in the background and commit writes the same edits
                        // synchronously.
                        editor.apply()
                        editor.commit()

                        // Example: "…/details?id=com.x.y&hl=en" splits on "id=" into
                        // ["…/details?", "com.x.y&hl=en"], and the part before "&" gives
                        // "com.x.y", whose launch intent is then started.
                        if (url.indexOf("play.google.com") != -1) {
                            val splitPackageName = url.split("id=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                            val packageName = splitPackageName[1].split("&")[0]

                            val launchAppIntent = packageManager.getLaunchIntentForPackage(packageName)

                            Log.d(mTAG, "packageName: $packageName")

                            startActivity(launchAppIntent)
                        }
                    } catch (e : Exception) {
                        Log.d(mTAG, e.localizedMessage)
                    }
                }

                // This string form always returns true and does the loading itself, either in the
                // same WebView or by showing the offline alert instead.
                override fun shouldOverrideUrlLoading(view : WebView, url : String) : Boolean {
                    Log.d(mTAG, "shouldOverrideUrlLoading: $url")

                    if (!InternetConnection.check(this@MainActivity)) {
                        val header = "Tidak ada koneksi internet"
                        val message = "Pastikan smartphone anda terhubung dengan internet"
                        showAlert(header, message)
                    } else {
                        view.loadUrl(url)
                    }

                    return true
                }

                // This older error callback swaps in a bundled asset page, picked by whether a
                // connection is present now.
                override fun onReceivedError(view : WebView, errorCode : Int, description : String, failingUrl : String) {
                    Log.d(mTAG, "onReceivedError")

                    val context = view.context
                    if (!InternetConnection.check(context)) {
                        findViewById<WebView>(com.global.myglobalwebview.R.id.webView).loadUrl("file:///android_asset/page_no_internet_connections.html")
                    } else {
                        findViewById<WebView>(com.global.myglobalwebview.R.id.webView).loadUrl("file:///android_asset/page_error.html")
                    }
                }

                // Links starting with the WhatsApp API host open in an external app through
                // ACTION_VIEW. Other URLs return false, so the WebView loads them itself. Because
                // this form does not call super, the string form above is not reached through it.
                override fun shouldOverrideUrlLoading(view : WebView, request : WebResourceRequest) : Boolean {
                    if (request.getUrl() != null) {
                        val uri = request.getUrl().toString()
                        if (uri.startsWith("https://api.whatsapp.com")) {
                            view.getContext().startActivity(Intent(Intent.ACTION_VIEW, request.getUrl()))
                            return true
                        }
                    }

                    return false
                }
            })

            webView.setWebChromeClient(object : WebChromeClient() {

                override fun onGeolocationPermissionsShowPrompt(origin : String?, callback : GeolocationPermissions.Callback?) {
                    Log.d(mTAG, "onGeolocationPermissionsShowPrompt $origin")

                    // Location access is granted, without being kept, only when the origin's host
                    // equals the host of the URL chosen in showWebView. The callback!! throws if
                    // the platform passes null.
                    callback!!.invoke(origin, Uri.parse(origin).host == Uri.parse(url).host, false)

                    super.onGeolocationPermissionsShowPrompt(origin, callback)
                }

                // Returning true means this activity must later answer filePath. Any older pending
                // callback is answered with null first, so that page is not left waiting.
                override fun onShowFileChooser( webView: WebView, filePath: ValueCallback<Array<Uri>>, fileChooserParams: WebChromeClient.FileChooserParams): Boolean {
                    // Double check that we don't have any existing callbacks
                    if (filePathCallback != null) {
                        filePathCallback!!.onReceiveValue(null)
                    }

                    filePathCallback = filePath

                    var takePictureIntent: Intent? = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    // A camera entry is offered only when some app can handle image capture.
                    if (takePictureIntent!!.resolveActivity(this@MainActivity.packageManager) != null) {
                        // Create the File where the photo should go
                        var photoFile: File? = null
                        try {
                            photoFile = createImageFile()
                            takePictureIntent.putExtra("PhotoPath", cameraPhotoPath)
                        } catch (ex: IOException) {
                            Log.e(mTAG, "Unable to create Image File", ex)
                        }

                        // If the photo file could not be made, the camera option is dropped and
                        // only the gallery picker stays.
                        if (photoFile != null) {
                            cameraPhotoPath = "file:" + photoFile.absolutePath
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile))
                        } else {
                            takePictureIntent = null
                        }
                    }

                    // The content picker is limited to openable images.
                    val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
                    contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
                    contentSelectionIntent.type = "image/*"

                    val intentArray: Array<Intent> = if (takePictureIntent != null) arrayOf(takePictureIntent) else arrayOf()

                    val chooserIntent = Intent(Intent.ACTION_CHOOSER)
                    chooserIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
                    chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser")
                    // The camera intent, if any, is offered in the same chooser as the gallery
                    // picker.
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)

                    startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE)

                    return true
                }
            })

        }
    }

    /**
     * Builds a name like "JPEG_<yyyyMMdd_HHmmss>_" and lets createTempFile add random characters
     * before ".jpg", so two photos in the same second do not collide. The file goes in the public
     * Pictures directory. An IOException is thrown to onShowFileChooser, which then drops the
     * camera option.
     */
    @SuppressLint("SimpleDateFormat")
    @Throws(IOException::class)
    private fun createImageFile(): File {
        Log.d(mTAG, "createImageFile")

        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"

        val storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)

        return File.createTempFile(
            imageFileName, /* prefix */
            ".jpg", /* suffix */
            storageDir      /* directory */
        )
    }

    /**
     * Shows a cancelable dialog; the Yes button closes it and calls showWebView again, while
     * dismissing with back does not retry.
     */
    private fun showAlert(header : String, message : String) {
        val alertDialogBuilder = AlertDialog.Builder(this)

        alertDialogBuilder.setTitle(header)

        alertDialogBuilder.setMessage(message)

        alertDialogBuilder.setCancelable(true)

        alertDialogBuilder.setPositiveButton("Yes", object : DialogInterface.OnClickListener {
            override fun onClick(dialog : DialogInterface, which : Int) {
                dialog.cancel()
                showWebView()
            }
        })

        val alertDialog = alertDialogBuilder.create()

        alertDialog.show()
    }

    /**
     * Back first moves through the WebView's history and only leaves the activity when there is no
     * page to go back to.
     */
    override fun onBackPressed() {
        val webView : WebView = findViewById(com.global.myglobalwebview.R.id.webView)
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }
}
