/*
 * Helpers that read health, links and the vendor block from Redfish JSON objects, pick the worst
 * health in a list, and map a health value to a status icon.
 */
@file:JvmName("HpIloActivityKt")

package net.garnelia.redfish.ilo

import com.google.gson.JsonObject

import net.garnelia.R
import net.garnelia.utils.getObject
import net.garnelia.utils.getString

/**
 * Keeps the highest-ranked health. A status that is missing from the ranking has index -1 and
 * never wins. Ties keep the earlier value, and an empty list gives "Unknown". Example: OK,
 * Critical, Warning gives Critical.
 */
fun findWorseStatus(arr: List<JsonObject>): String {
    var worstArray = "Unknown"
    val ranking = arrayOf("Unknown", "OK", "Warning", "Critical")
    for (subobj: JsonObject in arr) {
        val status = getIloStatus(subobj)
        if (ranking.indexOf(status) > ranking.indexOf(worstArray)) {
            worstArray = getIloStatus(subobj)
        }
    }
    return worstArray
}

fun getIloStatus(obj: JsonObject): String {
    return obj.getObject("Status").getString("Health", "Unknown")
}

fun getIloStatusImage(jsonObject: JsonObject): Int {
    return getIloStatusImage(getIloStatus(jsonObject))
}

/**
 * Null and any value other than the three listed get the unknown icon.
 */
fun getIloStatusImage(health: String?): Int {
    when (health) {
        "OK" -> return R.drawable.ilo_icon_status_08_normal
        "Warning" -> return R.drawable.ilo_icon_status_04_warning
        "Critical" -> return R.drawable.ilo_icon_status_01_critical
    }
    return R.drawable.ilo_icon_status_07_unknown
}

fun getLink(obj: JsonObject, named: String): String? {
    return if (obj.has("Links"))
        obj.getObject("Links").getObject(named).getString("@odata.id")
    else
        obj.getObject("links").getObject(named).getString("href")
}

/**
 * Uses "Hp" under "Oem" when present, otherwise "Hpe".
 */
fun getOemHp(jsonObject: JsonObject): JsonObject {
    return if (jsonObject.getObject("Oem").has("Hp")) jsonObject.getObject("Oem").getObject("Hp")
    else jsonObject.getObject("Oem").getObject("Hpe")
}
