/*
 * Reports the outcome of checking an SSH service: a source address, a nested SSHServiceStatus and
 * four Boolean flags. The data class constructor, a new Builder and reset() all start the flags at
 * false and the other two fields at null, so these three paths agree. write() sends fields 1 to 6
 * and hands field 2 to SSHServiceStatus.ADAPTER. read() fills a Builder by field id until the stop
 * marker, reading the nested struct through that same adapter. Since the flags start as false, a
 * flag that never arrives on the wire comes out false rather than null.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

/**
 * The flags are nullable but default to false. Only an explicit null keeps a flag off the wire, so
 * a result built with the defaults always writes all four flags.
 */
data class SSHServiceStatusResult(
          val sourceIP: String?,
          val serviceStatus: SSHServiceStatus?,

          val targetRouteAvailable: Boolean? = false,

          val targetServiceAvailable: Boolean? = false,

          val clientAuthorized: Boolean? = false,

          val serverAuthorized: Boolean? = false
) : Struct {

    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }

    /**
     * Each flag setter accepts null, which clears the flag instead of setting it to false; the
     * built value then omits that flag when written.
     */
    class Builder() : StructBuilder<SSHServiceStatusResult> {
        private var sourceIP: String? = null
        private var serviceStatus: SSHServiceStatus? = null
        private var targetRouteAvailable: Boolean? = false
        private var targetServiceAvailable: Boolean? = false
        private var clientAuthorized: Boolean? = false
        private var serverAuthorized: Boolean? = false

        /**
         * Copies all six values, including the serviceStatus reference, so the new result and its
         * source refer to the same nested SSHServiceStatus.
         */
        constructor(source: SSHServiceStatusResult) : this() {
            this.sourceIP = source.sourceIP
            this.serviceStatus = source.serviceStatus
            this.targetRouteAvailable = source.targetRouteAvailable
            this.targetServiceAvailable = source.targetServiceAvailable
            this.clientAuthorized = source.clientAuthorized
            this.serverAuthorized = source.serverAuthorized
        }

        fun sourceIP(sourceIP: String?): Builder {
            this.sourceIP = sourceIP
            return this
        }

        fun serviceStatus(serviceStatus: SSHServiceStatus?): Builder {
            this.serviceStatus = serviceStatus
            return this
        }

        fun targetRouteAvailable(targetRouteAvailable: Boolean?): Builder {
            this.targetRouteAvailable = targetRouteAvailable
            return this
        }

        fun targetServiceAvailable(targetServiceAvailable: Boolean?): Builder {
            this.targetServiceAvailable = targetServiceAvailable
            return this
        }

        fun clientAuthorized(clientAuthorized: Boolean?): Builder {
            this.clientAuthorized = clientAuthorized
            return this
        }

        fun serverAuthorized(serverAuthorized: Boolean?): Builder {
            this.serverAuthorized = serverAuthorized
            return this
        }

        /**
         * Puts the flags back to false, not null, matching a new Builder(). A builder reused for
         * another read therefore reports false for any flag the next input leaves out.
         */
        override fun reset() {
            this.sourceIP = null
            this.serviceStatus = null
            this.targetRouteAvailable = false
            this.targetServiceAvailable = false
            this.clientAuthorized = false
            this.serverAuthorized = false
        }

        override fun build(): SSHServiceStatusResult {
            return SSHServiceStatusResult(
                          sourceIP,
                          serviceStatus,
                          targetRouteAvailable,
                          targetServiceAvailable,
                          clientAuthorized,
                          serverAuthorized
            )
        }
    }

    // Field type ids: 0 = stop, 2 = bool, 11 = string, 12 = struct
    class SSHServiceStatusResultAdapter : Adapter<SSHServiceStatusResult, Builder> {

        /**
         * Example: a result with only sourceIP set writes field 1 as a string and fields 3 to 6 as
         * bool false, then the stop marker. Field 2 is absent because serviceStatus is null.
         */
        override fun write(protocol: Protocol, struct: SSHServiceStatusResult) {
            protocol.writeStructBegin("SSHServiceStatusResult")
            if (struct.sourceIP != null) {
                protocol.writeFieldBegin("sourceIP", 1, TType.STRING)
                protocol.writeString(struct.sourceIP)
                protocol.writeFieldEnd()
            }
            if (struct.serviceStatus != null) {
                protocol.writeFieldBegin("serviceStatus", 2, TType.STRUCT)
                // The nested adapter writes the whole inner struct, including its own stop marker,
                // between this field's header and end. The outer writer only has to close the
                // field.
                SSHServiceStatus.ADAPTER.write(protocol, struct.serviceStatus!!)
                protocol.writeFieldEnd()
            }
            if (struct.targetRouteAvailable != null) {
                protocol.writeFieldBegin("targetRouteAvailable", 3, TType.BOOL)
                protocol.writeBool(struct.targetRouteAvailable!!)
                protocol.writeFieldEnd()
            }
            if (struct.targetServiceAvailable != null) {
                protocol.writeFieldBegin("targetServiceAvailable", 4, TType.BOOL)
                protocol.writeBool(struct.targetServiceAvailable!!)
                protocol.writeFieldEnd()
            }
            if (struct.clientAuthorized != null) {
                protocol.writeFieldBegin("clientAuthorized", 5, TType.BOOL)
                protocol.writeBool(struct.clientAuthorized!!)
                protocol.writeFieldEnd()
            }
            if (struct.serverAuthorized != null) {
                protocol.writeFieldBegin("serverAuthorized", 6, TType.BOOL)
                protocol.writeBool(struct.serverAuthorized!!)
                protocol.writeFieldEnd()
            }
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }

        /**
         * Starts from a new Builder, so missing flags come out false and a missing sourceIP or
         * serviceStatus comes out null.
         */
        override fun read(protocol: Protocol): SSHServiceStatusResult {
            return read(protocol, Builder())
        }

        /**
         * Walks field headers until type 0, accepting a field only when its id and type both
         * match. Anything else is skipped by type, which keeps the stream aligned for the next
         * header.
         */
        override fun read(protocol: Protocol, builder: Builder): SSHServiceStatusResult {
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
                            builder.sourceIP(protocol.readString())
                        } else {
                            ProtocolUtil.skip(protocol, schemeField.typeId)
                        }
                    }

                    2 -> {
                        // Type 12 marks a nested struct. SSHServiceStatus.ADAPTER reads it into
                        // its own fresh Builder up to the inner stop marker, leaving the stream at
                        // the next outer header.
                        if (schemeField.typeId == 12.toByte()) {
                            builder.serviceStatus(SSHServiceStatus.ADAPTER.read(protocol))
                        } else {
                            ProtocolUtil.skip(protocol, schemeField.typeId)
                        }
                    }

                    3 -> {
                        // Flags 3 to 6 accept only type 2. A flag sent with any other type keeps
                        // its builder value, which is false in a fresh builder.
                        if (schemeField.typeId == 2.toByte()) {
                            builder.targetRouteAvailable(protocol.readBool())
                        } else {
                            ProtocolUtil.skip(protocol, schemeField.typeId)
                        }
                    }

                    4 -> {
                        if (schemeField.typeId == 2.toByte()) {
                            builder.targetServiceAvailable(protocol.readBool())
                        } else {
                            ProtocolUtil.skip(protocol, schemeField.typeId)
                        }
                    }

                    5 -> {
                        if (schemeField.typeId == 2.toByte()) {
                            builder.clientAuthorized(protocol.readBool())
                        } else {
                            ProtocolUtil.skip(protocol, schemeField.typeId)
                        }
                    }

                    6 -> {
                        if (schemeField.typeId == 2.toByte()) {
                            builder.serverAuthorized(protocol.readBool())
                        } else {
                            ProtocolUtil.skip(protocol, schemeField.typeId)
                        }
                    }

                    else -> ProtocolUtil.skip(protocol, schemeField.typeId)
                }
                // Pairs every readFieldBegin with a readFieldEnd, after both a read and a skip.
                protocol.readFieldEnd()
            }
        }
    }

    companion object {
        @JvmField
        val ADAPTER: Adapter<SSHServiceStatusResult, Builder> = SSHServiceStatusResultAdapter()
    }
}
