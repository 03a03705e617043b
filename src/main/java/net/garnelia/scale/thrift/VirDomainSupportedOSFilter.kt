package net.garnelia.scale.thrift

import androidx.constraintlayout.widget.i_2
import u2.a_2
import u2.b_2
import u2.c
import v2.f_2

/**
 * The single field travels under id 2, not 1, and read and write must keep that id in step.
 */
data class VirDomainSupportedOSFilter(
    val osName: String?,
) : b_2 {
    override fun write(protocol: f_2) {
        ADAPTER.write(protocol, this)
    }

    class Builder() : c<VirDomainSupportedOSFilter> {

        private var osName: String? = null
        constructor(source: VirDomainSupportedOSFilter) : this() {
            osName = source.osName
        }

        override fun build(): VirDomainSupportedOSFilter {
            val result = VirDomainSupportedOSFilter(osName = osName)
            return result
        }

        fun osName(osName: String?) = apply {
            this.osName = osName
        }

        override fun reset() {
            osName = null
        }
    }

    class VirDomainSupportedOSFilterAdapter: a_2<VirDomainSupportedOSFilter, Builder> {

        override fun read(protocol: f_2, builder: Builder): VirDomainSupportedOSFilter {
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
                        // Only id 2 with type 11 sets osName. An id 1 field, even a string, goes
                        // to i_2.x0 and is not applied.
                        when (fieldHeader.b) {
                            2.toShort() -> {
                                if (b == 11.toByte()) {
                                    builder.osName(protocol.r())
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

        override fun read(protocol: f_2): VirDomainSupportedOSFilter {
            val builder = Builder()
            val result = read(protocol, builder)
            return result
        }

        override fun write(protocol: f_2, struct: VirDomainSupportedOSFilter) {
            protocol.K()
            if (struct.osName != null) {
                // This id must match the 2.toShort() branch in read, or a written osName would
                // come back null.
                protocol.w(11.toByte(), 2)
                protocol.J(struct.osName)
                protocol.x()
            }
            protocol.y()
            protocol.L()
        }
    }

    companion object {
        @JvmField
        val ADAPTER: a_2<VirDomainSupportedOSFilter, Builder> = VirDomainSupportedOSFilterAdapter()
    }
}
