/*
 * Holds a snapshot record whose six fields are all optional, and reads and writes it as a Thrift
 * struct. Writing goes through the shared ADAPTER, which emits each non-null field under a fixed
 * id from 1 to 6 with its type and then ends with a stop marker. Reading walks the fields until
 * that marker and feeds the matching ones into a Builder, whose build creates the immutable
 * instance. A Builder can also start from an existing instance, so a caller can change some fields
 * and build a new one, and reset clears it for reuse.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

/**
 * A null field means the field is absent from the encoded form, not written with a default value.
 */
data class VirDomainVSDSnapshot(
    @JvmField val uuid: String?,
    @JvmField val timestamp: Long?,
    @JvmField val serialNumber: Long?,
    @JvmField val blockCountDiff: Long?,
    @JvmField val identifier: String?,
    @JvmField val checksum: String?,
) : Struct {
    /**
     * Delegates to ADAPTER, so calling write on the struct and calling the adapter directly
     * produce the same output.
     */
    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }

    class VirDomainVSDSnapshotAdapter : Adapter<VirDomainVSDSnapshot, Builder> {
        /**
         * Starts from a fresh Builder, so any field missing from the stream stays null in the
         * result.
         */
        override fun read(protocol: Protocol): VirDomainVSDSnapshot = read(protocol, Builder())

        /**
         * Fields may arrive in any order, and a field id seen twice keeps the last value. An
         * unknown id, or a known id with an unexpected type id, goes to ProtocolUtil.skip and leaves the
         * builder unchanged.
         */
        override fun read(protocol: Protocol, builder: Builder): VirDomainVSDSnapshot {
            protocol.readStructBegin()

            while (true) {
                val fieldBegin = protocol.readFieldBegin()
                val type = fieldBegin.typeId

                // Type ids: 0 = stop, 10 = i64, 11 = string
                if (type == 0.toByte()) break

                // The field id, not the field's position, picks the target. Ids 1 to 6 match the
                // ids that write uses.
                when (fieldBegin.fieldId.toInt()) {
                    1 -> when (type) {
                        11.toByte() -> builder.uuid(protocol.readString())

                        else -> ProtocolUtil.skip(protocol, type)
                    }
                    2 -> when (type) {
                        10.toByte() -> builder.timestamp(protocol.readI64())
                        else -> ProtocolUtil.skip(protocol, type)
                    }
                    3 -> when (type) {
                        10.toByte() -> builder.serialNumber(protocol.readI64())
                        else -> ProtocolUtil.skip(protocol, type)
                    }
                    4 -> when (type) {
                        10.toByte() -> builder.blockCountDiff(protocol.readI64())
                        else -> ProtocolUtil.skip(protocol, type)
                    }
                    5 -> when (type) {
                        11.toByte() -> builder.identifier(protocol.readString())

                        else -> ProtocolUtil.skip(protocol, type)
                    }
                    6 -> when (type) {
                        11.toByte() -> builder.checksum(protocol.readString())

                        else -> ProtocolUtil.skip(protocol, type)
                    }
                    else -> ProtocolUtil.skip(protocol, type)
                }
                // Runs for every field, including skipped ones, so the protocol's field framing
                // stays balanced.
                protocol.readFieldEnd()
            }
            protocol.readStructEnd()
            // When the caller supplies the builder, values it already held are kept for any field
            // the stream does not carry.
            return builder.build()
        }

        override fun write(
            protocol: Protocol,
            struct: VirDomainVSDSnapshot,
        ) {
            protocol.writeStructBegin("VirDomainVSDSnapshot")
            // Null fields are left out entirely, so reading the output back gives null for them
            // again and every field survives a round trip unchanged.
            if (struct.uuid != null) {
                protocol.writeFieldBegin("uuid", 1, TType.STRING)
                protocol.writeString(struct.uuid)
                protocol.writeFieldEnd()
            }
            if (struct.timestamp != null) {
                protocol.writeFieldBegin("timestamp", 2, TType.I64)
                protocol.writeI64(struct.timestamp)
                protocol.writeFieldEnd()
            }
            if (struct.serialNumber != null) {
                protocol.writeFieldBegin("serialNumber", 3, TType.I64)
                protocol.writeI64(struct.serialNumber)
                protocol.writeFieldEnd()
            }
            if (struct.blockCountDiff != null) {
                protocol.writeFieldBegin("blockCountDiff", 4, TType.I64)
                protocol.writeI64(struct.blockCountDiff)
                protocol.writeFieldEnd()
            }
            if (struct.identifier != null) {
                protocol.writeFieldBegin("identifier", 5, TType.STRING)
                protocol.writeString(struct.identifier)
                protocol.writeFieldEnd()
            }
            if (struct.checksum != null) {
                protocol.writeFieldBegin("checksum", 6, TType.STRING)
                protocol.writeString(struct.checksum)
                protocol.writeFieldEnd()
            }
            // The stop marker is what ends read's loop. Without it, a reader would take the
            // following bytes as another field header.
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }
    }

    override fun toString(): String =
        "VirDomainVSDSnapshot(" +
            "uuid=$uuid, " +
            "timestamp=$timestamp, " +
            "serialNumber=$serialNumber, " +
            "blockCountDiff=$blockCountDiff, " +
            "identifier=$identifier, " +
            "checksum=$checksum" +
            ")"

    /**
     * Each setter returns the builder itself, so calls can be chained, as in
     * Builder().uuid(u).timestamp(t).build().
     */
    class Builder() : StructBuilder<VirDomainVSDSnapshot> {
        private var uuid: String? = null
        private var timestamp: Long? = null
        private var serialNumber: Long? = null
        private var blockCountDiff: Long? = null
        private var identifier: String? = null
        private var checksum: String? = null

        fun uuid(uuid: String?) =
            apply {
                this.uuid = uuid
            }

        fun timestamp(timestamp: Long?) =
            apply {
                this.timestamp = timestamp
            }

        fun serialNumber(serialNumber: Long?) =
            apply {
                this.serialNumber = serialNumber
            }

        fun blockCountDiff(blockCountDiff: Long?) =
            apply {
                this.blockCountDiff = blockCountDiff
            }

        fun identifier(identifier: String?) =
            apply {
                this.identifier = identifier
            }

        fun checksum(checksum: String?) =
            apply {
                this.checksum = checksum
            }

        /**
         * Copies every field from source, so building right away gives an instance equal to
         * source.
         */
        constructor(source: VirDomainVSDSnapshot) : this() {
            this.uuid = source.uuid
            this.timestamp = source.timestamp
            this.serialNumber = source.serialNumber
            this.blockCountDiff = source.blockCountDiff
            this.identifier = source.identifier
            this.checksum = source.checksum
        }

        /**
         * Does not clear the builder. Calling build again returns an equal, separate instance
         * until a setter or reset changes its state.
         */
        override fun build(): VirDomainVSDSnapshot =
            VirDomainVSDSnapshot(
                uuid = uuid,
                timestamp = timestamp,
                serialNumber = serialNumber,
                blockCountDiff = blockCountDiff,
                identifier = identifier,
                checksum = checksum,
            )

        /**
         * Returns the builder to the same all-null state as a newly created one.
         */
        override fun reset() {
            this.uuid = null
            this.timestamp = null
            this.serialNumber = null
            this.blockCountDiff = null
            this.identifier = null
            this.checksum = null
        }
    }

    companion object {
        /**
         * Created once with the class and used by every write call on an instance.
         */
        @JvmField
        val ADAPTER: Adapter<VirDomainVSDSnapshot, Builder> = VirDomainVSDSnapshotAdapter()
    }
}
