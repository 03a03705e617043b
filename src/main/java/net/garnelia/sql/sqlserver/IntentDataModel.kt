/*
 * Serializable key-value store: values are read and written by name, and each write through set
 * also calls the optional listener with that key.
 */
package net.garnelia.sql.sqlserver

import java.io.Serializable
import java.util.HashMap

class IntentDataModel : Serializable {

    private val props = HashMap<String, Any?>()
    private var onChange: ((String) -> Unit)? = null

    operator fun get(variable: String): Any? {
        return props[variable]
    }
    operator fun set(variable: String, o: Any?) {
        props[variable] = o
        onChange?.invoke(variable)
    }

    fun setOnChange(func: (String) -> Unit) {
        onChange = func
    }

}
