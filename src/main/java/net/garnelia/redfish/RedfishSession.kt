/*
 * Holds the connection settings and session credentials for a Redfish management endpoint, and
 * sends JSON HTTP requests to it. login posts the user name and password to the Sessions
 * collection and keeps the returned token and logout location. When isDRAC is set, login also
 * opens a web-interface session, keeping its cookie, XSRF and ST2 values in fields and in
 * serverInfo through ServiceStore. sendRequest and its GET, PATCH and POST wrappers attach the
 * token, log in again once on a 401 and turn error bodies into IOException through checkError,
 * while sendDRACRequest authenticates with the cookie fields instead. hostname must be set, for
 * example by configHostname, before any request, since every URL is built from httpProtocol,
 * hostname and port.
 */
package net.garnelia.redfish

import android.util.Log
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.Serializable
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.garnelia.services.Service
import net.garnelia.services.ServiceStore
import net.garnelia.utils.ITmanUtils
import net.garnelia.utils.getArray
import net.garnelia.utils.getObject
import net.garnelia.utils.getString

class RedfishSession: Serializable {
    var httpProtocol: String = "https"
    var port = 443
    var hostname: String? = null
    var userName: String? = null
    var password: String? = null
    var cookie: String? = null
    /**
     * Used only by login, as the prefix of the exception thrown for an unexpected response code.
     */
    var invalidServerMessage: String = "Invalid server response, perhaps this is not a valid server."
    /**
     * Set by login from the Location header; logout sends its DELETE only when this is non-null.
     */
    private var logoutPath: String? = null
    var managerPath: String? = null
    var systemPath: String? = null
    var chassisPath: String? = null
    /**
     * When true, login also calls loginDRAC and logout also calls logoutDRAC.
     */
    var isDRAC: Boolean = false
    var authToken: String? = null
    var xsrfToken: String? = null
    /**
     * Set only by loginDRAC8; when non-null, logoutDRAC switches to /data/logout and
     * sendDRACRequest adds an ST2 header.
     */
    var st2: String? = null
    /**
     * login stores the token here when it is non-null, but loginDRAC and loginDRAC8 dereference it
     * with !!, so a DRAC login with no serverInfo fails inside their catch blocks.
     */
    var serverInfo: Service? = null

    // ----------------------------------

    private fun checkError(jsonObject: JsonObject)
    {
        // A body without an "error" key passes silently; an error whose text contains "Success"
        // also passes, so for example a MessageId of "Base.1.0.Success" does not throw.
        if (jsonObject.has("error"))
        {
            if (jsonObject.get("error").asJsonObject.has("@Message.ExtendedInfo")) {
                val extendedInfo = jsonObject.getObject("error").getArray("@Message.ExtendedInfo")
                var messageId = ""
                // Only the first ExtendedInfo entry is inspected, and the array must contain at
                // least one element.
                val messageObj = extendedInfo.getObject(0)
                if(messageObj.has("MessageId")) messageId = messageObj.getString("MessageId")
                // If both spellings are present, "MessageID" wins because it is checked last; if
                // neither is present, the empty messageId does not contain "Success" and an
                // IOException with an empty message is thrown.
                if(messageObj.has("MessageID")) messageId = messageObj.getString("MessageID")
                if (!messageId.contains("Success"))
                    throw IOException(messageId)
            }
            else
            {
                // Without ExtendedInfo, the error object's "Message" text decides whether to
                // throw.
                val message = jsonObject.get("error").asJsonObject.getString("Message")
                if (!message.contains("Success"))
                    throw IOException(message)
            }
        }
    }

    fun configHostname(newHostname: String) {
        when {
            newHostname.startsWith("https://") -> {
                hostname = newHostname.substring(8)
                httpProtocol = "https"
                port = 443
            }
            newHostname.startsWith("http://") -> {
                hostname = newHostname.substring(7)
                httpProtocol = "http"
                port = 80
            }
            else ->                 // Default to HTTPS if no protocol is provided
            {
                hostname = newHostname
                port = 443
                httpProtocol = "https"
            }
        }

        // Remove any path after the hostname
        if (hostname!!.contains("/")) hostname = hostname!!.substring(0, hostname!!.indexOf("/"))

        // If the hostname contains ":", extract the port number
        if (hostname!!.contains(":")) {
            // The path is cut first so only host and port remain here; the port is the text
            // between the first and second colon, and the explicit port overrides the scheme
            // default.
            port = ITmanUtils.parseInt(hostname!!.split(":").toTypedArray()[1])
            hostname = hostname!!.substring(0, hostname!!.indexOf(":")) // Remove port from hostname
        }
    }

