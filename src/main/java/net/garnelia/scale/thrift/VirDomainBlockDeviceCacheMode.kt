/*
 * Lists the three cache modes with the integers they are written as, and maps an integer back to
 * its mode or to null.
 */
package net.garnelia.scale.thrift

enum class VirDomainBlockDeviceCacheMode(@JvmField val value: Int) {
    NONE(0),
    WRITEBACK(1),
    WRITETHROUGH(2);

    companion object {
        @JvmStatic
        fun findByValue(value: Int): VirDomainBlockDeviceCacheMode? = when (value) {
            0 -> NONE
            1 -> WRITEBACK
            2 -> WRITETHROUGH
            else -> null
        }
    }
}
