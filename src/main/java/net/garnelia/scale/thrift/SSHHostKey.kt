package net.garnelia.scale.thrift

import androidx.constraintlayout.widget.i_2
import protocol.Protocol
import struct.Adapter2
import struct.MessageBuilder
import struct.Struct

data class SSHHostKey(
          val key: String?,
          val ip: String?,
          val port: Int?
) : Struct {

    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }

    class Builder() : MessageBuilder<SSHHostKey> {
        private var key: String? = null
        private var ip: String? = null
        private var port: Int? = null

        constructor(source: SSHHostKey) : this() {
            this.key = source.key
            this.ip = source.ip
            this.port = source.port
        }

        fun key(key: String?): Builder {
            this.key = key
            return this
        }

        fun ip(ip: String?): Builder {
            this.ip = ip
            return this
        }

        fun port(port: Int?): Builder {
            this.port = port
            return this
        }

        override fun reset() {
            this.key = null
            this.ip = null
            this.port = null
        }

        override fun build(): SSHHostKey {
            return SSHHostKey(
                          key,
                          ip,
                          port
            )
        }
    }

    // Field type ids: 0 = stop, 8 = i32, 11 = string
    class SSHHostKeyAdapter : Adapter2<SSHHostKey, Builder> {

        override fun write(protocol: Protocol, struct: SSHHostKey) {
            protocol.writeStructBegin()
            // Null fields are left off the wire entirely, and on read they stay null, so null
            // round-trips as null.
            if (struct.key != null) {
                protocol.writeFieldBegin(11, 1)
                protocol.writeString(struct.key)
                protocol.writeFieldEnd()
            }
            if (struct.ip != null) {
                protocol.writeFieldBegin(11, 2)
                protocol.writeString(struct.ip)
                protocol.writeFieldEnd()
            }
            if (struct.port != null) {
                protocol.writeFieldBegin(8, 3)
                protocol.writeI32(struct.port!!)
                protocol.writeFieldEnd()
            }
            // The stop marker ends the struct: read returns only when it meets a field of type 0.
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }

        override fun read(protocol: Protocol): SSHHostKey {
            return read(protocol, Builder())
        }

        /**
         * Fields absent from the stream keep whatever the given builder already holds, so passing
         * Builder(existing) merges the decoded fields over an existing key.
         */
        override fun read(protocol: Protocol, builder: Builder): SSHHostKey {
            protocol.readStructBegin()
            while (true) {
                val schemeField = protocol.readFieldBegin()
                if (schemeField.type == 0.toByte()) {
                    protocol.readStructEnd()
                    return builder.build()
                }
                // Fields are matched by id, not position, so they may arrive in any order; a
                // repeated id overwrites the earlier value.
                when (schemeField.id.toInt()) {

                    1 -> {
                        if (schemeField.type == 11.toByte()) {
                            builder.key(protocol.readString())
                        } else {
                            // A field with the wrong type goes to i_2.x0 and never reaches the
                            // builder, so that value stays as it was.
                            i_2.x0(protocol, schemeField.type)
                        }
                    }

                    2 -> {
                        if (schemeField.type == 11.toByte()) {
                            builder.ip(protocol.readString())
                        } else {
                            i_2.x0(protocol, schemeField.type)
                        }
                    }

                    3 -> {
                        if (schemeField.type == 8.toByte()) {
                            builder.port(protocol.readI32())
                        } else {
                            i_2.x0(protocol, schemeField.type)
                        }
                    }

                    else -> i_2.x0(protocol, schemeField.type)
                }
                protocol.readFieldEnd()
            }
        }
    }

    companion object {
        @JvmField
        val ADAPTER: Adapter2<SSHHostKey, Builder> = SSHHostKeyAdapter()
    }
}
