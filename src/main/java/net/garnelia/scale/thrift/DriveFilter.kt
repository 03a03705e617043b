/*
 * Carries three optional identifiers, a node uuid, a drive uuid and a slot, as a Thrift struct
 * encoded through one shared adapter. All three are strings with field ids 1 to 3. Each null field
 * is omitted on write and stays null on read. The adapter collects decoded values in a Builder,
 * and build() then creates the data class.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

data class DriveFilter (
    @JvmField val nodeUUID: String?,
    @JvmField val driveUUID: String?,
    @JvmField val slot: String?,
) : Struct {

    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }
    companion object {
        @JvmField
        val ADAPTER: Adapter<DriveFilter, Builder> = DriveFilterAdapter()
    }

    class Builder : StructBuilder<DriveFilter>
    {
        private var nodeUUID: String? = null
        private var driveUUID: String? = null
        private var slot: String? = null

        constructor() {
        }

        /**
         * Copies all three values from an existing filter so that one field can be changed and a
         * new filter built.
         */
        constructor(source: DriveFilter) {
            nodeUUID = source.nodeUUID
            driveUUID = source.driveUUID
            slot = source.slot
        }

        fun nodeUUID(nodeUUID: String?): Builder {
            this.nodeUUID = nodeUUID

            return this
        }

        fun driveUUID(driveUUID: String?): Builder {
            this.driveUUID = driveUUID

            return this
        }

        fun slot(slot: String?): Builder {
            this.slot = slot

            return this
        }

        /**
         * Nulls all three fields so the builder can be reused; the adapter's read never calls it.
         */
        override fun reset() {
            this.nodeUUID = null
            this.driveUUID = null
            this.slot = null
        }

        override fun build(): DriveFilter {
            return DriveFilter(
                nodeUUID,
                driveUUID,
                slot,
            )
        }
    }

    private class DriveFilterAdapter : Adapter<DriveFilter, Builder> {
        override fun read(protocol: Protocol): DriveFilter {
            return read(protocol, Builder())
        }

        /**
         * Reads field headers until the stop type id 0. Each known id is accepted only with type
         * id 11, the string type that write uses. A mismatched type or an unknown id is skipped so
         * the reader stays aligned. For example, with a new builder, an input holding only field 3
         * yields a filter with slot set and both uuids null. A repeated id keeps its last value.
         */
        override fun read(protocol: Protocol, builder: Builder): DriveFilter {
            protocol.readStructBegin()

            while (true) {
                val fieldBegin = protocol.readFieldBegin()
                val ftype = fieldBegin.typeId
                if (ftype == 0.toByte()) {
                    break
                }

                when (fieldBegin.fieldId) {
                    1.toShort() -> {
                        // nodeUUID
                        if (ftype == 11.toByte()) {
                            builder.nodeUUID(protocol.readString())
                        } else {
                            ProtocolUtil.skip(protocol, ftype)
                        }
                    }
                    2.toShort() -> {
                        // driveUUID
                        if (ftype == 11.toByte()) {
                            builder.driveUUID(protocol.readString())
                        } else {
                            ProtocolUtil.skip(protocol, ftype)
                        }
                    }
                    3.toShort() -> {
                        // slot
                        if (ftype == 11.toByte()) {
                            builder.slot(protocol.readString())
                        } else {
                            ProtocolUtil.skip(protocol, ftype)
                        }
                    }
                    else -> {
                        ProtocolUtil.skip(protocol, ftype)
                    }
                }

                // Runs after every field, whether decoded or skipped, so the protocol's field
                // framing stays balanced.
                protocol.readFieldEnd()
            }

            protocol.readStructEnd()

            return builder.build()
        }

        /**
         * Writes the present fields in id order and always finishes with the stop marker, which
         * the read loop depends on to end.
         */
        override fun write(protocol: Protocol, struct: DriveFilter) {
            protocol.writeStructBegin("DriveFilter")
            if (struct.nodeUUID != null) {
                protocol.writeFieldBegin("nodeUUID", 1, TType.STRING)
                protocol.writeString(struct.nodeUUID)
                protocol.writeFieldEnd()
            }
            if (struct.driveUUID != null) {
                protocol.writeFieldBegin("driveUUID", 2, TType.STRING)
                protocol.writeString(struct.driveUUID)
                protocol.writeFieldEnd()
            }
            if (struct.slot != null) {
                protocol.writeFieldBegin("slot", 3, TType.STRING)
                protocol.writeString(struct.slot)
                protocol.writeFieldEnd()
            }
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }
    }
}
