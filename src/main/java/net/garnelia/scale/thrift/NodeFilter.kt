/*
 * Holds a nullable uuid string and a localOnly flag and converts them to and from a Thrifty
 * Protocol through the shared ADAPTER, with a Builder collecting fields during read before build()
 * creates the instance.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

/**
 * uuid has no default and must be passed, even if null; localOnly defaults to false, matching the
 * Builder.
 */
data class NodeFilter (
    @JvmField val uuid: String?,
    @JvmField val localOnly: Boolean? = false
): Struct
{
    override fun write(protocol: Protocol)
    {
        ADAPTER.write(protocol, this)
    }

    class NodeFilterAdapter : Adapter<NodeFilter, Builder>
    {
        override fun read(protocol: Protocol): NodeFilter
        {
            return read(protocol, Builder())
        }

        // Thrift type ids: 0 = stop, 2 = bool, 11 = string
        override fun read(protocol: Protocol, builder: Builder): NodeFilter
        {
            // Reads field headers until a stop header, turning id 1 into uuid and id 2 into
            // localOnly only when the wire type matches; any other id or type is skipped, so extra
            // fields do not abort the read.
            protocol.readStructBegin()
            while (true)
            {
                val field = protocol.readFieldBegin()
                if (field.typeId == 0.toByte()) break
                when (field.fieldId.toInt())
                {
                    1 -> if (field.typeId == 11.toByte()) builder.uuid(protocol.readString()) else ProtocolUtil.skip(protocol, field.typeId)
                    2 -> if (field.typeId == 2.toByte()) builder.localOnly(protocol.readBool()) else ProtocolUtil.skip(protocol, field.typeId)
                    else -> ProtocolUtil.skip(protocol, field.typeId)
                }
                protocol.readFieldEnd()
            }
            protocol.readStructEnd()
            // The builder is not reset, so absent fields keep its values: with a fresh Builder, a
            // message lacking field 2 gives localOnly = false.
            return builder.build()
        }

        // Thrift type ids: 2 = bool, 11 = string
        override fun write(protocol: Protocol, struct: NodeFilter)
        {
            protocol.writeStructBegin("NodeFilter")
            if (struct.uuid != null)
            {
                protocol.writeFieldBegin("uuid", 1, TType.STRING)
                protocol.writeString(struct.uuid)
                protocol.writeFieldEnd()
            }
            // A null localOnly is omitted and so reads back as false, not null.
            if (struct.localOnly != null)
            {
                protocol.writeFieldBegin("localOnly", 2, TType.BOOL)
                protocol.writeBool(struct.localOnly)
                protocol.writeFieldEnd()
            }
            // Ends the struct so the reader's loop sees typeId 0 and stops.
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }
    }

    companion object {
        @JvmField
        val ADAPTER: Adapter<NodeFilter, Builder> = NodeFilterAdapter();
    }

    class Builder() : StructBuilder<NodeFilter>
    {
        private var uuid: String? = null
        private var localOnly: Boolean? = false
        constructor(source: NodeFilter) : this()
        {
            this.uuid = source.uuid;
            this.localOnly = source.localOnly;
        }

        fun uuid(uuid: String?): Builder {
            this.uuid = uuid
            return this
        }

        fun localOnly(localOnly: Boolean?): Builder {
            this.localOnly = localOnly
            return this
        }

        /**
         * Returns both fields to their initial values so the builder can be reused for another
         * read.
         */
        override fun reset() {
            this.uuid = null;
            this.localOnly = false;
        }

        override fun build(): NodeFilter {
            return NodeFilter(uuid, localOnly);
        }
    }
}