    /**
     * Each member is fetched in the caller's coroutine context, and only the list append and
     * adapter notification move to the main thread, so the inserted position always equals
     * list.size - 1 after the add.
     */
    suspend fun loadMembers(obj: JsonObject, list: ArrayList<JsonObject>, adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>) {
        val members = obj.getArray("Members")
        for (element in members) {
            val member = element.asJsonObject
            val memberJsonObject = sendGetRequest(member.getString("@odata.id"))
            withContext(Dispatchers.Main)
            {
                list.add(memberJsonObject)
                adapter.notifyItemInserted(list.size - 1)
            }
        }
    }

    @Synchronized
    fun login() {
        Log.i(REDFISH_LOG_TAG, "Login.")
        val connection = ITmanUtils.createHTTPConnection("$httpProtocol://$hostname:$port" + "/redfish/v1/Sessions/", true)
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept", "application/json")

        connection.setRequestMethod("POST")

        val jsonObject = JsonObject()
        jsonObject.addProperty("UserName", userName)
        jsonObject.addProperty("Password", password)
        connection.doOutput = true
        // The credentials go as a JSON body of the form {"UserName":...,"Password":...}.
        connection.outputStream.write(jsonObject.toString().toByteArray(Charsets.UTF_8))

        Log.i(REDFISH_LOG_TAG, connection.requestMethod + " " + connection.url + " ResponseCode: " + connection.responseCode)

        // Only 201 counts as a successful session creation; any other code ends in an exception.
        if(connection.responseCode == 201) {
            Log.d(REDFISH_LOG_TAG, "Response message" + ITmanUtils.readStreamFully(BufferedInputStream(connection.inputStream)))
            // Login successful, store the session token
            val token = connection.getHeaderField("X-Auth-Token")
            if( serverInfo != null ) serverInfo!!.setProperty("session", token)
            authToken = token
            val location = connection.getHeaderField("Location")
            logoutPath = "/redfish/" + location.substringAfter("/redfish/")
            if (isDRAC) {
                // Runs after authToken is stored, because loginDRAC8 copies authToken into
                // xsrfToken.
                loginDRAC()
            }
        } else {
            if(connection.responseCode == 401) {
                throw IOException("Invalid Username or Password")
            } else {
                val response = connection.errorStream.readBytes().toString(Charsets.UTF_8)
                Log.i(REDFISH_LOG_TAG, response)
                val contentType: String = connection.getHeaderField("Content-Type")
                // A JSON error body may throw a more specific message through checkError;
                // otherwise the generic message with the code is thrown.
                if (contentType.startsWith("application/json"))
                {
                    val jsonResponse = JsonParser.parseString(response).asJsonObject
                    checkError(jsonResponse)
                }
                throw IOException(invalidServerMessage + " Code: " + connection.responseCode)
            }
        }
    }

    /**
     * isLogin marks the retry after a re-login, so a second 401 is not retried but handled by the
     * >= 300 branch as an error.
     */
    @Synchronized
    fun sendRequest(path: String, httpMethod: String, jsonObject: JsonObject?, isLogin: Boolean): JsonObject {
        val fullURL = "$httpProtocol://$hostname:$port" + path
        val connection = ITmanUtils.createHTTPConnection(fullURL, true)
        Log.d(REDFISH_LOG_TAG, "Redfish " + httpMethod + ": " + fullURL)
        connection.setRequestProperty("X-Auth-Token", authToken)
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestMethod(httpMethod)
        // Set the output (for POST and PATCH) if present
        if (jsonObject != null) {
            Log.i(REDFISH_LOG_TAG, jsonObject.toString())
            connection.doOutput = true
            connection.outputStream.write(
                jsonObject.toString().toByteArray(Charsets.UTF_8)
            )
        }

        Log.d(REDFISH_LOG_TAG, connection.responseCode.toString())

        // Handle response codes
        if (connection.responseCode == 401 && !isLogin) {
            // 401: Unauthorized, attempt to re-login
            login()
            // The retry repeats the same path, method and body with the refreshed authToken.
            return sendRequest(path, httpMethod, jsonObject, true)
        }
        else if (connection.responseCode == 403) {
            val jsonResponse = connection.errorStream.readBytes().toString(Charsets.UTF_8)
            Log.d(REDFISH_LOG_TAG, jsonResponse)
            // The 403 body is only logged; callers always get this fixed message.
            throw IOException("You do not have permission to perform this operation.")
        }
        else if (connection.responseCode >= 300) {
            // Read the error stream
            val response = connection.errorStream.readBytes().toString(Charsets.UTF_8)
            Log.d(REDFISH_LOG_TAG, response)

            // Check the content type before trying to parse as JSON
            if (connection.getHeaderField("Content-Type").startsWith("application/json")) {
                val jsonResponse = JsonParser.parseString(response).asJsonObject
                checkError(jsonResponse)
            }

            // Reached when checkError did not throw, including non-JSON error bodies.
            throw IOException("Invalid HTTP Response Code " + connection.responseCode)
        }
        val response = connection.inputStream.readBytes().toString(Charsets.UTF_8);
        // A 204 or an empty body yields an empty JsonObject; a success body that carries an
        // "error" key can still throw through checkError.
        if (connection.responseCode != 204 && response.isNotEmpty()) {
            val result = JsonParser.parseString(response)
            checkError(result.asJsonObject)
            return result.asJsonObject
        }

        return JsonObject()
    }

