/*
 * Holds a record of an identifier string, three 64-bit counts and a 32-bit replication factor, and
 * converts it to and from the Thrift wire format. Serialization goes through the single shared
 * ADAPTER. Its write emits each non-null property as a numbered field. Its read walks fields until
 * the stop marker and feeds each one into a Builder, whose build produces the data class. Every
 * property is nullable, so a field missing on the wire stays null in the result.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

data class VSD(
    val uuid: String?,
    val capacityBytes: Long?,
    val totalAllocationBytes: Long?,
    val blockSize: Long?,
    val replicationFactor: Int?,
) : Struct {
    /**
     * Delegates to the shared adapter, so encoding has one implementation, in VSDAdapter.
     */
    override fun write(protocol: Protocol) = ADAPTER.write(protocol, this)

    companion object {
        // @JvmField exposes the adapter to Java callers as a plain static field rather than
        // through a companion getter.
        @JvmField
        val ADAPTER: Adapter<VSD, Builder> = VSDAdapter()
    }

    class VSDAdapter : Adapter<VSD, Builder> {
        override fun read(protocol: Protocol): VSD = read(protocol, Builder())

        /**
         * Reads into the caller's builder without resetting it, so a field absent from the stream
         * keeps whatever value that builder already held. When a field id appears twice, the later
         * value wins because each setter overwrites.
         */
        override fun read(protocol: Protocol, builder: Builder): VSD {
            protocol.readStructBegin()
            while (true) {
                val field = protocol.readFieldBegin()
                val fieldType = field.typeId
                // Type id 0 is the Thrift stop marker that write emits through writeFieldStop, and
                // it ends this struct.
                if (fieldType == 0.toByte()) {
                    break
                }
                // Fields with an unknown id or an unexpected type are skipped
                when (field.fieldId.toInt()) {
                    // 11 is the Thrift string type id, matching the TType.STRING that write uses
                    // for uuid; 10 below is the I64 id and 8 is the I32 id.
                    1 -> if (fieldType == 11.toByte()) {
                        builder.uuid(protocol.readString())
                    } else {
                        ProtocolUtil.skip(protocol, fieldType)
                    }
                    2 -> if (fieldType == 10.toByte()) {
                        builder.capacityBytes(protocol.readI64())
                    } else {
                        ProtocolUtil.skip(protocol, fieldType)
                    }
                    3 -> if (fieldType == 10.toByte()) {
                        builder.totalAllocationBytes(protocol.readI64())
                    } else {
                        ProtocolUtil.skip(protocol, fieldType)
                    }
                    4 -> if (fieldType == 10.toByte()) {
                        builder.blockSize(protocol.readI64())
                    } else {
                        ProtocolUtil.skip(protocol, fieldType)
                    }
                    5 -> if (fieldType == 8.toByte()) {
                        builder.replicationFactor(protocol.readI32())
                    } else {
                        ProtocolUtil.skip(protocol, fieldType)
                    }
                    else -> ProtocolUtil.skip(protocol, fieldType)
                }
                protocol.readFieldEnd()
            }
            protocol.readStructEnd()
            // build checks no field for presence, so a struct containing only the stop marker
            // decodes to a VSD with all five properties null.
            return builder.build()
        }

        /**
         * Fields are written in ascending id order, and only when they are non-null. For example,
         * a VSD with only uuid and blockSize set emits field 1, then field 4, then the stop
         * marker; reading that back yields null for fields 2, 3 and 5.
         */
        override fun write(protocol: Protocol, struct: VSD) {
            protocol.writeStructBegin("VSD")
            if (struct.uuid != null) {
                protocol.writeFieldBegin("uuid", 1, TType.STRING)
                protocol.writeString(struct.uuid)
                protocol.writeFieldEnd()
            }
            if (struct.capacityBytes != null) {
                protocol.writeFieldBegin("capacityBytes", 2, TType.I64)
                protocol.writeI64(struct.capacityBytes)
                protocol.writeFieldEnd()
            }
            if (struct.totalAllocationBytes != null) {
                protocol.writeFieldBegin("totalAllocationBytes", 3, TType.I64)
                protocol.writeI64(struct.totalAllocationBytes)
                protocol.writeFieldEnd()
            }
            if (struct.blockSize != null) {
                protocol.writeFieldBegin("blockSize", 4, TType.I64)
                protocol.writeI64(struct.blockSize)
                protocol.writeFieldEnd()
            }
            if (struct.replicationFactor != null) {
                protocol.writeFieldBegin("replicationFactor", 5, TType.I32)
                protocol.writeI32(struct.replicationFactor)
                protocol.writeFieldEnd()
            }
            // Without the stop marker, read would keep consuming the following bytes as fields of
            // this struct.
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }
    }

    /**
     * Mutable accumulator used by the adapter's read, and by callers who derive a changed copy;
     * each setter returns this for chaining.
     */
    class Builder: StructBuilder<VSD> {
        private var uuid : String? = null
        private var capacityBytes : Long? = null
        private var totalAllocationBytes : Long? = null
        private var blockSize : Long? = null
        private var replicationFactor : Int? = null

        constructor()

        /**
         * Seeds every field from an existing VSD, so calling one setter and then build yields a
         * copy that differs only in that field.
         */
        constructor(source: VSD) : this() {
            uuid = source.uuid
            capacityBytes = source.capacityBytes
            totalAllocationBytes = source.totalAllocationBytes
            blockSize = source.blockSize
            replicationFactor = source.replicationFactor
        }

        fun uuid(uuid: String?): Builder {
            this.uuid = uuid
            return this
        }

        fun capacityBytes(capacityBytes: Long?): Builder {
            this.capacityBytes = capacityBytes
            return this
        }

        fun totalAllocationBytes(totalAllocationBytes: Long?): Builder {
            this.totalAllocationBytes = totalAllocationBytes
            return this
        }

        fun blockSize(blockSize: Long?): Builder {
            this.blockSize = blockSize
            return this
        }

        fun replicationFactor(replicationFactor: Int?): Builder {
            this.replicationFactor = replicationFactor
            return this
        }

        override
        /**
         * Returns all fields to null so one builder can be reused across reads, because read
         * itself does not clear it.
         */
        fun reset() {
            uuid = null
            capacityBytes = null
            totalAllocationBytes = null
            blockSize = null
            replicationFactor = null
        }

        override
        fun build(): VSD {
            return VSD(
                    uuid,
                    capacityBytes,
                    totalAllocationBytes,
                    blockSize,
                    replicationFactor,
            )
        }
    }
}
