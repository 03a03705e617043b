/*
 * Fetches system paths first, then calls loadCookie with the keychain item.
 */
package net.garnelia.redfish.ilo

import com.google.gson.JsonObject

suspend fun HpIloActivity.connectLoadCookie(keychainItem: JsonObject) {
  getSystemPaths()
  loadCookie(keychainItem)
}
