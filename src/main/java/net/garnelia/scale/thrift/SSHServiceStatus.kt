/*
 * Describes one SSH service status entry: a target address and port, a service port and a retry
 * count, each optional. The shared ADAPTER converts it to and from Thrift data. write() sends the
 * non-null fields under ids 1 to 4 followed by a stop marker. read() walks incoming field headers
 * into a Builder until that marker, then builds an immutable instance. SSHServiceStatusResult
 * embeds this struct as its field 2 and reads and writes it through the same ADAPTER.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

/**
 * The two ports are 32-bit Int and retries is a 64-bit Long, and the adapter writes and expects
 * exactly these widths. A null in any of them means the field is left off the wire.
 */
data class SSHServiceStatus(
          val targetIP: String?,
          val targetPort: Int?,
          val servicePort: Int?,
          val retries: Long?
) : Struct {

    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }

    class Builder() : StructBuilder<SSHServiceStatus> {
        private var targetIP: String? = null
        private var targetPort: Int? = null
        private var servicePort: Int? = null
        private var retries: Long? = null

        /**
         * Copies all four values, so a caller can change one through a setter and build a new
         * instance while the source stays as it was.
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

        /**
         * Sets every field back to null, matching a fresh Builder(). Otherwise values from an
         * earlier read would survive into the next one for fields the new input omits.
         */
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
    class SSHServiceStatusAdapter : Adapter<SSHServiceStatus, Builder> {

        /**
         * Example: targetIP null, targetPort 22, servicePort null, retries 3 writes field 2 as i32
         * and field 4 as i64, then the stop marker. Fields 1 and 3 are simply absent.
         */
        override fun write(protocol: Protocol, struct: SSHServiceStatus) {
            protocol.writeStructBegin("SSHServiceStatus")
            if (struct.targetIP != null) {
                protocol.writeFieldBegin("targetIP", 1, TType.STRING)
                protocol.writeString(struct.targetIP)
                protocol.writeFieldEnd()
            }
            if (struct.targetPort != null) {
                protocol.writeFieldBegin("targetPort", 2, TType.I32)
                protocol.writeI32(struct.targetPort!!)
                protocol.writeFieldEnd()
            }
            if (struct.servicePort != null) {
                protocol.writeFieldBegin("servicePort", 3, TType.I32)
                protocol.writeI32(struct.servicePort!!)
                protocol.writeFieldEnd()
            }
            if (struct.retries != null) {
                protocol.writeFieldBegin("retries", 4, TType.I64)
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
         * Reads until a type 0 header, setting only the fields whose id and type both match.
         * Unknown ids are skipped by their type, so data from a peer with more fields still
         * parses.
         */
        override fun read(protocol: Protocol, builder: Builder): SSHServiceStatus {
            protocol.readStructBegin()
            while (true) {
                val schemeField = protocol.readFieldBegin()
                if (schemeField.typeId == 0.toByte()) {
                    protocol.readStructEnd()
                    // A field id seen twice overwrites the earlier value, so the last occurrence
                    // is what gets built.
                    return builder.build()
                }
                when (schemeField.fieldId.toInt()) {

                    1 -> {
                        if (schemeField.typeId == 11.toByte()) {
                            builder.targetIP(protocol.readString())
                        } else {
                            ProtocolUtil.skip(protocol, schemeField.typeId)
                        }
                    }

                    2 -> {
                        if (schemeField.typeId == 8.toByte()) {
                            // Only a type 8 header is accepted here. The value comes back as a
                            // signed 32-bit Int and no port range is checked.
                            builder.targetPort(protocol.readI32())
                        } else {
                            ProtocolUtil.skip(protocol, schemeField.typeId)
                        }
                    }

                    3 -> {
                        if (schemeField.typeId == 8.toByte()) {
                            builder.servicePort(protocol.readI32())
                        } else {
                            ProtocolUtil.skip(protocol, schemeField.typeId)
                        }
                    }

                    4 -> {
                        // Retries must arrive as type 10. An i32 value here (type 8) goes to
                        // ProtocolUtil.skip and retries stays unset, so changing a field's wire type breaks
                        // reading from peers that still use the old type.
                        if (schemeField.typeId == 10.toByte()) {
                            builder.retries(protocol.readI64())
                        } else {
                            ProtocolUtil.skip(protocol, schemeField.typeId)
                        }
                    }

                    else -> ProtocolUtil.skip(protocol, schemeField.typeId)
                }
                // Runs after every field, read or skipped, so each readFieldBegin is paired with a
                // readFieldEnd.
                protocol.readFieldEnd()
            }
        }
    }

    companion object {
        @JvmField
        val ADAPTER: Adapter<SSHServiceStatus, Builder> = SSHServiceStatusAdapter()
    }
}
