/*
 * Holds two optional string identifiers and converts them to and from a Thrift protocol stream. A
 * Builder collects the field values. The nested adapter reads fields into a Builder and calls
 * build when the stop marker arrives. Writing emits only the non-null fields, then a stop marker.
 * The struct's own write delegates to the shared ADAPTER instance.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

data class VirDomainBlockDeviceFilter(
  val uuid: String?,
  val virDomainUUID: String?
) : Struct {

  class Builder : StructBuilder<VirDomainBlockDeviceFilter> {
    private var uuid: String? = null
    private var virDomainUUID: String? = null

    constructor()

    /**
     * Copies both values from an existing struct, so one field can be changed and the struct
     * rebuilt without retyping the other.
     */
    constructor(source: VirDomainBlockDeviceFilter) {
      this.uuid = source.uuid
      this.virDomainUUID = source.virDomainUUID
    }

    override fun build() = VirDomainBlockDeviceFilter(
      uuid,
      virDomainUUID
    )

    override fun reset() {
      uuid = null
      virDomainUUID = null
    }

    fun uuid(uuid: String?) = apply { this.uuid = uuid }

    fun virDomainUUID(virDomainUUID: String?) = apply { this.virDomainUUID = virDomainUUID }
  }

  internal class VirDomainBlockDeviceFilterAdapter : Adapter<VirDomainBlockDeviceFilter, Builder> {
    override fun read(protocol: Protocol): VirDomainBlockDeviceFilter {
      return read(protocol, Builder())
    }

    /**
     * Reads field headers until one has type 0, the stop marker. Fields 1 and 2 are taken only
     * when typed as string (11), so a matching id with another type is skipped rather than read. A
     * field absent from the stream keeps whatever the passed builder already holds, so a prefilled
     * builder is merged with the stream.
     */
    override fun read(protocol: Protocol, builder: Builder): VirDomainBlockDeviceFilter {
      protocol.readStructBegin()
      while (true) {
        val fieldHeader = protocol.readFieldBegin()
        when {
          fieldHeader.typeId == 0.toByte() -> break
          fieldHeader.fieldId == 1.toShort() && fieldHeader.typeId == 11.toByte() -> {
            builder.uuid(protocol.readString())
          }
          fieldHeader.fieldId == 2.toShort() && fieldHeader.typeId == 11.toByte() -> {
            builder.virDomainUUID(protocol.readString())
          }
          // Skip unknown or mistyped field
          else -> ProtocolUtil.skip(protocol, fieldHeader.typeId)
        }
        // Runs after every consumed field, skipped ones included; the stop header leaves the loop
        // by break before reaching this.
        protocol.readFieldEnd()
      }
      protocol.readStructEnd()
      return builder.build()
    }

    /**
     * A null field is left out entirely, so it reads back as null. writeFieldStop must come last
     * because the reader's loop ends only on it.
     */
    override fun write(protocol: Protocol, struct: VirDomainBlockDeviceFilter) {
      protocol.writeStructBegin("VirDomainBlockDeviceFilter")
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

  override fun write(protocol: Protocol) {
    ADAPTER.write(protocol, this)
  }

  companion object {
    @JvmField
    val ADAPTER: Adapter<VirDomainBlockDeviceFilter, Builder> = VirDomainBlockDeviceFilterAdapter()
  }
}
