/*
 * Maps the three device models to fixed integers and back; findByValue returns null for any other
 * number, such as 3.
 */
package net.garnelia.scale.thrift

enum class VirDomainNetDeviceType constructor(@JvmField val value: Int) {
    RTL8139(0),
    INTEL_E1000(1),
    VIRTIO(2),
    ;

    companion object {
        @JvmStatic
        fun findByValue(value: Int): VirDomainNetDeviceType? = when (value) {
            0 -> RTL8139
            1 -> INTEL_E1000
            2 -> VIRTIO
            else -> null
        }
    }
}
