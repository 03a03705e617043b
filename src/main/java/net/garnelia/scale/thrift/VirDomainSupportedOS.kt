/*
 * Describes one operating system entry as a Thrift struct of two strings and a bool, with
 * conversion to and from a Thrifty Protocol. Builder gathers the values. The adapter's read pushes
 * each decoded field into a Builder and builds at the stop marker. Its write emits the fields in
 * id order 1 to 3, each only when it is non-null. All three properties start null in the Builder,
 * so any field missing on the wire is null in the result. The struct's write and the companion
 * ADAPTER use one shared adapter.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.protocol.FieldMetadata
import com.microsoft.thrifty.util.ProtocolUtil

/**
 * None of the three properties has a default, so callers must pass each one, even if only as null.
 */
data class VirDomainSupportedOS(
    val osUUID: String?,
    val osName: String?,
    val virtIOSupported: Boolean?,
) : Struct {
    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }

    class Builder() : StructBuilder<VirDomainSupportedOS> {

        private var osUUID: String? = null
        private var osName: String? = null
        private var virtIOSupported: Boolean? = null
        /**
         * Copies all three values, letting a caller rebuild a changed copy.
         */
        constructor(source: VirDomainSupportedOS) : this() {
            osUUID = source.osUUID
            osName = source.osName
            virtIOSupported = source.virtIOSupported
        }

        override fun build(): VirDomainSupportedOS {
            val result = VirDomainSupportedOS(osUUID = osUUID, osName = osName, virtIOSupported = virtIOSupported)
            return result
        }

        fun osName(osName: String?) = apply {
            this.osName = osName
        }

        fun osUUID(osUUID: String?) = apply {
            this.osUUID = osUUID
        }

        /**
         * Sets all three back to null, the same start state as a new Builder.
         */
        override fun reset() {
            osUUID = null
            osName = null
            virtIOSupported = null
        }

        fun virtIOSupported(virtIOSupported: Boolean?) = apply {
            this.virtIOSupported = virtIOSupported
        }
    }

    class VirDomainSupportedOSAdapter: Adapter<VirDomainSupportedOS, Builder> {

        /**
         * Ids 1 and 2 are both strings (type 11), so swapping their ids on either side swaps
         * osUUID and osName without any error. Id 3 must be a Thrift bool (type 2); anything else
         * goes to ProtocolUtil.skip and leaves virtIOSupported at its builder value.
         */
        override fun read(protocol: Protocol, builder: Builder): VirDomainSupportedOS {
            var fieldHeader: FieldMetadata?
            protocol.readStructBegin()
            loop@ do {
                fieldHeader = protocol.readFieldBegin()
                val b = fieldHeader.typeId
                when (b) {
                    // Type 0 is the stop marker. Reading ends here, and any id not yet seen keeps
                    // its builder value.
                    0.toByte() -> {
                        protocol.readStructEnd()
                        return builder.build()
                    }
                    else-> {
                        when (fieldHeader.fieldId) {
                            1.toShort() -> {
                                if (b == 11.toByte()) {
                                    builder.osUUID(protocol.readString())
                                } else {
                                    ProtocolUtil.skip(protocol, b)
                                }
                            }
                            2.toShort() -> {
                                if (b == 11.toByte()) {
                                    builder.osName(protocol.readString())
                                } else {
                                    ProtocolUtil.skip(protocol, b)
                                }
                            }
                            3.toShort() -> {
                                if (b == 2.toByte()) {
                                    builder.virtIOSupported(protocol.readBool())
                                } else {
                                    ProtocolUtil.skip(protocol, b)
                                }
                            }
                            else -> ProtocolUtil.skip(protocol, b)
                        }
                    }
                }
                // Closes each field, read or skipped, before the next header is read.
                protocol.readFieldEnd()
            } while (true)
        }

        /**
         * A fresh Builder means an empty struct reads back with osUUID, osName and virtIOSupported
         * all null.
         */
        override fun read(protocol: Protocol): VirDomainSupportedOS {
            val builder = Builder()
            val result = read(protocol, builder)
            return result
        }

        override fun write(protocol: Protocol, struct: VirDomainSupportedOS) {
            protocol.writeStructBegin("VirDomainSupportedOS")
            if (struct.osUUID != null) {
                protocol.writeFieldBegin("osUUID", 1, TType.STRING)
                protocol.writeString(struct.osUUID)
                protocol.writeFieldEnd()
            }
            if (struct.osName != null) {
                protocol.writeFieldBegin("osName", 2, TType.STRING)
                protocol.writeString(struct.osName)
                protocol.writeFieldEnd()
            }
            // virtIOSupported is written only when it is non-null. A false value is written and
            // reads back as false, while a null one is left out entirely and reads back as null.
            if (struct.virtIOSupported != null) {
                protocol.writeFieldBegin("virtIOSupported", 3, TType.BOOL)
                protocol.writeBool(struct.virtIOSupported)
                protocol.writeFieldEnd()
            }
            // Always ends with the stop marker, which read needs in order to return.
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }
    }

    companion object {
        @JvmField
        val ADAPTER: Adapter<VirDomainSupportedOS, Builder> = VirDomainSupportedOSAdapter()

    }
}
