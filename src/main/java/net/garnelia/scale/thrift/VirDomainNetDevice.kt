/*
 * Describes one network device of a virtual domain as a Thrift struct and moves it to and from a
 * Thrifty Protocol. Instances are immutable data objects. Builder gathers field values one at a
 * time, and the nested adapter reads numbered fields from the protocol into a Builder and writes
 * each non-null property back as a numbered field. write() on the struct hands off to the shared
 * ADAPTER, so the wire layout is defined only in the adapter. Field ids 1 through 7 must stay in
 * step between the read branches and the write calls.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.ThriftException
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.protocol.FieldMetadata
import com.microsoft.thrifty.util.ProtocolUtil
import java.io.Serializable

/**
 * type, vlan and connected fall back to INTEL_E1000, 0 and true only when a caller omits them. The
 * other four parameters have no default and must be passed, even as null.
 */
data class VirDomainNetDevice(
    @JvmField val uuid: String?,
    @JvmField val virDomainUUID: String?,
    @JvmField val type : VirDomainNetDeviceType? = VirDomainNetDeviceType.INTEL_E1000,
    @JvmField val macAddress : String?,
    @JvmField val vlan : Int? = 0,
    @JvmField val connected : Boolean? = true,
    @JvmField val ipv4Addresses : List<String>?
) : Struct, Serializable {

    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }

    /**
     * Its starting values mirror the data class defaults, so a field missing from decoded input
     * ends up as INTEL_E1000, 0 or true rather than null.
     */
    class Builder : StructBuilder<VirDomainNetDevice> {

        private var uuid: String?
        private var virDomainUUID: String?
        private var type: VirDomainNetDeviceType? = VirDomainNetDeviceType.INTEL_E1000
        private var macAddress: String?
        private var vlan: Int? = 0
        private var connected: Boolean? = true
        private var ipv4Addresses: List<String>?

        constructor() {
            this.uuid = null
            this.virDomainUUID = null
            this.type = VirDomainNetDeviceType.INTEL_E1000
            this.macAddress = null
            this.vlan = 0
            this.connected = true
            this.ipv4Addresses = null
        }

        /**
         * Starts from an existing device by assigning each property as it is. ipv4Addresses ends
         * up as the same list reference, not a copy.
         */
        constructor(source: VirDomainNetDevice) {
            this.uuid = source.uuid
            this.virDomainUUID = source.virDomainUUID
            this.type = source.type
            this.macAddress = source.macAddress
            this.vlan = source.vlan
            this.connected = source.connected
            this.ipv4Addresses = source.ipv4Addresses
        }

        fun uuid(uuid: String?) = this.apply { this.uuid = uuid }

        fun virDomainUUID(virDomainUUID: String?) = this.apply { this.virDomainUUID = virDomainUUID }

        fun type(type: VirDomainNetDeviceType?) = this.apply { this.type = type }

        fun macAddress(macAddress: String?) = this.apply { this.macAddress = macAddress }

        fun vlan(vlan: Int?) = this.apply { this.vlan = vlan }

        fun connected(connected: Boolean?) = this.apply { this.connected = connected }

        fun ipv4Addresses(ipv4Addresses: List<String>?) = this.apply { this.ipv4Addresses = ipv4Addresses }

        /**
         * Restores the no-argument constructor's values. A builder passed to read() again keeps
         * earlier values for any field the new input omits, unless it is reset first.
         */
        override fun reset() {
            uuid = null
            virDomainUUID = null
            type = VirDomainNetDeviceType.INTEL_E1000
            macAddress = null
            vlan = 0
            connected = true
            ipv4Addresses = null
        }

        override fun build(): net.garnelia.scale.thrift.VirDomainNetDevice = VirDomainNetDevice(
            uuid = uuid,
            virDomainUUID = virDomainUUID,
            type = type,
            macAddress = macAddress,
            vlan = vlan,
            connected = connected,
            ipv4Addresses = ipv4Addresses
        )
    }

    /**
     * Holds no state of its own, so the single instance in ADAPTER can serve every read and write.
     */
    class VirDomainNetDeviceAdapter : Adapter<VirDomainNetDevice, Builder> {

        override fun read(protocol: Protocol): VirDomainNetDevice = read(protocol, Builder())

        /**
         * Fields are applied to the given builder in whatever order the input lists them, and a
         * repeated field id overwrites the earlier value.
         */
        override fun read(protocol: Protocol, builder: Builder): VirDomainNetDevice {
            var fieldBegin: FieldMetadata
            protocol.readStructBegin()


            while(true) {
                fieldBegin = protocol.readFieldBegin()

                // A STOP marker is the only normal exit from the loop. Input that never reaches
                // one keeps being read until the protocol itself fails.
                if (fieldBegin.typeId == TType.STOP) {
                    protocol.readStructEnd()
                    return builder.build()
                }

                // An unknown id, or a known id arriving with an unexpected type, is skipped rather
                // than rejected, which leaves that builder field unchanged. For example, a vlan
                // sent as STRING leaves vlan at 0 when the builder is fresh.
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
                    3 -> {
                        // enums travel as I32 values
                        if (fieldBegin.typeId == TType.I32) {
                            // An unrecognised enum number fails the whole read with
                            // ThriftException instead of being skipped. For example, a
                            // value of 3 aborts decoding.
                            val value = protocol.readI32()
                            builder.type(
                                VirDomainNetDeviceType.findByValue(value)
                                    ?: throw ThriftException(ThriftException.Kind.PROTOCOL_ERROR, "Unexpected value for enum type VirDomainNetDeviceType: $value")
                            )
                        } else {
                            ProtocolUtil.skip(protocol, fieldBegin.typeId)
                        }
                    }
                    4 -> {
                        if (fieldBegin.typeId == TType.STRING) {
                            builder.macAddress(protocol.readString())
                        } else {
                            ProtocolUtil.skip(protocol, fieldBegin.typeId)
                        }
                    }
                    5 -> {
                        if (fieldBegin.typeId == TType.I32) {
                            builder.vlan(protocol.readI32())
                        } else {
                            ProtocolUtil.skip(protocol, fieldBegin.typeId)
                        }
                    }
                    6 -> {
                        if (fieldBegin.typeId == TType.BOOL) {
                            builder.connected(protocol.readBool())
                        } else {
                            ProtocolUtil.skip(protocol, fieldBegin.typeId)
                        }
                    }
                    7 -> {
                        if (fieldBegin.typeId == TType.LIST) {
                            val listBegin = protocol.readListBegin()
                            // The declared size presizes the list and bounds the loop. A size of 0
                            // yields an empty list, not null, so the field still counts as
                            // present.
                            val list = ArrayList<String>(listBegin.size)
                            for (i in 0 until listBegin.size) {
                                list.add(protocol.readString())
                            }
                            protocol.readListEnd()
                            builder.ipv4Addresses(list)
                        } else {
                            ProtocolUtil.skip(protocol, fieldBegin.typeId)
                        }
                    }

                    else -> ProtocolUtil.skip(protocol, fieldBegin.typeId)
                }
                // Runs after every branch, including skips, to keep the protocol's field framing
                // balanced.
                protocol.readFieldEnd()
            }
        }

        /**
         * Fields are emitted in id order and only when non-null, so a null property is simply
         * absent on the wire. Reading that output back through a fresh Builder turns a null type,
         * vlan or connected into INTEL_E1000, 0 or true, so nulls in those three do not survive a
         * round trip.
         */
        override fun write(protocol: Protocol, struct: VirDomainNetDevice) {
            protocol.writeStructBegin("VirDomainNetDevice")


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

            if (struct.type != null) {
                protocol.writeFieldBegin("type", 3, TType.I32)
                // Sends the enum's numeric value, 0 to 2, which findByValue maps back on the
                // reading side.
                protocol.writeI32(struct.type.value)
                protocol.writeFieldEnd()
            }

            if (struct.macAddress != null) {
                protocol.writeFieldBegin("macAddress", 4, TType.STRING)
                protocol.writeString(struct.macAddress)
                protocol.writeFieldEnd()
            }

            if (struct.vlan != null) {
                protocol.writeFieldBegin("vlan", 5, TType.I32)
                protocol.writeI32(struct.vlan)
                protocol.writeFieldEnd()
            }

            if (struct.connected != null) {
                protocol.writeFieldBegin("connected", 6, TType.BOOL)
                protocol.writeBool(struct.connected)
                protocol.writeFieldEnd()
            }

            if (struct.ipv4Addresses != null) {
                protocol.writeFieldBegin("ipv4Addresses", 7, TType.LIST)
                // An empty list is still written, with size 0, so empty and null stay distinct
                // after a round trip.
                protocol.writeListBegin(TType.STRING, struct.ipv4Addresses.size)
                for (address in struct.ipv4Addresses) {
                    protocol.writeString(address)
                }
                protocol.writeListEnd()
                protocol.writeFieldEnd()
            }

            // Ends the field sequence that read() loops over; without it a reader would not find
            // where the struct ends.
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }
    }

    companion object {
        @JvmField
        val ADAPTER: Adapter<VirDomainNetDevice, Builder> = VirDomainNetDeviceAdapter()
    }
}
