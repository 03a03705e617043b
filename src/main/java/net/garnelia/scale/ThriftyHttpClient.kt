package net.garnelia.scale

import com.microsoft.thrifty.transport.Transport
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import net.garnelia.utils.ITmanUtils

/**
 * Thrift transport over HTTP: writes are buffered, flush() POSTs them to the url as one request,
 * and the reads that follow return the reply's body. Clusters usually have self-signed
 * certificates, so any certificate is accepted.
 */
class ThriftyHttpClient(private val url: String) : Transport() {
    private val request = ByteArrayOutputStream()
    private var response: InputStream = ByteArrayInputStream(ByteArray(0))

    override fun read(buffer: ByteArray, offset: Int, count: Int): Int {
        return response.read(buffer, offset, count)
    }

    override fun write(buffer: ByteArray, offset: Int, count: Int) {
        request.write(buffer, offset, count)
    }

    override fun flush() {
        val body = request.toByteArray()
        request.reset()
        val connection = ITmanUtils.createHTTPConnection(url, true)
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-thrift")
            connection.setRequestProperty("Accept", "application/x-thrift")
            connection.outputStream.use { it.write(body) }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP " + connection.responseCode + " " + connection.responseMessage)
            }
            response = ByteArrayInputStream(ITmanUtils.readStreamFullyBytes(connection.inputStream))
        } finally {
            connection.disconnect()
        }
    }

    override fun close() {
        request.reset()
    }
}
