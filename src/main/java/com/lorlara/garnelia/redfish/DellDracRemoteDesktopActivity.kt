/*
 * Opens a session with the server named by the Service passed in the intent, and prepares a
 * WebView for a remote console. onCreate reads serverInfo first, because requestPath and
 * openSession both build their URLs from its hostname field. openSession posts to the session
 * endpoint and, on success, keeps the XSRF-TOKEN header and the first Set-Cookie pair. requestPath
 * sends both with each GET, so it carries a session only after openSession has returned true. Both
 * methods block on network I/O.
 */
package com.lorlara.garnelia.redfish

import android.os.Bundle
import android.util.Log
import android.webkit.WebSettings
import android.webkit.WebView
import com.lorlara.garnelia.BaseActivity
import com.lorlara.garnelia.R
import com.lorlara.garnelia.Service
import com.lorlara.garnelia.utils.SAUtils
import javax.net.ssl.HttpsURLConnection

class DellDracRemoteDesktopActivity : BaseActivity() {

    private lateinit var serverInfo: Service
    private lateinit var webView: WebView
    private var authToken = ""
    private var sessionCookie = ""

    /**
     * Returns the response body as text; if the read fails, it only logs the status, so an error
     * and an empty body both yield an empty string.
     */
    private fun requestPath(path: String) : String {
            val url = "https://" + serverInfo.getField("hostname") + path
            val connection = SAUtils.openConnection(url, false) as HttpsURLConnection
            println(connection.url)
            connection.addRequestProperty("Accept", "application/json, text/plain, */*")
            // authToken and sessionCookie start empty, so before openSession succeeds these
            // headers go out with empty values.
            connection.addRequestProperty("XSRF-TOKEN", authToken)
            connection.addRequestProperty("Cookie", sessionCookie)
            var message = ""
            try {
                message = SAUtils.readStreamFully(connection.inputStream)
                Log.d("message", message)
            } catch (e1: Exception) {
                Log.d("Response message", connection.responseMessage)
                Log.d("Response code", connection.responseCode.toString())
            } finally {
                connection.disconnect()
            }
        return message
    }

    private fun createSessionAsync() {
        // Passes this activity to SAUtils.runAsync, so onCreate carries on without waiting for a
        // session.
        SAUtils.runAsync(CreateDracSessionTask(this))
    }

    private fun openSession() : Boolean {

        println("Creating session")

        val url = "https://" + serverInfo.getField("hostname") + "/sysmgmt/2015/bmc/session"
        val connection = SAUtils.openConnection(url, false) as HttpsURLConnection
        connection.addRequestProperty("Accept", "application/json, text/plain, */*")
        connection.addRequestProperty("user", "root")
        connection.addRequestProperty("password", "PASSWORD_PLACEHOLDER")
        connection.requestMethod = "POST"

        try {
            val response = connection.inputStream
            val message = SAUtils.readStreamFully(response)

            Log.d("message", message)

            // getHeaderField gives null when the header is absent, and assigning that to the
            // non-null field throws. That lands in the catch, so the method returns false.
            authToken = connection.getHeaderField("XSRF-TOKEN")



            for(x in connection.headerFields)
                println(x.key + " - " + x.value)

            val cookie = connection.getHeaderField("Set-Cookie")
            // Keeps only the name=value part before the first semicolon, so "id=abc; path=/"
            // becomes "id=abc". A cookie with no semicolon makes indexOf return -1, substring
            // throws and the method returns false.
            sessionCookie = cookie.substring(0, cookie.indexOf(";"))


            return true
        } catch (e1: Exception) {
            Log.d("Response message", runCatching { connection.responseMessage }.getOrNull() ?: e1.toString())
            Log.d("Response code", runCatching { connection.responseCode.toString() }.getOrDefault("none"))
            return false
        } finally {
            connection.disconnect()
        }
    }


    fun getWebView(): WebView {
        return webView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_oob_remote_desktop)

        // This must come before createSessionAsync, since the session code reads the hostname from
        // serverInfo.
        serverInfo = this.intent.getSerializableExtra("serverInfo") as Service

        showProgress("Loading")

        // The background work starts before webView is assigned below, and getWebView throws if it
        // is reached before that assignment.
        createSessionAsync()


        webView = findViewById(R.id.webView)
        webView.webChromeClient = RemoteDesktopChromeClient()
        webView.webViewClient = RemoteDesktopWebViewClient()
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT
        webSettings.domStorageEnabled = true
        // Windows that page scripts open are handled by the WebChromeClient set above.
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.setSupportMultipleWindows(true)
    }

}
