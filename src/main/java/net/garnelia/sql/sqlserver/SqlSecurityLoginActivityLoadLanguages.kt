package net.garnelia.sql.sqlserver

import com.google.gson.JsonArray

internal fun SqlSecurityLoginActivity.applyLanguages(arr: JsonArray) {
    val aliases = ArrayList<String>()
    for (e in arr) aliases.add(e.asJsonObject["alias"].asString)
    // langs is the same list as aliases, not a copy.
    val langs = aliases

    val names = ArrayList<String>()
    for (e in arr) names.add(e.asJsonObject["name"].asString)
    languageNames = names

    // The spinner shows aliases. languageNames keeps names at the same indexes, so a login's
    // Language name maps to its alias.
    if (user != null) {
        setSpinnerItemsAndSelected(
            defaultLanguage,
            langs[languageNames.indexOf(user!!["Language"].asString)],
            langs,
        )
    } else {
        // New logins get "<default>", paired with an empty name to keep indexes aligned.
        langs.add(0, "<default>")
        languageNames.add(0, "")
        setSpinnerItemsAndSelected(defaultLanguage, "<default>", langs)
    }
    numLoading--
}
