package net.garnelia.scale.thrift

import a0.MenuItemToggler
import androidx.constraintlayout.widget.i_2
import u2.a_2
import u2.b_2
import u2.c
import v2.f_2

/**
 * The numeric fields default to zero, so an instance decoded without them holds 0.0 or 0 rather
 * than null.
 */
data class VirDomainStats(
    val uuid: String?,
    val vsdStats: List<VSDStats>?,
    val cpuUsage: Double? = 0.0,
    val rxBitRate: Long? = 0L,
    val txBitRate: Long? = 0L,
) : b_2 {
    override fun write(protocol: f_2) {
        ADAPTER.write(protocol, this)
    }

    class Builder() : c<VirDomainStats> {

        private var cpuUsage: Double? = 0.0
        private var rxBitRate: Long? = 0L
        private var txBitRate: Long? = 0L
        private var uuid: String? = null
        private var vsdStats: List<VSDStats>? = null
        /**
         * Only references are copied, so the new builder shares the source's vsdStats list.
         */
        constructor(source: VirDomainStats) : this() {
            cpuUsage = source.cpuUsage
            rxBitRate = source.rxBitRate
            uuid = source.uuid
            vsdStats = source.vsdStats
            txBitRate = source.txBitRate
        }

        override fun build(): VirDomainStats {
            val result = VirDomainStats(uuid = uuid, vsdStats = vsdStats, txBitRate = txBitRate, rxBitRate = rxBitRate, cpuUsage = cpuUsage)
            return result
        }

        fun cpuUsage(cpuUsage: Double?) = apply {
            this.cpuUsage = cpuUsage
        }

        /**
         * Restores the same defaults as a fresh builder: null for uuid and vsdStats, zero for the
         * numbers.
         */
        override fun reset() {
            uuid = null
            vsdStats = null
            cpuUsage = 0.0
            txBitRate = 0L
            rxBitRate = 0L
        }

        fun rxBitRate(rxBitRate: Long?) = apply {
            this.rxBitRate = rxBitRate
        }

        fun txBitRate(txBitRate: Long?) = apply {
            this.txBitRate = txBitRate
        }

        fun uuid(uuid: String?) = apply {
            this.uuid = uuid
        }

        fun vsdStats(vsdStats: List<VSDStats>?) = apply {
            this.vsdStats = vsdStats
        }
    }

    class VirDomainStatsAdapter: a_2<VirDomainStats, Builder> {

        /**
         * Field ids and Thrift type codes must match write below: 1 is a string (11), 2 a list
         * (15), 3 a double (4), and 4 and 5 are i64 (10). A known id with any other type goes to
         * i_2.x0, and the builder keeps its earlier value. A repeated id overwrites the earlier
         * value.
         */
        override fun read(protocol: f_2, builder: Builder): VirDomainStats {
            var fieldHeader: v2.a_2?
            protocol.s()
            while (true) {
                fieldHeader = protocol.d()
                val b = fieldHeader.a
                when (b) {
                    // Type 0 is the Thrift stop marker and the only exit from this loop.
                    0.toByte() -> {
                        protocol.t()
                        return builder.build()
                    }
                    else-> {
                        when (fieldHeader.b) {
                            
                            1.toShort() -> {
                                if (b == 11.toByte()) {
                                    builder.uuid(protocol.r())
                                } else {
                                    i_2.x0(protocol, b)
                                }
                            }
                            
                            2.toShort() -> {
                                if (b == 15.toByte()) {
                                    val listHeader = protocol.j()
                                    // Capacity comes from the count on the wire; a negative count
                                    // makes the ArrayList constructor throw.
                                    val list = ArrayList<VSDStats>(listHeader.b).let {
                                        var index = 0
                                        // Post-increment runs the body exactly listHeader.b times:
                                        // a count of 3 reads indices 0, 1 and 2, and a count of 0
                                        // reads nothing.
                                        while (index++ < listHeader.b) {
                                            it.add(VSDStats.ADAPTER.read(protocol))
                                        }
                                        it
                                    }
                                    protocol.k()
                                    builder.vsdStats(list)
                                } else {
                                    i_2.x0(protocol, b)
                                }
                            }
                            
                            3.toShort() -> {
                                if (b == 4.toByte()) {
                                    builder.cpuUsage(protocol.c())
                                } else {
                                    i_2.x0(protocol, b)
                                }
                            }

                            4.toShort() -> {
                                if (b == 10.toByte()) {
                                    builder.rxBitRate(protocol.i())
                                } else {
                                    i_2.x0(protocol, b)
                                }
                            }

                            5.toShort() -> {
                                if (b == 10.toByte()) {
                                    builder.txBitRate(protocol.i())
                                } else {
                                    i_2.x0(protocol, b)
                                }
                            }

                            else -> i_2.x0(protocol, b)
                        }
                    }
                }
                protocol.e()
            }
        }

        override fun read(protocol: f_2): VirDomainStats {
            val builder = Builder()
            val result = read(protocol, builder)
            return result
        }

        /**
         * Null fields are not written at all. A null cpuUsage written here therefore comes back as
         * 0.0 when read, because the builder default fills it in.
         */
        override fun write(protocol: f_2, struct: VirDomainStats) {
            protocol.K()
            if (struct.uuid != null) {
                protocol.w(11.toByte(), 1)
                protocol.J(struct.uuid)
                protocol.x()
            }
            if (struct.vsdStats != null) {
                protocol.w(15.toByte(), 2)
                // Element type 12 is Thrift's struct code. Read does not check it and decodes
                // every element as VSDStats.
                protocol.B(12.toByte(), struct.vsdStats.size)
                for (i in struct.vsdStats) {
                    VSDStats.ADAPTER.write(protocol, i)
                }
                protocol.C()
                protocol.x()
            }
            if (struct.cpuUsage != null) {
                protocol.w(4.toByte(), 3)
                protocol.v(struct.cpuUsage)
                protocol.x()
            }
            if (struct.rxBitRate != null) {
                protocol.w(10.toByte(), 4)
                MenuItemToggler.writeLongField(struct.rxBitRate, protocol)
            }
            if (struct.txBitRate != null) {
                protocol.w(10.toByte(), 5)
                MenuItemToggler.writeLongField(struct.txBitRate, protocol)
            }
            protocol.y()
            protocol.L()
        }
    }

    companion object {
        @JvmField
        val ADAPTER: a_2<VirDomainStats, Builder> = VirDomainStatsAdapter()

    }
}
