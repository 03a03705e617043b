package net.garnelia.sql.sqlserver

/**
 * allowNull defaults to false, so columns become NOT NULL unless stated.
 */
data class SqlCol(
    val name: String,
    val type: String,
    val allowNull: Boolean = false // Default to false if not provided
)
