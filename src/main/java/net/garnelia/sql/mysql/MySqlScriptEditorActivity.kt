/*
 * Base screen for editing a SQL script tied to one database. The subclass supplies templateCode
 * through the constructor. onCreate reads an optional serializable "file" extra and the required
 * databaseName. With a file, it launches the subclass's loadFile on the IO dispatcher; otherwise
 * it puts templateCode in the editor. Subclasses read and fill the highlighted editor through
 * getInputCode and setCode.
 */
package net.garnelia.sql.mysql

import android.os.Bundle
import android.widget.EditText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.sql.SQLHighlighter

abstract class MySqlScriptEditorActivity(val templateCode: String) : BaseActivity() {
    private lateinit var editText: EditText
    lateinit var databaseName: String
    var file: Any? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sql_editor)
        file = intent.getSerializableExtra("file")
        databaseName = (intent.getStringExtra("databaseName") ?: throw NullPointerException("null cannot be cast to non-null type kotlin.String"))
        editText = findViewById<EditText>(R.id.highlightEditText).apply {
            addTextChangedListener(SQLHighlighter())
        }
        if (file != null) {
            CoroutineScope(Dispatchers.IO).launch { loadFile() }
        } else {
            setCode(templateCode)
        }
    }

    /**
     * Called from a Dispatchers.IO coroutine, not on the main thread, and only when the "file"
     * extra was present.
     */
    abstract suspend fun loadFile()

    fun getInputCode(): String {
        return editText.text.toString()
    }

    fun setCode(code: String) {
        editText.setText(code)
    }
}
