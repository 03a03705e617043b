/*
 * Carries an optional pair of identifiers as a two-field Thrift struct and converts it to and from
 * a Thrifty Protocol. Builder collects values during decoding, and the nested adapter reads field
 * ids 1 and 2 into it and writes them back. write() on the struct hands off to the shared ADAPTER.
 * Unlike the device struct, neither field has a default, so anything absent on the wire stays
 * null.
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
 * Both properties are nullable, and both must be passed to the constructor. A filter with both set
 * to null can still be built and written.
 */
data class VirDomainNetDeviceFilter(
    @JvmField val uuid: String?,
    @JvmField val virDomainUUID: String?
) : Struct {

    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }

    class Builder : StructBuilder<VirDomainNetDeviceFilter> {

        private var uuid: String?
        private var virDomainUUID: String?

        constructor() {
            this.uuid = null
            this.virDomainUUID = null
        }

        /**
         * Seeds the builder from an existing filter so that one field can be changed and the other
         * kept.
         */
        constructor(source: VirDomainNetDeviceFilter) {
            this.uuid = source.uuid
            this.virDomainUUID = source.virDomainUUID
        }

        fun uuid(uuid: String?) = this.apply { this.uuid = uuid }

        fun virDomainUUID(virDomainUUID: String?) = this.apply { this.virDomainUUID = virDomainUUID }

        /**
         * Returns both fields to null, the same state as the no-argument constructor.
         */
        override fun reset() {
            uuid = null
            virDomainUUID = null
        }

        override fun build(): net.garnelia.scale.thrift.VirDomainNetDeviceFilter = VirDomainNetDeviceFilter(
            uuid = uuid,
            virDomainUUID = virDomainUUID
        )
    }

    class VirDomainNetDeviceFilterAdapter : Adapter<VirDomainNetDeviceFilter, Builder> {

        override fun read(protocol: Protocol): VirDomainNetDeviceFilter = read(protocol, Builder())

        /**
         * Unknown ids and wrong-typed fields are skipped. A reused builder keeps earlier values
         * for ids the new input omits.
         */
        override fun read(protocol: Protocol, builder: Builder): VirDomainNetDeviceFilter {
            var fieldBegin: FieldMetadata
            protocol.readStructBegin()


            while(true) {
                fieldBegin = protocol.readFieldBegin()

                if (fieldBegin.typeId == TType.STOP) {
                    protocol.readStructEnd()
                    return builder.build()
                }

                when (fieldBegin.fieldId.toInt()) {
                    1 -> {
                        if (fieldBegin.typeId == TType.STRING) {
                            builder.uuid(protocol.readString())
                        } else {
                            ProtocolUtil.skip(protocol, fieldBegin.typeId)
                        }
                    }
                    2 -> {
                        if (fieldBegin.typeId == TType.STRING) {
                            builder.virDomainUUID(protocol.readString())
                        } else {
                            ProtocolUtil.skip(protocol, fieldBegin.typeId)
                        }
                    }

                    else -> ProtocolUtil.skip(protocol, fieldBegin.typeId)
                }
                protocol.readFieldEnd()
            }
        }

        /**
         * Each null property is left out. For example, a filter with both fields null writes only
         * the STOP marker between struct begin and end, and reads back as both null.
         */
        override fun write(protocol: Protocol, struct: VirDomainNetDeviceFilter) {
            protocol.writeStructBegin("VirDomainNetDeviceFilter")


            if (struct.uuid != null) {
                protocol.writeFieldBegin("uuid", 1, TType.STRING)
                protocol.writeString(struct.uuid)
                protocol.writeFieldEnd()
            }

            if (struct.virDomainUUID != null) {
                protocol.writeFieldBegin("virDomainUUID", 2, TType.STRING)
                protocol.writeString(struct.virDomainUUID)
                protocol.writeFieldEnd()
            }

            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }
    }

    companion object {
        @JvmField
        val ADAPTER: Adapter<VirDomainNetDeviceFilter, Builder> = VirDomainNetDeviceFilterAdapter()
    }
}
