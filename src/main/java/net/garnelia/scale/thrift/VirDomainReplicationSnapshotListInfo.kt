/*
 * Carries a virDomainUUID string and two optional serial numbers, and turns them into and out of a
 * Thrift protocol. A Builder collects values by setter. The nested adapter writes only the
 * non-null values, and it reads fields back into a Builder until the stop marker. The record's own
 * write call routes through the shared companion ADAPTER.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

/**
 * All three values may be null; a field absent on the wire leaves its value null after read.
 */
data class VirDomainReplicationSnapshotListInfo(
  @JvmField val virDomainUUID: String?,
  @JvmField val snapshotListSerialNumber: Long?,
  @JvmField val latestSnapshotSerialNumber: Long?
) : Struct {

    override fun write(protocol: Protocol) =ADAPTER.write(protocol, this)

    class Builder() : StructBuilder<VirDomainReplicationSnapshotListInfo> {
        private var virDomainUUID: String? = null
        private var snapshotListSerialNumber: Long? = null
        private var latestSnapshotSerialNumber: Long? = null

        // Copies the three values from an existing record so one can be changed before build.
        constructor(source: VirDomainReplicationSnapshotListInfo) : this() {
            this.virDomainUUID = source.virDomainUUID
            this.snapshotListSerialNumber = source.snapshotListSerialNumber
            this.latestSnapshotSerialNumber = source.latestSnapshotSerialNumber


        }

        fun virDomainUUID(virDomainUUID: String?) = apply { this.virDomainUUID = virDomainUUID }
        
        fun snapshotListSerialNumber(snapshotListSerialNumber: Long?) = apply { this.snapshotListSerialNumber = snapshotListSerialNumber }
        
        fun latestSnapshotSerialNumber(latestSnapshotSerialNumber: Long?) = apply { this.latestSnapshotSerialNumber = latestSnapshotSerialNumber }
        // Nulls every value, letting one Builder be reused for a fresh record.
        override fun reset() {
            this.virDomainUUID = null
            this.snapshotListSerialNumber = null
            this.latestSnapshotSerialNumber = null
        }

        override fun build() = VirDomainReplicationSnapshotListInfo(
            virDomainUUID = virDomainUUID,
            snapshotListSerialNumber = snapshotListSerialNumber,
            latestSnapshotSerialNumber = latestSnapshotSerialNumber
        )
    }

    class VirDomainReplicationSnapshotListInfoAdapter : Adapter<VirDomainReplicationSnapshotListInfo, Builder> {

        // Thrift type ids: 0 = stop, 10 = i64, 11 = string
        override fun write(protocol: Protocol, struct: VirDomainReplicationSnapshotListInfo) {
            protocol.writeStructBegin("VirDomainReplicationSnapshotListInfo")
            // A null value writes no field at all. A record with only snapshotListSerialNumber = 7
            // sends field 2 alone, followed by the stop marker.
            if (struct.virDomainUUID != null) {
                protocol.writeFieldBegin("virDomainUUID", 1, TType.STRING)
                protocol.writeString(struct.virDomainUUID)
                protocol.writeFieldEnd()
            }
            if (struct.snapshotListSerialNumber != null) {
                protocol.writeFieldBegin("snapshotListSerialNumber", 2, TType.I64)
                protocol.writeI64(struct.snapshotListSerialNumber)
                protocol.writeFieldEnd()
            }
            if (struct.latestSnapshotSerialNumber != null) {
                protocol.writeFieldBegin("latestSnapshotSerialNumber", 3, TType.I64)
                protocol.writeI64(struct.latestSnapshotSerialNumber)
                protocol.writeFieldEnd()
            }
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }

        override fun read(protocol: Protocol):VirDomainReplicationSnapshotListInfo = read(protocol, Builder())

        /**
         * Reads into the caller's builder without clearing it first. Values set before the call
         * remain wherever the input lacks that field, and a repeated field id keeps its last
         * value.
         */
        override fun read(protocol: Protocol, builder: Builder): VirDomainReplicationSnapshotListInfo {
            protocol.readStructBegin()
            while (true) {
                val schemeField = protocol.readFieldBegin()
                when (schemeField.typeId) {
                    // The stop marker ends the loop and builds the record from whatever the
                    // builder holds.
                    0.toByte() -> {
                        protocol.readStructEnd()
                        return builder.build()
                    }
                    // Field 1 is accepted only as a string, and fields 2 and 3 only as i64. An
                    // expected id arriving with another type is skipped rather than misread, as is
                    // any unknown id.
                    11.toByte() -> when (schemeField.fieldId) {
                        1.toShort() -> {
                            builder.virDomainUUID(protocol.readString())
                        }
                        else -> ProtocolUtil.skip(protocol, schemeField.typeId)
                    }
                    10.toByte() -> when (schemeField.fieldId) {
                        2.toShort() -> {
                            builder.snapshotListSerialNumber(protocol.readI64())
                        }
                        3.toShort() -> {
                            builder.latestSnapshotSerialNumber(protocol.readI64())
                        }
                        else -> ProtocolUtil.skip(protocol, schemeField.typeId)
                    }
                    else -> ProtocolUtil.skip(protocol, schemeField.typeId)
                }
                // Runs after every field, handled or skipped, keeping the protocol in step before
                // the next header.
                protocol.readFieldEnd()
            }
        }
    }

    companion object {

        /**
         * The adapter has no state, so this one instance backs write here and can serve any number
         * of reads.
         */
        @JvmField
        val ADAPTER:Adapter<VirDomainReplicationSnapshotListInfo, Builder> = VirDomainReplicationSnapshotListInfoAdapter()
    }

}
