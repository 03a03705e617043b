/*
 * Holds one column's name, its type text and whether it allows null, which defaults to false.
 */
package net.garnelia.sql.mysql

data class SqlCol(val name: String,val type: String,val allowNull: Boolean = false)
