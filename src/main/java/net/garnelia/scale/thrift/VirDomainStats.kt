/*
 * Holds per-domain statistics as an immutable Thrift struct and converts it to and from a Thrifty
 * Protocol. Builder collects field values one setter at a time, and build() makes the data class
 * from them. The adapter's read feeds each decoded field into a Builder until the stop marker. Its
 * write emits each non-null property under its field id, followed by a stop marker. The struct's
 * own write and the companion ADAPTER go through one adapter instance, so both directions share
 * the same field-id and type-code table. The nested list entries are handed to VSDStats.ADAPTER in
 * both directions.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.protocol.FieldMetadata
import com.microsoft.thrifty.util.ProtocolUtil

/**
 * uuid and vsdStats have no default and must be passed, while the three numeric properties default
 * to zero. Any of the five may be null, and a null one is left out of the encoded struct entirely
 * rather than written as zero.
 */
data class VirDomainStats(
    val uuid: String?,
    val vsdStats: List<VSDStats>?,
    val cpuUsage: Double? = 0.0,
    val rxBitRate: Long? = 0L,
    val txBitRate: Long? = 0L,
) : Struct {
    /**
     * Delegates to the shared adapter, so the encoding rules live only in
     * VirDomainStatsAdapter.write.
     */
    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }

    /**
     * Mutable collector used by read. Its start values match the data class defaults, so a read
     * that meets none of fields 3 to 5 still yields 0.0 and 0 for them, while uuid and vsdStats
     * stay null.
     */
    class Builder() : StructBuilder<VirDomainStats> {

        private var cpuUsage: Double? = 0.0
        private var rxBitRate: Long? = 0L
        private var txBitRate: Long? = 0L
        private var uuid: String? = null
        private var vsdStats: List<VSDStats>? = null
        /**
         * Copies all five properties from an existing struct, so a caller can change a few of them
         * and build a new one. The list reference is shared with the source struct rather than
         * copied.
         */
        constructor(source: VirDomainStats) : this() {
            cpuUsage = source.cpuUsage
            rxBitRate = source.rxBitRate
            uuid = source.uuid
            vsdStats = source.vsdStats
            txBitRate = source.txBitRate
        }

        /**
         * Passes the current builder values through unchanged and without validation, so a null
         * given to a setter stays null in the result.
         */
        override fun build(): VirDomainStats {
            val result = VirDomainStats(uuid = uuid, vsdStats = vsdStats, txBitRate = txBitRate, rxBitRate = rxBitRate, cpuUsage = cpuUsage)
            return result
        }

        fun cpuUsage(cpuUsage: Double?) = apply {
            this.cpuUsage = cpuUsage
        }

        /**
         * Restores the same start values as a fresh Builder, zero rather than null for the
         * numbers, so a reused builder behaves like a new one.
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

    class VirDomainStatsAdapter: Adapter<VirDomainStats, Builder> {

        /**
         * Field ids and Thrift type codes must match write below: 1 is a string (11), 2 a list
         * (15), 3 a double (4), and 4 and 5 are i64 (10). A known id with any other type goes to
         * ProtocolUtil.skip, and the builder keeps its earlier value. A repeated id overwrites the earlier
         * value.
         */
        override fun read(protocol: Protocol, builder: Builder): VirDomainStats {
            var fieldHeader: FieldMetadata?
            protocol.readStructBegin()
            while (true) {
                fieldHeader = protocol.readFieldBegin()
                val b = fieldHeader.typeId
                when (b) {
                    // Type code 0 is the Thrift stop marker. It ends the struct and returns
                    // whatever the builder holds, so absent fields keep their builder values.
                    0.toByte() -> {
                        protocol.readStructEnd()
                        return builder.build()
                    }
                    else-> {
                        when (fieldHeader.fieldId) {
                            
                            1.toShort() -> {
                                if (b == 11.toByte()) {
                                    builder.uuid(protocol.readString())
                                } else {
                                    ProtocolUtil.skip(protocol, b)
                                }
                            }
                            
                            2.toShort() -> {
                                if (b == 15.toByte()) {
                                    val listHeader = protocol.readListBegin()
                                    // Sizes the ArrayList from the header count, so adding the
                                    // elements needs no regrowth.
                                    val list = ArrayList<VSDStats>(listHeader.size).let {
                                        var index = 0
                                        // Post-increment runs the body exactly listHeader.size times:
                                        // a count of 3 reads indices 0, 1 and 2, and a count of 0
                                        // reads nothing.
                                        while (index++ < listHeader.size) {
                                            it.add(VSDStats.ADAPTER.read(protocol))
                                        }
                                        it
                                    }
                                    // Closes the list before handing it to the builder. A count of
                                    // 0 still sets an empty list, so the result holds an empty
                                    // list rather than null.
                                    protocol.readListEnd()
                                    builder.vsdStats(list)
                                } else {
                                    ProtocolUtil.skip(protocol, b)
                                }
                            }
                            
                            3.toShort() -> {
                                if (b == 4.toByte()) {
                                    builder.cpuUsage(protocol.readDouble())
                                } else {
                                    ProtocolUtil.skip(protocol, b)
                                }
                            }

                            4.toShort() -> {
                                if (b == 10.toByte()) {
                                    builder.rxBitRate(protocol.readI64())
                                } else {
                                    ProtocolUtil.skip(protocol, b)
                                }
                            }

                            5.toShort() -> {
                                if (b == 10.toByte()) {
                                    builder.txBitRate(protocol.readI64())
                                } else {
                                    ProtocolUtil.skip(protocol, b)
                                }
                            }

                            else -> ProtocolUtil.skip(protocol, b)
                        }
                    }
                }
                // Runs after every handled or skipped field but not after the stop marker, because
                // that branch has already returned.
                protocol.readFieldEnd()
            }
        }

        /**
         * Starts from a fresh Builder, so fields absent from the input take the Builder defaults:
         * null for uuid and vsdStats, and zero for the three numbers.
         */
        override fun read(protocol: Protocol): VirDomainStats {
            val builder = Builder()
            val result = read(protocol, builder)
            return result
        }

        /**
         * Writes the fields in id order 1 to 5, each only when it is non-null. A struct built with
         * the defaults therefore still writes cpuUsage, rxBitRate and txBitRate as zeros.
         */
        override fun write(protocol: Protocol, struct: VirDomainStats) {
            protocol.writeStructBegin("VirDomainStats")
            if (struct.uuid != null) {
                protocol.writeFieldBegin("uuid", 1, TType.STRING)
                protocol.writeString(struct.uuid)
                protocol.writeFieldEnd()
            }
            if (struct.vsdStats != null) {
                protocol.writeFieldBegin("vsdStats", 2, TType.LIST)
                // 12 is the Thrift struct type code for the VSDStats elements. The size is written
                // before the elements, so the list must not change while it is being written.
                protocol.writeListBegin(12.toByte(), struct.vsdStats.size)
                for (i in struct.vsdStats) {
                    VSDStats.ADAPTER.write(protocol, i)
                }
                protocol.writeListEnd()
                protocol.writeFieldEnd()
            }
            if (struct.cpuUsage != null) {
                protocol.writeFieldBegin("cpuUsage", 3, TType.DOUBLE)
                protocol.writeDouble(struct.cpuUsage)
                protocol.writeFieldEnd()
            }
            if (struct.rxBitRate != null) {
                protocol.writeFieldBegin("rxBitRate", 4, TType.I64)
                protocol.writeI64(struct.rxBitRate)
                protocol.writeFieldEnd()
            }
            if (struct.txBitRate != null) {
                protocol.writeFieldBegin("txBitRate", 5, TType.I64)
                protocol.writeI64(struct.txBitRate)
                protocol.writeFieldEnd()
            }
            // The stop marker is what read's type-0 branch waits for. Without it, a reader would
            // run past the end of this struct.
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }
    }

    companion object {
        @JvmField
        val ADAPTER: Adapter<VirDomainStats, Builder> = VirDomainStatsAdapter()

    }
}
