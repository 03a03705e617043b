package net.garnelia.scale.thrift

import androidx.constraintlayout.widget.i_2
import u2.a_2
import u2.b_2
import u2.c
import v2.f_2

/**
 * Holds one optional field, sent as id 1 with the Thrift string type (11).
 */
data class VirDomainStatsFilter(
    val virDomainUUID: String?,
) : b_2 {
    override fun write(protocol: f_2) {
        ADAPTER.write(protocol, this)
    }

    class Builder() : c<VirDomainStatsFilter> {

        private var virDomainUUID: String? = null
        constructor(source: VirDomainStatsFilter) : this() {
            virDomainUUID = source.virDomainUUID
        }

        override fun build(): VirDomainStatsFilter {
            val result = VirDomainStatsFilter(virDomainUUID = virDomainUUID)
            return result
        }

        override fun reset() {
            virDomainUUID = null
        }

        fun virDomainUUID(virDomainUUID: String?) = apply {
            this.virDomainUUID = virDomainUUID
        }
    }

    class VirDomainStatsFilterAdapter: a_2<VirDomainStatsFilter, Builder> {

        /**
         * Only id 1 with type 11 sets virDomainUUID; anything else goes to i_2.x0. If id 1 appears
         * twice, the later value wins. A struct holding only the stop marker yields a null
         * virDomainUUID.
         */
        override fun read(protocol: f_2, builder: Builder): VirDomainStatsFilter {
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
                                    builder.virDomainUUID(protocol.r())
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

        override fun read(protocol: f_2): VirDomainStatsFilter {
            val builder = Builder()
            val result = read(protocol, builder)
            return result
        }

        override fun write(protocol: f_2, struct: VirDomainStatsFilter) {
            // Skipping a null UUID keeps the round trip exact, because the builder's default is
            // also null.
            protocol.K()
            if (struct.virDomainUUID != null) {
                protocol.w(11.toByte(), 1)
                protocol.J(struct.virDomainUUID)
                protocol.x()
            }
            protocol.y()
            protocol.L()
        }
    }

    companion object {
        @JvmField
        val ADAPTER: a_2<VirDomainStatsFilter, Builder> = VirDomainStatsFilterAdapter()
    }
}
