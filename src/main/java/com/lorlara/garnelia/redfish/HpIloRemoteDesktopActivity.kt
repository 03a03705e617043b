/*
 * Logs in to the host's JSON login endpoint to get a session key, and can read the console
 * WebSocket endpoint with that key. onCreate reads serverInfo from the intent and passes
 * CreateIloSessionTask to SAUtils.runAsync. login stores session_key in sessionKey, and
 * readWebSocketResponse sends it as a cookie together with WebSocket upgrade headers. Both network
 * methods log their errors and carry on, leaving sessionKey or the returned text empty. finish
 * starts CloseIloSessionTask before super.finish, and only when a key exists.
 */
package com.lorlara.garnelia.redfish

import android.os.Bundle
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lorlara.garnelia.BaseActivity
import com.lorlara.garnelia.R
import com.lorlara.garnelia.Service
import com.lorlara.garnelia.utils.SAUtils
import java.nio.charset.Charset

class HpIloRemoteDesktopActivity : BaseActivity() {

    private lateinit var serverInfo: Service
    private var sessionKey = ""

    /**
     * On any failure sessionKey keeps its value, so an empty key means no login has succeeded.
     */
    fun login() {
        val url = "https://" + serverInfo.getField("hostname") + "/json/login_session"
        val connection = SAUtils.openConnection(url, false)
        // The method must be set before outputStream is requested, because connecting fixes it.
        connection.requestMethod = "POST"
        connection.addRequestProperty("Accept", "application/json, text/javascript, */*; q=0.01")

        try {
            val body = JsonObject()
            body.addProperty("method", "login")
            body.addProperty("password", "PASSWORD_PLACEHOLDER")
            body.addProperty("user_login", "Administrator")

            val outputStream = connection.outputStream

            val jsonStr = Gson().toJson(body);

            outputStream.write(jsonStr.toByteArray(Charset.forName("UTF-8")));

            // Reading inputStream sends the written body and waits for the reply.
            val responseStr = SAUtils.readStreamFully(connection.inputStream)

            val obj = JsonParser().parse(responseStr)
            // This throws if the reply is not a JSON object or lacks session_key; the catch then
            // logs, and sessionKey stays empty.
            sessionKey = obj.asJsonObject.get("session_key").asString


        } catch (e1: Exception) {
            // runCatching stops the logging from throwing when no response arrived; it falls back
            // to the exception text or "none".
            Log.d("Response message", runCatching { connection.responseMessage }.getOrNull() ?: e1.toString())
            Log.d("Response code", runCatching { connection.responseCode.toString() }.getOrDefault("none"))
        } finally {
            connection.disconnect()
        }
    }

    private fun readWebSocketResponse() : String {
        val url = "https://" + serverInfo.getField("hostname") + "/wss/ircport"
        val connection = SAUtils.openConnection(url, false)
        connection.addRequestProperty("Accept", "*/*")
        // The sessionKey part is empty if login has not yet succeeded.
        connection.addRequestProperty("Cookie", "sessionLang=en; irc=last%3Dhtml5; UserPref=pm_power_unit%3Dbtus%2Cfed_current_group%3DDEFAULT%2Ckbd_type%3Den; sessionUrl=https%253A%2F%2F192.168.1.208%2F; sessionKey=${sessionKey}")
        connection.addRequestProperty("Sec-WebSocket-Key", "mrWJAcavWrXxBtJobxdnMA==")
        connection.addRequestProperty("Sec-WebSocket-Version", "13")
        connection.addRequestProperty("Sec-WebSocket-Extensions", "permessage-deflate")
        connection.addRequestProperty("Accept-Encoding", "gzip, deflate, br")
        connection.addRequestProperty("Upgrade", "websocket")
        connection.addRequestProperty("DNT", "1")
        connection.addRequestProperty("Connection", "keep-alive, Upgrade")
        connection.addRequestProperty("Pragma", "no-cache")
        connection.addRequestProperty("Cache-Control", "no-cache")

        var message = ""
        try {
            message = SAUtils.readStreamFully(connection.inputStream)

            println("message received: " + message)
            for(x in connection.headerFields)
                println(x.key + " - " + x.value)

        } catch (e1: Exception) {
            Log.d("Response message", runCatching { connection.responseMessage }.getOrNull() ?: e1.toString())
            Log.d("Response code", runCatching { connection.responseCode.toString() }.getOrDefault("none"))
        } finally {
            // The status is logged here whether or not the read worked, and errors are ignored so
            // that disconnect still runs.
            try {
                Log.d("Response message", connection.responseMessage)
                Log.d("Response code", connection.responseCode.toString())
            } catch (e2: Exception) {
            }
            connection.disconnect()
        }

        // Empty if the read failed.
        return message

    }

    fun loginAsync() {
        SAUtils.runAsync(CreateIloSessionTask(this))
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_oob_remote_desktop)

        serverInfo = this.intent.getSerializableExtra("serverInfo") as Service

        // Because the task runs through runAsync, sessionKey can still be empty after onCreate
        // returns.
        loginAsync()

    }

    override fun finish() {
        // If login has not finished, the key is still empty and no close task is started.
        if (sessionKey.isNotEmpty())
            SAUtils.runAsync(CloseIloSessionTask(this))

        super.finish()
    }

    fun getSessionKey() : String {
        return this.sessionKey
    }

    fun getServerInfo() : Service {
        return this.serverInfo
    }

}
