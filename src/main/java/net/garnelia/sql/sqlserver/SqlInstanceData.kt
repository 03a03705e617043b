/*
 * Bundles an instance's service JSON with optional agent service and name.
 */
package net.garnelia.sql.sqlserver

import com.google.gson.JsonObject

class SqlInstanceData(val service: JsonObject, var agentService: JsonObject? = null, val name: String? = null)
