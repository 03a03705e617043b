package net.garnelia.scale.thrift

import androidx.constraintlayout.widget.i_2
import codec.Adapter2
import codec.MessageBuilder
import codec.Struct
import common.MenuItemToggler
import wire.Protocol

/**
 * enable defaults to false, not null, when left out of the constructor. Passing null explicitly is
 * still allowed, and then field 2 is not written.
 */
data class VirtReplicationConfig(@JvmField val uuid: String?, @JvmField val enable: Boolean? = false) : Struct {
    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }

    class VirtReplicationConfigAdapter : Adapter2<VirtReplicationConfig, Builder> {
        override fun read(protocol: Protocol): VirtReplicationConfig = read(protocol, Builder())

        /**
         * Field 1 must carry type id 11 (string) and field 2 type id 2 (bool). Other type ids for
         * these fields go to i_2.x0.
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

                        else -> i_2.x0(protocol, type)
                    }
                    2 -> when (type) {
                        2.toByte() -> builder.enable(protocol.readBool())

                        else -> i_2.x0(protocol, type)
                    }
                    else -> i_2.x0(protocol, type)
                }
                protocol.readFieldEnd()
            }
            protocol.readStructEnd()
            return builder.build()
        }

        override fun write(
            protocol: Protocol,
            struct: VirtReplicationConfig,
        ) {
            protocol.writeStructBegin()
            if (struct.uuid != null) {
                protocol.writeFieldBegin(11, 1)
                protocol.writeString(struct.uuid)
                protocol.writeFieldEnd()
            }
            if (struct.enable != null) {
                // Both arguments are 2 here: the bool type id first, then field id 2.
                protocol.writeFieldBegin(2, 2)
                MenuItemToggler.writeBoolValue(struct.enable, protocol)
            }
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }
    }

    override fun toString(): String = "VirtReplicationConfig(uuid=$uuid, enable=$enable)"

    class Builder() : MessageBuilder<VirtReplicationConfig> {
        private var uuid: String? = null
        /**
         * Starts as false, so a message without field 2 reads back with enable = false rather than
         * null.
         */
        private var enable: Boolean? = false

        fun uuid(uuid: String?) =
            apply {
                this.uuid = uuid
            }

        fun enable(enable: Boolean?) =
            apply {
                this.enable = enable
            }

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
         * enable goes back to false, not null, matching its starting value, so a reused builder
         * behaves like a new one.
         */
        override fun reset() {
            this.uuid = null
            this.enable = false
        }
    }

    companion object {
        @JvmField
        val ADAPTER: Adapter2<VirtReplicationConfig, Builder> = VirtReplicationConfigAdapter()
    }
}
