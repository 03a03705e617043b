/*
 * Holds an SSH host key record of three optional values (key, ip, port) and converts it to and
 * from Thrift wire data through the Thrifty library. write() hands the instance to the shared
 * ADAPTER, which emits the non-null fields under ids 1 to 3. Reading runs the other way: the
 * adapter fills a mutable Builder field by field until the stop marker, then calls build() to get
 * the immutable data class.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

/**
 * A null value means the field was absent on the wire or never set, and write() leaves such a
 * field out instead of sending a default.
 */
data class SSHHostKey(
          val key: String?,
          val ip: String?,
          val port: Int?
) : Struct {

    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }

    /**
     * Setters return the same instance so calls chain, and build() only reads the fields, so it
     * can be called more than once.
     */
    class Builder() : StructBuilder<SSHHostKey> {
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

        /**
         * Returns every field to null, the state of a fresh Builder(). This matters when one
         * builder is passed to read() again, because read() only sets the fields it finds.
         */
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
    class SSHHostKeyAdapter : Adapter<SSHHostKey, Builder> {

        /**
         * Fields are written in id order with their numeric ids and types, and readers match on
         * those ids. The closing writeFieldStop is what ends the read loop on the other side.
         */
        override fun write(protocol: Protocol, struct: SSHHostKey) {
            protocol.writeStructBegin("SSHHostKey")
            if (struct.key != null) {
                protocol.writeFieldBegin("key", 1, TType.STRING)
                protocol.writeString(struct.key)
                protocol.writeFieldEnd()
            }
            if (struct.ip != null) {
                protocol.writeFieldBegin("ip", 2, TType.STRING)
                protocol.writeString(struct.ip)
                protocol.writeFieldEnd()
            }
            if (struct.port != null) {
                protocol.writeFieldBegin("port", 3, TType.I32)
                protocol.writeI32(struct.port!!)
                protocol.writeFieldEnd()
            }
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }

        override fun read(protocol: Protocol): SSHHostKey {
            return read(protocol, Builder())
        }

        /**
         * Loops over field headers, dispatching on field id until a type 0 header arrives. An
         * unknown id, such as 4 sent by a newer peer, is skipped by its type, so the next header
         * is read from the right place.
         */
        override fun read(protocol: Protocol, builder: Builder): SSHHostKey {
            protocol.readStructBegin()
            while (true) {
                val schemeField = protocol.readFieldBegin()
                if (schemeField.typeId == 0.toByte()) {
                    protocol.readStructEnd()
                    return builder.build()
                }
                when (schemeField.fieldId.toInt()) {

                    1 -> {
                        if (schemeField.typeId == 11.toByte()) {
                            builder.key(protocol.readString())
                        } else {
                            // A field with the wrong type goes to ProtocolUtil.skip and never reaches the
                            // builder, so that value stays as it was.
                            ProtocolUtil.skip(protocol, schemeField.typeId)
                        }
                    }

                    2 -> {
                        if (schemeField.typeId == 11.toByte()) {
                            builder.ip(protocol.readString())
                        } else {
                            ProtocolUtil.skip(protocol, schemeField.typeId)
                        }
                    }

                    3 -> {
                        if (schemeField.typeId == 8.toByte()) {
                            builder.port(protocol.readI32())
                        } else {
                            ProtocolUtil.skip(protocol, schemeField.typeId)
                        }
                    }

                    else -> ProtocolUtil.skip(protocol, schemeField.typeId)
                }
                protocol.readFieldEnd()
            }
        }
    }

    companion object {
        @JvmField
        val ADAPTER: Adapter<SSHHostKey, Builder> = SSHHostKeyAdapter()
    }
}
