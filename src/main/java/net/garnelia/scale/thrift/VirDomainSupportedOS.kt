package net.garnelia.scale.thrift

import a0.MenuItemToggler
import androidx.constraintlayout.widget.i_2
import u2.a_2
import u2.b_2
import u2.c
import v2.f_2

/**
 * Every field defaults to null in the builder, so unlike VirDomainStats a round trip keeps null as
 * null.
 */
data class VirDomainSupportedOS(
    val osUUID: String?,
    val osName: String?,
    val virtIOSupported: Boolean?,
) : b_2 {
    override fun write(protocol: f_2) {
        ADAPTER.write(protocol, this)
    }

    class Builder() : c<VirDomainSupportedOS> {

        private var osUUID: String? = null
        private var osName: String? = null
        private var virtIOSupported: Boolean? = null
        /**
         * Copies all three values; reset() sets them back to null.
         */
        constructor(source: VirDomainSupportedOS) : this() {
            osUUID = source.osUUID
            osName = source.osName
            virtIOSupported = source.virtIOSupported
        }

        override fun build(): VirDomainSupportedOS {
            val result = VirDomainSupportedOS(osUUID = osUUID, osName = osName, virtIOSupported = virtIOSupported)
            return result
        }

        fun osName(osName: String?) = apply {
            this.osName = osName
        }

        fun osUUID(osUUID: String?) = apply {
            this.osUUID = osUUID
        }

        override fun reset() {
            osUUID = null
            osName = null
            virtIOSupported = null
        }

        fun virtIOSupported(virtIOSupported: Boolean?) = apply {
            this.virtIOSupported = virtIOSupported
        }
    }

    class VirDomainSupportedOSAdapter: a_2<VirDomainSupportedOS, Builder> {

        /**
         * Ids 1 and 2 are both strings (type 11), so swapping their ids on either side swaps
         * osUUID and osName without any error. Id 3 must be a Thrift bool (type 2); anything else
         * goes to i_2.x0 and leaves virtIOSupported at its builder value.
         */
        override fun read(protocol: f_2, builder: Builder): VirDomainSupportedOS {
            var fieldHeader: v2.a_2?
            protocol.s()
            loop@ do {
                fieldHeader = protocol.d()
                val b = fieldHeader.a
                when (b) {
                    0.toByte() -> {
                        protocol.t()
                        return builder.build()
                    }
                    else-> {
                        when (fieldHeader.b) {
                            1.toShort() -> {
                                if (b == 11.toByte()) {
                                    builder.osUUID(protocol.r())
                                } else {
                                    i_2.x0(protocol, b)
                                }
                            }
                            2.toShort() -> {
                                if (b == 11.toByte()) {
                                    builder.osName(protocol.r())
                                } else {
                                    i_2.x0(protocol, b)
                                }
                            }
                            3.toShort() -> {
                                if (b == 2.toByte()) {
                                    builder.virtIOSupported(protocol.a())
                                } else {
                                    i_2.x0(protocol, b)
                                }
                            }
                            else -> i_2.x0(protocol, b)
                        }
                    }
                }
                protocol.e()
            } while (true)
        }

        override fun read(protocol: f_2): VirDomainSupportedOS {
            val builder = Builder()
            val result = read(protocol, builder)
            return result
        }

        /**
         * Each field is written only when non-null, in id order 1, 2, 3. Read accepts the fields
         * in any order.
         */
        override fun write(protocol: f_2, struct: VirDomainSupportedOS) {
            protocol.K()
            if (struct.osUUID != null) {
                protocol.w(11.toByte(), 1)
                protocol.J(struct.osUUID)
                protocol.x()
            }
            if (struct.osName != null) {
                protocol.w(11.toByte(), 2)
                protocol.J(struct.osName)
                protocol.x()
            }
            if (struct.virtIOSupported != null) {
                protocol.w(2.toByte(), 3)
                MenuItemToggler.writeBooleanField(struct.virtIOSupported, protocol)
            }
            protocol.y()
            protocol.L()
        }
    }

    companion object {
        @JvmField
        val ADAPTER: a_2<VirDomainSupportedOS, Builder> = VirDomainSupportedOSAdapter()

    }
}
