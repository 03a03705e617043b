package net.garnelia

import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonObject
import net.garnelia.utils.ITmanUtils

/**
 * Superclass of BaseActivity for what only Kotlin can declare: member extensions that the app's
 * Kotlin screens call without an import.
 */
abstract class BaseActivityJson : AppCompatActivity() {
    /** True when the object exists and has the key with a value other than JSON null. */
    @JvmName("notJsonNullReceiver")  // BaseActivity.notJsonNull(JsonObject, String) holds the plain JVM name
    fun JsonObject?.notJsonNull(key: String): Boolean = ITmanUtils.notJsonNull(this, key)
}