    /**
     * The default endpoint is a DELETE of the bmc session, replaced by a GET of /data/logout when
     * st2 is set; the headers below apply to whichever connection was chosen, and failures are
     * only logged.
     */
    private fun logoutDRAC(){
        //Only performs logout given the appropriate session details are found
        //aka, this can only be performed once a successful completion of loginDRAC has been observed (or the respective stored values have been found)
        if(cookie == null) return
        var connection = ITmanUtils.createHTTPConnection(httpProtocol + "://" + hostname + ":" + port + "/sysmgmt/2015/bmc/session", true)
        connection.setRequestMethod("DELETE")

        if(st2 != null) {
            connection = ITmanUtils.createHTTPConnection(httpProtocol + "://" + hostname + ":" + port + "/data/logout", true)
            connection.setRequestMethod("GET")
            connection.setRequestProperty("ST2", st2)
        }

        connection.setRequestProperty("Content-Type","image/png")
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Cookie", cookie)
        connection.setRequestProperty("XSRF-TOKEN", xsrfToken)
        try {
            Log.d("DRAC", connection.responseCode.toString())
        } catch (e: Exception) {
            Log.w(REDFISH_LOG_TAG, Log.getStackTraceString(e))
        }
    }

    /**
     * Blocking variant that fetches members in array order; an exception from any fetch propagates
     * and the partly filled list is discarded.
     */
    fun loadMembers(obj: JsonObject): List<JsonObject> {
        val members: MutableList<JsonObject> = ArrayList()
        for (member in obj.getArray("Members")) {
            val curMember = member.asJsonObject
            members.add(sendGetRequest(curMember.getString("@odata.id")))
        }
        return members
    }

    /**
     * Credentials are sent as "user" and "password" headers; a 401 falls back to loginDRAC8, and
     * all exceptions are logged and swallowed, so login still succeeds with only the Redfish
     * token.
     */
    @Synchronized
    fun loginDRAC(){

        val connection = ITmanUtils.createHTTPConnection("$httpProtocol://$hostname:$port" + "/sysmgmt/2015/bmc/session", true)

        connection.requestMethod = "POST"
        connection.setRequestProperty("Content-Type","application/json")
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("user", userName)
        connection.setRequestProperty("password", password)

        try {
            connection.connect()
            Log.d("Response", connection.responseMessage + " - " + connection.responseCode)
            if (connection.responseCode == 401) {
                    // Fall back to the legacy iDRAC login
                    loginDRAC8()
            } else {
                // The session values are kept in memory and also saved with serverInfo through
                // ServiceStore.
                xsrfToken = connection.getHeaderField("XSRF-TOKEN")
                cookie = connection.getHeaderField("Set-Cookie")
                serverInfo!!.setProperty("cookie", cookie)
                serverInfo!!.setProperty("xsrf", xsrfToken)
                ServiceStore.save(serverInfo)
            }
        } catch(e : Exception) {
            Log.w(REDFISH_LOG_TAG, Log.getStackTraceString(e))
        }
    }

