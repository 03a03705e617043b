/*
 * Fills the default-language spinner with aliases and stores the matching names in languageNames,
 * kept index-aligned with the aliases.
 */
package net.garnelia.sql.sqlserver

import com.google.gson.JsonArray

internal fun SqlSecurityLoginActivity.applyLanguages(arr: JsonArray) {
    val aliases = ArrayList<String>()
    for (e in arr) aliases.add(e.asJsonObject["alias"].asString)

    val names = ArrayList<String>()
    for (e in arr) names.add(e.asJsonObject["name"].asString)
    languageNames = names

    if (user != null) {
        // The login's Language is a name, so its index picks the alias: a name at index 2 selects
        // aliases[2].
        setSpinnerItemsAndSelected(
            defaultLanguage,
            aliases[languageNames.indexOf(user!!["Language"].asString)],
            aliases,
        )
    } else {
        // Inserting at index 0 in both lists keeps them aligned for a new login.
        aliases.add(0, "<default>")
        languageNames.add(0, "")
        setSpinnerItemsAndSelected(defaultLanguage, "<default>", aliases)
    }
    numLoading--
}
