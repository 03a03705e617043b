package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

/**
 * @brief Filter criteria for a remote cluster connection.
 */
data class RemoteClusterConnectionFilter(
        /**
         * @brief Specifies the UUID associated with the connection.
         */
        val uuid: String?) : Struct {

    /**
     * Serialization always goes through the shared ADAPTER, so the struct is written the same way
     * in every caller.
     */
    public override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }

    class Builder : StructBuilder<RemoteClusterConnectionFilter> {
        private var uuid: String? = null

        public constructor() {}

        public constructor(source: RemoteClusterConnectionFilter) {
            this.uuid = source.uuid
        }

        public override fun build(): RemoteClusterConnectionFilter {
            return RemoteClusterConnectionFilter(
                    uuid)
        }

        public override fun reset() {
            this.uuid = null
        }

        /**
         * @brief Specifies the UUID associated with the connection.
         */
        fun uuid(uuid: String?): Builder {
            this.uuid = uuid
            return this
        }
    }

    class RemoteClusterConnectionFilterAdapter : Adapter<RemoteClusterConnectionFilter, Builder> {

        public override fun read(protocol: Protocol): RemoteClusterConnectionFilter {
            // A fresh Builder means no value can carry over from an earlier read.
            return read(protocol, Builder())
        }

        /**
         * Fields are matched by id, not by position. An unknown id, or a known id with an
         * unexpected type, goes to ProtocolUtil.skip and not to the builder. An absent uuid keeps whatever
         * the builder already holds.
         */
        public override fun read(protocol: Protocol, builder: Builder): RemoteClusterConnectionFilter {
            protocol.readStructBegin()
            while (true) {
                val field_begin = protocol.readFieldBegin()
                // type 0 marks the end of the struct
                if (field_begin.typeId == 0.toByte()) {
                    break
                }
                when (field_begin.fieldId.toInt()) {
                    // 11 is the Thrift string type id. Field 1 is stored only when it is tagged as
                    // a string.
                    1 -> if (field_begin.typeId == 11.toByte()) {
                        builder.uuid(
                                protocol.readString())
                    } else {
                        ProtocolUtil.skip(protocol, field_begin.typeId)
                    }
                    else -> ProtocolUtil.skip(protocol, field_begin.typeId)
                }
                protocol.readFieldEnd()
            }
            protocol.readStructEnd()
            return builder.build()
        }

        public override fun write(protocol: Protocol, struct: RemoteClusterConnectionFilter) {
            protocol.writeStructBegin("RemoteClusterConnectionFilter")
            // A null uuid is left out entirely, so reading it back gives null again.
            if (struct.uuid != null) {
                protocol.writeFieldBegin("uuid", 1, TType.STRING)
                protocol.writeString(
                        struct.uuid)
                protocol.writeFieldEnd()
            }
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }
    }

    companion object {
        @JvmField
        val ADAPTER: Adapter<RemoteClusterConnectionFilter, Builder> = RemoteClusterConnectionFilterAdapter()
    }

}