    /**
     * Sends the credentials as a URL-encoded form body, so "a b" is sent as "a+b"; exceptions are
     * logged, not thrown.
     */
    @Synchronized
    fun loginDRAC8(){
        //Legacy iDRAC login through /data/login, used when loginDRAC is rejected

        val connection = ITmanUtils.createHTTPConnection("$httpProtocol://$hostname:$port" + "/data/login", true)

        connection.requestMethod = "POST"
        connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded")
        connection.setRequestProperty("Accept", "application/json")
        try {
            connection.doOutput = true
            connection.outputStream.write(
                "user=${URLEncoder.encode(userName, "utf-8")}&password=${URLEncoder.encode(password, "utf-8")}".toByteArray(
                    Charsets.UTF_8))
            Log.d(REDFISH_LOG_TAG, connection.responseCode.toString())

            Log.d("Response", connection.responseMessage + " - " + connection.responseCode)

            cookie = connection.getHeaderField("Set-Cookie")
            // No separate XSRF value is read here; the Redfish session token is reused.
            xsrfToken = authToken
            val bodyText = connection.inputStream.readBytes().toString(Charsets.UTF_8)
            Log.d("Body", bodyText)
            // Takes the text after "ST2=" up to the next "<": "a ST2=abc<b" gives "abc". If "ST2="
            // is absent, st2 is set to null.
            st2 = if (bodyText.contains("ST2=")) bodyText.substringAfter("ST2=").substringBefore("<") else null
            serverInfo!!.setProperty("cookie", cookie)
            serverInfo!!.setProperty("xsrf", xsrfToken)
            serverInfo!!.setProperty("ST2", st2)
            ServiceStore.save(serverInfo)
        } catch(e : Exception) {
            Log.w(REDFISH_LOG_TAG, Log.getStackTraceString(e))
        }
    }


    /**
     * The DRAC session is closed before the Redfish session; errors from either are printed or
     * logged and never thrown, and the stored token and cookie fields are left unchanged.
     */
    fun logout() {
        //Handle iDRAC calls
        if(isDRAC) logoutDRAC()
        if (logoutPath != null) {

          try {
                val connection = ITmanUtils.createHTTPConnection("$httpProtocol://$hostname:$port" + logoutPath, true)
                connection.setRequestProperty("X-Auth-Token", authToken)
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestMethod("DELETE")

                Log.d(REDFISH_LOG_TAG, "Logout response" + ITmanUtils.readStreamFully(connection.inputStream))

                connection.disconnect()

            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Unlike sendRequest, the status code is never checked and no re-login is attempted; the
     * response must parse as a JSON object, or Gson's asJsonObject throws.
     */
    @Throws(IOException::class)
    @Synchronized
    fun sendDRACRequest(path: String, httpMethod: String, jsonObject: JsonObject?): JsonObject {
        //Send a request to the iDRAC web API using the DRAC session cookie
        val fullURL = "$httpProtocol://$hostname:$port$path"

        val connection = ITmanUtils.createHTTPConnection(fullURL, true)
        connection.setRequestMethod(httpMethod)
        connection.setRequestProperty("Content-Type","application/json")
        connection.setRequestProperty("Cookie", cookie)
        connection.setRequestProperty("XSRF-TOKEN", xsrfToken)

        //For older generation iDRAC methods
        if(st2 != null) connection.setRequestProperty("ST2", st2)

        // Set the output (for POST and PATCH) if present
        if (jsonObject != null) {
            Log.i(REDFISH_LOG_TAG, jsonObject.toString())
            connection.doOutput = true
            connection.outputStream.write(
                jsonObject.toString().toByteArray(Charsets.UTF_8)
            )
        }

        val outputJson = JsonParser.parseReader(
            InputStreamReader(connection.inputStream, Charsets.UTF_8)
        )
        Log.i(REDFISH_LOG_TAG, "Output: $outputJson")

        return outputJson.asJsonObject

    }

    /**
     * The wrappers pass isLogin = false, so a 401 triggers exactly one re-login and retry.
     */
    fun sendGetRequest(path: String): JsonObject {
        return sendRequest(path, "GET", null, false)
    }

    fun sendPatchRequest(path: String, obj: JsonObject): JsonObject {
        return sendRequest(path, "PATCH", obj, false)
    }

    fun sendPostRequest(path: String, obj: JsonObject): JsonObject {
        return sendRequest(path, "POST", obj, false)
    }

    companion object {
        const val REDFISH_LOG_TAG = "Redfish"
    }
}
