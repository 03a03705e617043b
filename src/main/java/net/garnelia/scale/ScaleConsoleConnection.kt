/*
 * Bridges a local VNC viewer to a node's console websocket. listen() opens a server socket on a
 * free port, starts RemoteDesktopActivity aimed at localhost on that port and waits for the viewer
 * to connect; only then does connectToConsole() open the wss connection. Once that connection
 * opens, a coroutine reads viewer bytes, Base64-encodes them and sends them as text frames.
 * onMessage decodes incoming text and writes the raw bytes back to the viewer. close() and the
 * websocket callbacks cancel the pump and release whichever sockets have been set.
 */
package net.garnelia.scale

import android.content.Intent
import android.util.Base64
import android.util.Log

import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.security.GeneralSecurityException
import java.security.cert.X509Certificate

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import net.garnelia.BaseActivity
import net.garnelia.GarneLiaApp
import net.garnelia.remotedesktop.RemoteDesktopActivity
import net.garnelia.services.Service

import org.java_websocket.client.WebSocketClient
import org.java_websocket.drafts.Draft
import org.java_websocket.drafts.Draft_6455
import org.java_websocket.handshake.ClientHandshakeBuilder
import org.java_websocket.handshake.ServerHandshake

class ScaleConsoleConnection {

    /**
     * host, sessionId, nodeUuid and vmId are lateinit, so all four must be assigned before
     * listen(); connectToConsole() reads them to build the URL and headers.
     */
    lateinit var host: String
    var port = 443
    lateinit var sessionId: String
    lateinit var nodeUuid: String
    lateinit var vmId: String

    /**
     * Assigned inside the coroutine in connectToConsole(), so it stays uninitialized until that
     * coroutine runs; close() checks for this first.
     */
    internal lateinit var ws: WebSocketClient

    /**
     * Set by accept() in listen() before connectToConsole() runs, so onOpen and onMessage can use
     * it without a check.
     */
    internal lateinit var viewerSocket: Socket

    private lateinit var listenSocket: ServerSocket

    /**
     * Initialized only in onOpen, which is why onClose and onError test isInitialized before
     * cancelling it.
     */
    internal lateinit var sendJob: Job

