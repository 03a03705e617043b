/*
 * Small extension and top-level helpers for string building, Gson JSON lookups, Android view and
 * menu checks, Thrift struct headers and null-argument checks. They share no state and never call
 * one another; each works only on its receiver and arguments. The null checks use Kotlin's
 * Intrinsics.checkNotNullParameter, which throws when the value is null and puts the paired string
 * in the message as the parameter name.
 */
@file:JvmName("ThriftUtilsKt")

package net.garnelia.scale.thrift

import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import com.google.gson.JsonObject
import com.microsoft.thrifty.protocol.MessageMetadata
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.service.ServiceMethodCallback
import kotlin.jvm.internal.Intrinsics
import net.garnelia.vmware.VMwareException

/**
 * Subtracts a, multiplies by b, then adds c; for example, 5f.scaleAndOffset(1f, 2f, 3f) gives (5 -
 * 1) * 2 + 3 = 11.
 */
fun Float.scaleAndOffset(
    a: Float,
    b: Float,
    c: Float,
): Float {
    return (this - a) * b + c
}

/**
 * Sets the text view from the JSON string under key and then looks up id in parent. A missing key
 * makes Gson's get return null, so the call throws before the text changes.
 */
fun JsonObject.setTextAndFindView(
    key: String,
    view: TextView,
    parent: View,
    id: Int,
    ): View? {
    view.text = this.get(key).asString
    return parent.findViewById(id)
}

fun concatThree(
    a: String,
    b: String,
    c: String,
): String {
    return a + b + c
}

/**
 * The returned string holds the builder's whole content, not just the two appended values, and the
 * builder keeps them afterwards.
 */
fun StringBuilder.appendIntAndString(
    a: Int,
    b: String,
): String {
    this.append(a)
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
    tag: String,
    e: Exception,
): VMwareException {
    // The logged trace is the receiver's, while the returned wrapper holds e, which can be a
    // different exception.
    Log.e(tag, Log.getStackTraceString(this))
    return VMwareException(e)
}

/**
 * Checks the pairs (a, b), (c, d) and (e, f) in that order, so the first null among a, c and e
 * throws.
 */
fun checkNotNullArgs(
    a: String?,
    b: String?,
    c: String?,
    d: String?,
    e: ServiceMethodCallback<*>?,
    f: String?,
) {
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
    key: String,
    value: String,
): Boolean {
    return this.get(key).asString == value
}

fun Protocol.writeStructBegin(
    a: String?,
    b: MessageMetadata?,
    c: String?,
) {
    Intrinsics.checkNotNullParameter(this, a)
    Intrinsics.checkNotNullParameter(b, c)
    // This one-argument call resolves to Protocol's own member, not back into this extension.
    this.writeStructBegin(b!!.name)
}

fun MenuItem.menuItemTitleEquals(
    a: String?,
    b: String?,
): Boolean {
    Intrinsics.checkNotNullParameter(this, a)
    return this.title == b
}

/**
 * Always throws, so it never returns normally.
 */
fun fail() {
    throw NullPointerException()
}

/**
 * Ids outside 1 to 8, including 0 and negative ids, give the text "null" rather than a Kotlin
 * null.
 */
fun dimensionName(id: Int): String {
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
