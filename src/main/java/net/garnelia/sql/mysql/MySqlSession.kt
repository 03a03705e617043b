/*
 * Holds the app's MySQL connection; serverInfo and keychainItem must be assigned before connect.
 * connectToDatabase works out the host and port, routing through a local tunnel when the server
 * has an agent, and opens a JDBC connection to information_schema. The connection is stored in the
 * inherited connection field. getDatabases loads the database names into LiveData for observers.
 * The companion keeps one lazily created instance, and destroy drops it so the next access builds
 * a fresh session.
 */
package net.garnelia.sql.mysql

import android.util.Log
import androidx.annotation.Keep
import androidx.lifecycle.MutableLiveData
import com.google.gson.JsonObject
import com.mysql.jdbc.Driver
import java.net.URLEncoder
import java.sql.DriverManager
import net.garnelia.agents.TunnelManager
import net.garnelia.services.Service
import net.garnelia.sql.SqlSession

class MySqlSession : SqlSession() {
    /**
     * Each connect overwrites this with serverInfo's port, or with the tunnel port.
     */
    override var port: Int = 3306
    /**
     * Must hold "login" and "password" string members; reading it before assignment throws.
     */
    lateinit var keychainItem: JsonObject
    lateinit var serverInfo: Service

    override val defaultDatabase = "information_schema"
    val databases = MutableLiveData<List<String>>()

    fun connect() {
        connectToDatabase()
    }

    @Keep
    override fun connectToDatabase() {
        var host = serverInfo.getStringProperty("hostname")
        port = serverInfo.getIntProperty("port")
        // Servers reached through an agent are accessed via a local tunnel
        if (serverInfo.hasProperty("Agent")) {
            // The tunnel's local port replaces the remote one. For example, a server on 3306
            // behind an agent is reached at localhost on whatever port createTunnel returns.
            port = TunnelManager.createTunnel(
                serverInfo.getStringProperty("Agent"),
                serverInfo.getStringProperty("hostname"),
                port,
                "tcp"
            )
            host = "localhost"
        }
        // Instantiating the driver makes sure it is registered with DriverManager before
        // getConnection is called. A failed connect throws to the caller.
        Driver::class.java.newInstance()
        // Credentials are URL-encoded so characters like & or = in them cannot split the query
        // string. They are also passed again to getConnection.
        val url = "jdbc:mysql://$host:$port/$defaultDatabase?user=${URLEncoder.encode(keychainItem.get("login").asString, "UTF-8")}&password=${URLEncoder.encode(keychainItem.get("password").asString, "UTF-8")}&connectTimeout=25000" // 25 second timeout
        // Logs the URL only up to the password parameter.
        Log.d("SQLDebug", url.substringBefore("&password="))
        val connection = DriverManager.getConnection(url, keychainItem.get("login").asString, keychainItem.get("password").asString)
        this.connection = connection
    }

    override suspend fun getDatabases(fetch: Boolean) {
        // With fetch false and a cached list, this returns without querying; with fetch true, it
        // always re-queries.
        if (!fetch && databases.value != null) return
        val result = executeQuery("SHOW DATABASES")
        val dbs = mutableListOf<String>()
        while (result.next()) {
            // Column 1 of SHOW DATABASES is the database name.
            val db = result.getString(1)
            dbs.add(db)
        }
        // postValue, because this runs on the IO thread that made the query.
        databases.postValue(dbs)
    }

    companion object {
        private var ourInstance: MySqlSession? = null
        fun destroy() {
            if (ourInstance != null) {
                // Calls the session's own destroy inherited from SqlSession, then clears the
                // reference so that instance creates a new session.
                ourInstance!!.destroy()
                ourInstance = null
            }
        }

        /**
         * Created on first access and reused until destroy is called.
         */
        val instance: MySqlSession
            get() {
                if (ourInstance == null) {
                    ourInstance = MySqlSession()
                }
                return ourInstance!!
            }
    }
}