    private fun connectToConsole() {

        // Extends the RFC 6455 draft so every handshake carries the session cookie, the binary
        // subprotocol and the deflate extension.
        val draft = object : Draft_6455() {
            override fun postProcessHandshakeRequestAsClient(request: ClientHandshakeBuilder): ClientHandshakeBuilder {
                super.postProcessHandshakeRequestAsClient(request)
                request.put("Sec-WebSocket-Protocol", "binary")
                request.put("Cookie", "sessionID=$sessionId")
                request.put("Sec-WebSocket-Extensions", "permessage-deflate")
                return request
            }
            // WebSocketImpl works on a copy of the draft; the copy must keep the headers added above.
            override fun copyInstance(): Draft = this
        }

        CoroutineScope(Dispatchers.Default).launch {
            // The session id is sent twice: as a query parameter here and as the Cookie header set
            // in the draft.
            ws = object : WebSocketClient(URI("wss://$host:$port/node/$nodeUuid/console?sessionID=$sessionId&vm=$vmId"), draft) {
                override fun onOpen(handshakedata: ServerHandshake?) {
                    Log.i("Scale", "Open ${handshakedata?.httpStatusMessage} ${handshakedata?.httpStatus} ${String(handshakedata?.content ?: ByteArray(0), Charsets.UTF_8)}")
                    // Forward everything the local viewer sends to the console websocket
                    sendJob = CoroutineScope(Dispatchers.Default).launch {
                        try {
                            while (isActive) {
                                // Each read gets a fresh 65536-byte buffer; only the first len
                                // bytes are encoded.
                                val buf = ByteArray(0x10000)
                                val len = viewerSocket.getInputStream().read(buf)
                                // A negative count means the viewer closed its end, so the loop
                                // stops without closing the websocket.
                                if (len < 0)
                                    break
                                if (ws.isOpen)
                                    // Base64.DEFAULT inserts line breaks, and onMessage decodes
                                    // with the same flag.
                                    ws.send(String(Base64.encode(buf, 0, len, Base64.DEFAULT), Charsets.UTF_8))
                                else
                                    break
                            }
                        } catch (ex: Exception) {
                            Log.e("Scale", Log.getStackTraceString(ex))
                            // Inside the websocket object this resolves to the client's own
                            // close(), not the outer class's, so it ends the websocket and leads
                            // to onClose.
                            close()
                        }
                    }
                }
                override fun onMessage(message: String?) {
                    // Each text frame is decoded in full and written straight to the viewer, on
                    // the websocket's callback thread.
                    viewerSocket.getOutputStream().write(Base64.decode(message, Base64.DEFAULT))
                }
                override fun onClose(code: Int, reason: String?, remote: Boolean) {
                    Log.i("Scale", "Close $reason - $code")
                    // The session is closed only if onOpen has run; a close before the connection
                    // opened leaves ScaleSession untouched.
                    if (this@ScaleConsoleConnection::sendJob.isInitialized) {
                        sendJob.cancel(null)
                        ScaleSession.getInstance().close()
                    }
                }
                // Unlike onClose, an error cancels the pump but does not close the session.
                override fun onError(ex: Exception?) {
                    Log.e("Scale", Log.getStackTraceString(ex))
                    if (this@ScaleConsoleConnection::sendJob.isInitialized) {
                        sendJob.cancel(null)
                    }
                }
            }

            var sslContext: SSLContext? = null
            try {
                sslContext = SSLContext.getInstance("TLS")
                // Accept the cluster's certificate without verification
                sslContext.init(null, arrayOf<TrustManager>(object : X509TrustManager {
                    override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) {}
                    override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {}
                    override fun getAcceptedIssuers(): Array<X509Certificate>? { return null }
                }), null)
            }
            catch (gsex: GeneralSecurityException) {
                Log.e("Scale", Log.getStackTraceString(gsex))
            }
            val sslSocketFactory: SSLSocketFactory = (sslContext?.socketFactory)!!

            // The socket factory must be set before connect() to take effect.
            ws.setSocketFactory(sslSocketFactory)
            ws.connect()
        }
    }

    /**
     * accept() blocks the calling thread until the viewer connects, so this returns only after the
     * bridge is started or has failed.
     */
    suspend fun listen() {
        try {
            // Port 0 asks the system for any free port, which is then passed to the viewer below.
            listenSocket = ServerSocket(0)
            Log.i("Scale", "Listening on port: ${listenSocket.localPort}")
            val server = Service()
            server.setProperty("type", "vnc")
            server.setProperty("hostname", "localhost")
            server.setProperty("port", listenSocket.localPort)
            // The property is set with a null value, not left unset.
            server.setProperty("skipauth", null)

            val intent = Intent(GarneLiaApp.currentActivity, RemoteDesktopActivity::class.java)
            intent.putExtra("serverInfo", server)

            (GarneLiaApp.currentActivity as BaseActivity).launchActivity(intent) { _, _ ->
                ScaleSession.getInstance().deleteConsoleConnection()
            }
            // This accepts a single connection; later viewer connections to the port are never
            // accepted.
            viewerSocket = listenSocket.accept()

            connectToConsole()
        }
        catch (ex: Exception) {
            Log.e("Scale", Log.getStackTraceString(ex))
            // Any failure here releases whatever sockets were already created.
            close()
        }
    }

    /**
     * Each resource is checked with isInitialized, so this can be called at any stage. Exceptions
     * are swallowed, so a failure on one step skips the steps after it.
     */
    fun close() {
        try {
            if (::sendJob.isInitialized) sendJob.cancel(null)
            if (::ws.isInitialized && ws.isOpen) ws.close()
            if (::viewerSocket.isInitialized) viewerSocket.close()
            if (::listenSocket.isInitialized) listenSocket.close()
        } catch (ex: Exception) {
        }
    }
}
