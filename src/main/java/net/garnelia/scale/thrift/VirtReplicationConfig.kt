/*
 * Holds a replication setting made of an optional uuid and an optional enable flag, and reads and
 * writes it as a Thrift struct through the shared ADAPTER. Writing emits each non-null field, uuid
 * as id 1 and enable as id 2, followed by a stop marker. Reading loops over fields until that
 * marker, fills a Builder and then builds the instance. Unlike uuid, enable starts as false in
 * both the constructor and the Builder, so it is null only when set to null explicitly.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

/**
 * Leaving out enable gives false, not null, so write emits it as field 2 unless the caller passes
 * null.
 */
data class VirtReplicationConfig(@JvmField val uuid: String?, @JvmField val enable: Boolean? = false) : Struct {
    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }

    class VirtReplicationConfigAdapter : Adapter<VirtReplicationConfig, Builder> {
        /**
         * A stream without field 2 yields enable = false, because a fresh Builder starts there. A
         * stream without field 1 yields uuid = null.
         */
        override fun read(protocol: Protocol): VirtReplicationConfig = read(protocol, Builder())

        /**
         * Field 1 must carry type id 11 (string) and field 2 type id 2 (bool). Other type ids for
         * these fields go to ProtocolUtil.skip.
         */
        override fun read(protocol: Protocol, builder: Builder): VirtReplicationConfig {
            protocol.readStructBegin()

            while (true) {
                val fieldBegin = protocol.readFieldBegin()
                val type = fieldBegin.typeId

                // Type ids: 0 = stop, 2 = bool, 11 = string
                if (type == 0.toByte()) break

                when (fieldBegin.fieldId.toInt()) {
                    1 -> when (type) {
                        11.toByte() -> builder.uuid(protocol.readString())

                        else -> ProtocolUtil.skip(protocol, type)
                    }
                    2 -> when (type) {
                        2.toByte() -> builder.enable(protocol.readBool())

                        else -> ProtocolUtil.skip(protocol, type)
                    }
                    else -> ProtocolUtil.skip(protocol, type)
                }
                // Called after skipped fields too, so an unknown field does not throw the loop out
                // of step.
                protocol.readFieldEnd()
            }
            protocol.readStructEnd()
            return builder.build()
        }

        override fun write(
            protocol: Protocol,
            struct: VirtReplicationConfig,
        ) {
            protocol.writeStructBegin("VirtReplicationConfig")
            if (struct.uuid != null) {
                protocol.writeFieldBegin("uuid", 1, TType.STRING)
                protocol.writeString(struct.uuid)
                protocol.writeFieldEnd()
            }
            // A false flag is still written; only a null flag leaves the field out.
            if (struct.enable != null) {
                protocol.writeFieldBegin("enable", 2, TType.BOOL)
                protocol.writeBool(struct.enable)
                protocol.writeFieldEnd()
            }
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }
    }

    override fun toString(): String = "VirtReplicationConfig(uuid=$uuid, enable=$enable)"

    class Builder() : StructBuilder<VirtReplicationConfig> {
        private var uuid: String? = null
        private var enable: Boolean? = false

        fun uuid(uuid: String?) =
            apply {
                this.uuid = uuid
            }

        fun enable(enable: Boolean?) =
            apply {
                this.enable = enable
            }

        /**
         * Copies both fields as they are, including a null enable.
         */
        constructor(source: VirtReplicationConfig) : this() {
            this.uuid = source.uuid
            this.enable = source.enable
        }

        override fun build(): VirtReplicationConfig =
            VirtReplicationConfig(
                uuid = uuid,
                enable = enable,
            )

        /**
         * Sets enable back to false to match a new Builder, rather than to null.
         */
        override fun reset() {
            this.uuid = null
            this.enable = false
        }
    }

    companion object {
        @JvmField
        val ADAPTER: Adapter<VirtReplicationConfig, Builder> = VirtReplicationConfigAdapter()
    }
}
