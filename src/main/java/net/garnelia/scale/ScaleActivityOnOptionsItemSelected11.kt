/*
 * Handles an options menu action by suspending until connect() returns.
 */
package net.garnelia.scale

suspend fun ScaleActivity.onOptionsItemSelected11() {
    connect()
}
