/*
 * Formats numbers as short axis labels. A minus sign is written first. The absolute value is then
 * divided by the largest threshold it strictly exceeds (a billion, a million or a thousand) and
 * followed by B, M or k. Doubles at or below 1000 are shown as whole numbers, or with one decimal
 * when at most 1. Longs at or below 1000 are shown unchanged. Parsing reads the whole string as a
 * double and returns null if it is not a number.
 */
package net.garnelia.custom

import java.text.FieldPosition
import java.text.NumberFormat
import java.text.ParsePosition

// Abbreviates large values with k/M/B suffixes
class GraphNumberFormat() : NumberFormat() {
    override fun format(number: Double, toAppendTo: StringBuffer, pos: FieldPosition): StringBuffer {
        if (number < 0) {
            toAppendTo.append('-')
        }
        val magnitude = Math.abs(number)
        val suffix : String
        if (magnitude > 1000000000.0) {
            // %.0f rounds, so 1,600,000 gives "2M".
            toAppendTo.append(String.format("%.0f", (magnitude / 1000000000)))
            suffix = "B"
        } else if (magnitude > 1000000.0) {
            toAppendTo.append(String.format("%.0f", (magnitude / 1000000)))
            suffix = "M"
        } else if (magnitude > 1000.0) {
            toAppendTo.append(String.format("%.0f", (magnitude / 1000)))
            suffix = "k"
        } else if (magnitude > 1) {
            suffix = String.format("%.0f", magnitude)
        } else {
            suffix = String.format("%.1f", magnitude)
        }
        toAppendTo.append(suffix)
        return toAppendTo
    }

    override fun format(number: Long, toAppendTo: StringBuffer, pos: FieldPosition): StringBuffer {
        val suffix : String
        if (number < 0) {
            toAppendTo.append('-')
        }
        val magnitude = Math.abs(number)
        if (magnitude > 1000000000) {
            // Integer division truncates, so 1,600,000 gives "1M" here.
            toAppendTo.append((magnitude / 1000000000))
            suffix = "B"
        } else if (magnitude > 1000000) {
            toAppendTo.append((magnitude / 1000000))
            suffix = "M"
        } else if (magnitude > 1000) {
            toAppendTo.append((magnitude / 1000))
            suffix = "k"
        } else {
            toAppendTo.append(magnitude)
            return toAppendTo
        }
        toAppendTo.append(suffix)
        return toAppendTo
    }

    override fun parse(source: String, parsePosition: ParsePosition): Number? {
        return source.toDoubleOrNull()
    }

}
