package net.garnelia.scale.thrift

import androidx.constraintlayout.widget.i_2
import protocol.Protocol
import struct.Adapter2
import struct.MessageBuilder
import struct.Struct

data class SSHServiceStatus(
          val targetIP: String?,
          val targetPort: Int?,
          val servicePort: Int?,
          val retries: Long?
) : Struct {

    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }

    class Builder() : MessageBuilder<SSHServiceStatus> {
        private var targetIP: String? = null
        private var targetPort: Int? = null
        private var servicePort: Int? = null
        private var retries: Long? = null

        /**
         * Copies every field, so a builder made from a source rebuilds it unchanged except for the
         * setters called afterwards.
         */
        constructor(source: SSHServiceStatus) : this() {
            this.targetIP = source.targetIP
            this.targetPort = source.targetPort
            this.servicePort = source.servicePort
            this.retries = source.retries
        }

        fun targetIP(targetIP: String?): Builder {
            this.targetIP = targetIP
            return this
        }

        fun targetPort(targetPort: Int?): Builder {
            this.targetPort = targetPort
            return this
        }

        fun servicePort(servicePort: Int?): Builder {
            this.servicePort = servicePort
            return this
        }

        fun retries(retries: Long?): Builder {
            this.retries = retries
            return this
        }

        override fun reset() {
            this.targetIP = null
            this.targetPort = null
            this.servicePort = null
            this.retries = null
        }

        override fun build(): SSHServiceStatus {
            return SSHServiceStatus(
                          targetIP,
                          targetPort,
                          servicePort,
                          retries
            )
        }
    }

    // Field type ids: 0 = stop, 8 = i32, 10 = i64, 11 = string
    class SSHServiceStatusAdapter : Adapter2<SSHServiceStatus, Builder> {

        override fun write(protocol: Protocol, struct: SSHServiceStatus) {
            protocol.writeStructBegin()
            if (struct.targetIP != null) {
                protocol.writeFieldBegin(11, 1)
                protocol.writeString(struct.targetIP)
                protocol.writeFieldEnd()
            }
            if (struct.targetPort != null) {
                protocol.writeFieldBegin(8, 2)
                protocol.writeI32(struct.targetPort!!)
                protocol.writeFieldEnd()
            }
            if (struct.servicePort != null) {
                protocol.writeFieldBegin(8, 3)
                protocol.writeI32(struct.servicePort!!)
                protocol.writeFieldEnd()
            }
            // Each field is written only when non-null; an all-null status encodes as just the
            // stop marker.
            if (struct.retries != null) {
                protocol.writeFieldBegin(10, 4)
                protocol.writeI64(struct.retries!!)
                protocol.writeFieldEnd()
            }
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }

        override fun read(protocol: Protocol): SSHServiceStatus {
            return read(protocol, Builder())
        }

        /**
         * Values missing from the stream keep what the given builder holds. For example,
         * Builder(old) plus a stream holding only field 4 yields the old address and ports with
         * the new retries.
         */
        override fun read(protocol: Protocol, builder: Builder): SSHServiceStatus {
            protocol.readStructBegin()
            while (true) {
                val schemeField = protocol.readFieldBegin()
                if (schemeField.type == 0.toByte()) {
                    protocol.readStructEnd()
                    return builder.build()
                }
                // Fields are dispatched by id, so their order on the wire does not matter. Ids
                // with no case, such as 5, fall to the else branch and are not stored.
                when (schemeField.id.toInt()) {

                    1 -> {
                        if (schemeField.type == 11.toByte()) {
                            builder.targetIP(protocol.readString())
                        } else {
                            i_2.x0(protocol, schemeField.type)
                        }
                    }

                    2 -> {
                        if (schemeField.type == 8.toByte()) {
                            builder.targetPort(protocol.readI32())
                        } else {
                            i_2.x0(protocol, schemeField.type)
                        }
                    }

                    3 -> {
                        if (schemeField.type == 8.toByte()) {
                            builder.servicePort(protocol.readI32())
                        } else {
                            i_2.x0(protocol, schemeField.type)
                        }
                    }

                    4 -> {
                        // Retries must arrive as type 10. An i32 value here (type 8) goes to
                        // i_2.x0 and retries stays unset, so changing a field's wire type breaks
                        // reading from peers that still use the old type.
                        if (schemeField.type == 10.toByte()) {
                            builder.retries(protocol.readI64())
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
        val ADAPTER: Adapter2<SSHServiceStatus, Builder> = SSHServiceStatusAdapter()
    }
}
