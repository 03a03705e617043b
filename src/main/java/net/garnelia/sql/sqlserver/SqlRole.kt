/*
 * A role name paired with a mutable selection flag, and it can be serialized.
 */
package net.garnelia.sql.sqlserver

import java.io.Serializable

data class SqlRole(
    val name: String,
    var selected: Boolean,
): Serializable
