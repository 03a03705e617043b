/*
 * Returns the stored login id, or 0 when none is saved.
 */
package net.garnelia.monitoring

import net.garnelia.utils.LocalSettings

object MonitorListLoginId: () -> Int {
    override fun invoke(): Int {
        return  LocalSettings.getInt("loginId", 0)
    }
}
