/*
 * True only when the stored role is 1, and an absent role reads as 2.
 */
package net.garnelia.monitoring

import net.garnelia.utils.LocalSettings

object MonitorListIsSuperAdmin : () -> Boolean {
    override fun invoke(): Boolean {
        // Super admin is 1
        return LocalSettings.getInt("role", 2) == 1
    }
}
