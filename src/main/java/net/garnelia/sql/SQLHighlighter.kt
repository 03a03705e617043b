package net.garnelia.sql

import android.graphics.Color
import android.text.Editable
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import java.util.Locale

/**
 * Colours an SQL editor as it is typed: keywords blue, quoted strings red, comments green. The
 * spans are rebuilt over the whole text after each change.
 */
class SQLHighlighter : TextWatcher {
    companion object {
        private val KEYWORDS = setOf(
            "ADD", "ALL", "ALTER", "AND", "AS", "ASC", "BEGIN", "BETWEEN", "BY", "CALL", "CASE", "CREATE",
            "DATABASE", "DECLARE", "DEFAULT", "DELETE", "DESC", "DISTINCT", "DROP", "ELSE", "END", "EXEC",
            "EXISTS", "FROM", "FUNCTION", "GO", "GRANT", "GROUP", "HAVING", "IF", "IN", "INDEX", "INNER",
            "INSERT", "INTO", "IS", "JOIN", "KEY", "LEFT", "LIKE", "LIMIT", "NOT", "NULL", "ON", "OR",
            "ORDER", "OUTER", "PRIMARY", "PROCEDURE", "REPLACE", "RETURN", "RETURNS", "REVOKE", "RIGHT",
            "SELECT", "SET", "TABLE", "THEN", "TOP", "TRIGGER", "TRUNCATE", "UNION", "UNIQUE", "UPDATE",
            "USE", "VALUES", "VIEW", "WHEN", "WHERE", "WITH"
        )
        private val TOKENS = Regex("--[^\\n]*|/\\*[\\s\\S]*?(\\*/|$)|'(''|[^'])*'?|\"[^\"]*\"?|[A-Za-z_][A-Za-z0-9_]*")
        private val KEYWORD_COLOR = Color.rgb(0, 0, 200)
        private val STRING_COLOR = Color.rgb(163, 21, 21)
        private val COMMENT_COLOR = Color.rgb(0, 128, 0)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        if (s == null) return
        // Only the spans this watcher set are removed, so other spans (e.g. the cursor's) stay.
        for (span in s.getSpans(0, s.length, ForegroundColorSpan::class.java)) {
            s.removeSpan(span)
        }
        for (match in TOKENS.findAll(s)) {
            val token = match.value
            val color = when {
                token.startsWith("--") || token.startsWith("/*") -> COMMENT_COLOR
                token.startsWith("'") || token.startsWith("\"") -> STRING_COLOR
                token.uppercase(Locale.ROOT) in KEYWORDS -> KEYWORD_COLOR
                else -> continue
            }
            s.setSpan(ForegroundColorSpan(color), match.range.first, match.range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }
}
