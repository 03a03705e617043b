/*
 * Holds a replication progress record of six optional fields and moves it to and from a Thrift
 * protocol. The data class carries the values, and its Builder gathers them one setter at a time.
 * The nested adapter writes a record field by field, or reads fields into a Builder and calls
 * build at the stop marker. The record's own write call goes through the single ADAPTER in the
 * companion, and VirDomainSnapshot.ADAPTER handles the two nested snapshot fields.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

/**
 * Every field is nullable: a null field is left off the wire when written, and it stays null after
 * a read if its field id never arrives. As a data class, equality and hashing cover all six
 * values.
 */
data class VirDomainReplicationProgress(
  @JvmField val valid: Long?,
  @JvmField val snapshotFrom: VirDomainSnapshot?,
  @JvmField val snapshotTo: VirDomainSnapshot?,
  @JvmField val blockCountDiff: Long?,
  @JvmField val blockCountSent: Long?,
  @JvmField val percentComplete: Long?
) : Struct {

    override fun write(protocol: Protocol) =ADAPTER.write(protocol, this)

    class Builder() : StructBuilder<VirDomainReplicationProgress> {
        private var valid: Long? = null
        private var snapshotFrom: VirDomainSnapshot? = null
        private var snapshotTo: VirDomainSnapshot? = null
        private var blockCountDiff: Long? = null
        private var blockCountSent: Long? = null
        private var percentComplete: Long? = null

        // Starts from an existing record so single values can be changed and rebuilt; the two
        // snapshot references are assigned, so the builder shares those objects with the source.
        constructor(source: VirDomainReplicationProgress) : this() {
            this.valid = source.valid
            this.snapshotFrom = source.snapshotFrom
            this.snapshotTo = source.snapshotTo
            this.blockCountDiff = source.blockCountDiff
            this.blockCountSent = source.blockCountSent
            this.percentComplete = source.percentComplete


        }

        fun valid(valid: Long?) = apply { this.valid = valid }
        
        fun snapshotFrom(snapshotFrom: VirDomainSnapshot?) = apply { this.snapshotFrom = snapshotFrom }
        
        fun snapshotTo(snapshotTo: VirDomainSnapshot?) = apply { this.snapshotTo = snapshotTo }
        
        fun blockCountDiff(blockCountDiff: Long?) = apply { this.blockCountDiff = blockCountDiff }
        
        fun blockCountSent(blockCountSent: Long?) = apply { this.blockCountSent = blockCountSent }
        
        fun percentComplete(percentComplete: Long?) = apply { this.percentComplete = percentComplete }
        // Clears all six values so the same Builder can assemble another record from scratch.
        override fun reset() {
            this.valid = null
            this.snapshotFrom = null
            this.snapshotTo = null
            this.blockCountDiff = null
            this.blockCountSent = null
            this.percentComplete = null
        }

        override fun build() = VirDomainReplicationProgress(
            valid = valid,
            snapshotFrom = snapshotFrom,
            snapshotTo = snapshotTo,
            blockCountDiff = blockCountDiff,
            blockCountSent = blockCountSent,
            percentComplete = percentComplete
        )
    }

    /**
     * Keeps no state of its own, so the one instance in the companion can serve every read and
     * write.
     */
    class VirDomainReplicationProgressAdapter : Adapter<VirDomainReplicationProgress, Builder> {

        // Thrift type ids: 0 = stop, 10 = i64, 12 = struct
        override fun write(protocol: Protocol, struct: VirDomainReplicationProgress) {
            protocol.writeStructBegin("VirDomainReplicationProgress")
            // Each non-null value is framed by a field header carrying its id and type. For
            // example, a record with only valid = 5 and percentComplete = 40 emits field 1 and
            // field 6 and nothing in between.
            if (struct.valid != null) {
                protocol.writeFieldBegin("valid", 1, TType.I64)
                protocol.writeI64(struct.valid)
                protocol.writeFieldEnd()
            }
            if (struct.snapshotFrom != null) {
                protocol.writeFieldBegin("snapshotFrom", 2, TType.STRUCT)
                VirDomainSnapshot.ADAPTER.write(protocol, struct.snapshotFrom)
                protocol.writeFieldEnd()
            }
            if (struct.snapshotTo != null) {
                protocol.writeFieldBegin("snapshotTo", 3, TType.STRUCT)
                VirDomainSnapshot.ADAPTER.write(protocol, struct.snapshotTo)
                protocol.writeFieldEnd()
            }
            if (struct.blockCountDiff != null) {
                protocol.writeFieldBegin("blockCountDiff", 4, TType.I64)
                protocol.writeI64(struct.blockCountDiff)
                protocol.writeFieldEnd()
            }
            if (struct.blockCountSent != null) {
                protocol.writeFieldBegin("blockCountSent", 5, TType.I64)
                protocol.writeI64(struct.blockCountSent)
                protocol.writeFieldEnd()
            }
            if (struct.percentComplete != null) {
                protocol.writeFieldBegin("percentComplete", 6, TType.I64)
                protocol.writeI64(struct.percentComplete)
                protocol.writeFieldEnd()
            }
            // The stop marker is what ends the read loop on the other side; without it the reader
            // would take whatever follows as more fields.
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }

        override fun read(protocol: Protocol):VirDomainReplicationProgress = read(protocol, Builder())

        /**
         * Fills the given builder without resetting it, so any value it already holds survives
         * unless the input carries that field. When one field id appears twice, the later value
         * overwrites the earlier one.
         */
        override fun read(protocol: Protocol, builder: Builder): VirDomainReplicationProgress {
            protocol.readStructBegin()
            while (true) {
                val schemeField = protocol.readFieldBegin()
                // Dispatches first on the wire type and only then on the field id. So a known id
                // sent with an unexpected type, such as field 4 arriving as a struct, falls to a
                // skip instead of reaching the wrong setter.
                when (schemeField.typeId) {
                    // Type 0 is the stop marker written by write and the normal exit from the
                    // loop.
                    0.toByte() -> {
                        protocol.readStructEnd()
                        return builder.build()
                    }
                    10.toByte() -> when (schemeField.fieldId) {
                        1.toShort() -> {
                            builder.valid(protocol.readI64())
                        }
                        4.toShort() -> {
                            builder.blockCountDiff(protocol.readI64())
                        }
                        5.toShort() -> {
                            builder.blockCountSent(protocol.readI64())
                        }
                        6.toShort() -> {
                            builder.percentComplete(protocol.readI64())
                        }
                        else -> ProtocolUtil.skip(protocol, schemeField.typeId)
                    }
                    12.toByte() -> when (schemeField.fieldId) {
                        2.toShort() -> {
                            builder.snapshotFrom(VirDomainSnapshot.ADAPTER.read(protocol))
                        }
                        3.toShort() -> {
                            builder.snapshotTo(VirDomainSnapshot.ADAPTER.read(protocol))
                        }
                        else -> ProtocolUtil.skip(protocol, schemeField.typeId)
                    }
                    else -> ProtocolUtil.skip(protocol, schemeField.typeId)
                }
                // Closes each field, whether read or skipped, before the next header is read.
                protocol.readFieldEnd()
            }
        }
    }

    companion object {

        @JvmField
        val ADAPTER:Adapter<VirDomainReplicationProgress, Builder> = VirDomainReplicationProgressAdapter()
    }

}
