package net.garnelia.scale.thrift

import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import com.google.gson.JsonObject
import com.microsoft.thrifty.service.d_2
import dns.IndexedRecordFactory
import dns.Message
import dns.RecordFactory
import dns.RecordType
import dns.Resolver
import format.TextFormat
import java.io.IOException
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.jvm.internal.Intrinsics
import net.garnelia.vmware.VMwareException
import wire.MessageMetadata
import wire.Protocol

// Sends the query and waits up to the resolver's timeout for the answer.
@Throws(IOException::class)
fun awaitResolve(
    resolver: Resolver,
    request: Message,
): Message {
    try {
        // Waits at most resolver.timeout, converted to milliseconds. For example, a 5 s timeout
        // waits 5000 ms.
        val content = (resolver.sendAsync(request)
            .toCompletableFuture()
            .get(resolver.timeout.toMillis(), TimeUnit.MILLISECONDS))
        return content as Message
    } catch (e: ExecutionException) {
        val cause = e.cause
        // An IOException cause is rethrown unchanged so callers see the original error. Any other
        // cause is wrapped in a new IOException.
        if (cause is IOException) {
            throw (e.cause as IOException)
        }
        throw IOException(e.cause)
    } catch (e: InterruptedException) {
        // Catching InterruptedException clears the interrupt flag. Setting it again lets code
        // further up still see the interrupt.
        Thread.currentThread().interrupt()
        throw IOException(e)
    } catch (e: TimeoutException) {
        // The message gives the query name, its type mnemonic and the header id.
        throw IOException(
            ("Timed out while trying to resolve " +
                request.question().name + "/" +
                RecordType.toName(request.question().type) + ", id=" +
                request.header.id),
        )
    }
}

fun Float.scaleAndOffset(
    a: Float,
    b: Float,
    c: Float,
): Float {
    // Example: 5f.scaleAndOffset(2f, 3f, 1f) = (5 - 2) * 3 + 1 = 10.
    return (this - a) * b + c
}

fun JsonObject.setTextAndFindView(
    key: String,
    view: TextView,
    id: View,
    res: Int,
    ): View? {
    // With a missing key, get returns null and this line throws. The text is set before the view
    // is looked up.
    view.text = this.get(key).asString
    return id.findViewById(res)
}

fun concatThree(
    a: String,
    b: String,
    c: String,
): String {
    return a + b + c
}

fun StringBuilder.appendIntAndString(
    a: Int,
    b: String,
): String {
    this.append(a)
    // Returns the builder's whole contents, not only the two appended values. For example, "x"
    // then 1 and "y" gives "x1y".
    return this.append(b).toString()
}

fun StringBuilder.appendStringAndChar(
    a: String?,
    b: Char,
): String {
    this.append(a)
    return this.append(b).toString()
}

// Logs this exception's stack trace under the given tag and wraps the cause.
fun Exception.logAndWrapException(
    b: String,
    e: Exception,
): VMwareException {
    // Logs the trace of this exception, but wraps e, which may be a different exception.
    Log.e(b, Log.getStackTraceString(this))
    return VMwareException(e)
}

fun RecordType.Mnemonic.invokeAndCreate(
    a: Int,
    b: String,
    c: RecordFactory,
    id: Int,
): IndexedRecordFactory {
    // Adds a to this Mnemonic as a side effect, then returns a new IndexedRecordFactory for id.
    this.add(a, b, c)
    return IndexedRecordFactory(id)
}

fun checkNotNullArgs(
    a: String?,
    b: String?,
    c: String?,
    d: String?,
    e: d_2?,
    f: String?,
) {
    // Arguments come in (value, name) pairs. A null value throws, with the paired name in the
    // message.
    Intrinsics.checkNotNullParameter(a, b)
    Intrinsics.checkNotNullParameter(c, d)
    Intrinsics.checkNotNullParameter(e, f)
}

fun StringBuilder.appendFourStrings(
    a: String,
    b: String,
    c: String,
    d: String,
) {
    this.append(a)
    this.append(b)
    this.append(c)
    this.append(d)
}

fun JsonObject.jsonStringEquals(
    a: String,
    b: String,
): Boolean {
    // A missing key throws here instead of returning false.
    return this.get(a).asString == b
}

fun Protocol.writeI64Field(
    a: Long,
    b: Byte,
    c: Int,
) {
    // Ends the current field and opens the next one. The caller must already be inside an i64
    // field and must write and close the field opened here.
    this.writeI64(a)
    this.writeFieldEnd()
    this.writeFieldBegin(b, c)
}

fun Protocol.writeStringStruct(a: String) {
    // Closes the last field and the whole struct, so this string must be the struct's final field.
    this.writeString(a)
    this.writeFieldEnd()
    this.writeFieldStop()
    this.writeStructEnd()
}

fun Protocol.writeStringField(
    a: String,
    b: Byte,
    c: Int,
) {
    // Ends the current string field and opens the next one, which the caller must write and close.
    this.writeString(a)
    this.writeFieldEnd()
    this.writeFieldBegin(b, c)
}

fun Protocol.writeStructBegin(
    a: String?,
    b: MessageMetadata?,
    c: String?,
) {
    Intrinsics.checkNotNullParameter(this, a)
    Intrinsics.checkNotNullParameter(b, c)
    this.readStructBegin()
}

fun MenuItem.menuItemTitleEquals(
    a: String?,
    b: String?,
): Boolean {
    Intrinsics.checkNotNullParameter(this, a)
    return this.title == b
}

fun Protocol.writeFieldStart(
    a: String?,
    b: Byte,
    c: Int,
) {
    Intrinsics.checkNotNullParameter(this, a)
    // Opens a struct and its first field in one step. The caller writes the field value next.
    this.writeStructBegin()
    this.writeFieldBegin(b, c)
}

fun _values(): IntArray {
    return TextFormat.ordinals(11)
}

fun fail() {
    // Always throws, never returns.
    throw NullPointerException()
}

fun dimensionName(id: Int): String {
    // Ids start at 1. Any other id returns the text "null", not a null reference.
    return when (id) {
        1 -> "UNKNOWN"
        2 -> "HORIZONTAL_DIMENSION"
        3 -> "VERTICAL_DIMENSION"
        4 -> "LEFT"
        5 -> "RIGHT"
        6 -> "TOP"
        7 -> "BOTTOM"
        8 -> "BASELINE"
        else -> "null"
    }
}
