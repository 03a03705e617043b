/*
 * Draws gray monospace line numbers in the left margin of an editable text view, then its text.
 * Each onDraw numbers only lines that start after a newline and widens the left padding for
 * three-digit counts so numbers and text don't overlap.
 */
package net.garnelia.terminal

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

class ScriptEditText : AppCompatEditText {

    private val paint: Paint
    private val rect: Rect
    constructor(context: Context, attr: AttributeSet) : super(context, attr) {
        paint = Paint(Paint.ANTI_ALIAS_FLAG)
        rect = Rect()
        paint.style = Paint.Style.FILL
        paint.color = Color.GRAY
        // The size is in pixels, so the 80-pixel padding below is fixed.
        paint.textSize = 48F
        paint.typeface = Typeface.MONOSPACE
    }

    override fun onDraw(canvas: Canvas) {

        // Number only lines that begin a new logical line, not wrapped continuations
        var currentLineNum = 1
        for (i in 0 until lineCount) {
            val bounds = getLineBounds(i, null)
            // getLineStart(i)-1 is the last character of the previous visual line; a newline there
            // marks line i as a new logical line, and the i == 0 check avoids index -1.
            if (i == 0 || text?.get(this.layout.getLineStart(i)-1) == '\n') {
                // rect keeps its default zero bounds, so numbers are drawn at x 0; y is the
                // baseline from getLineBounds.
                canvas.drawText("$currentLineNum", rect.left.toFloat(), bounds.toFloat(), paint)
                currentLineNum++
            }
        }
		// Left padding keeps the text clear of the numbers: 80 below 100 lines, one digit wider
		// from 100 to 999.
		var padding = 80
        // currentLineNum is one past the last number drawn, so 99 lines give 100 and take the
        // wider branch.
        if (currentLineNum < 100) {
			setPadding(padding, paddingTop, paddingRight, paddingBottom)
		} else if (currentLineNum in 100..999) {
			padding = 80 + paint.measureText("0").toInt()
			setPadding(padding, paddingTop, paddingRight, paddingBottom)
        } else if (currentLineNum in 1000..9999) {
			setPadding(padding, paddingTop, paddingRight, paddingBottom)
        } else if (currentLineNum in 1000..99999) {
			setPadding(padding, paddingTop, paddingRight, paddingBottom)
        }

        super.onDraw(canvas)

    }

}
