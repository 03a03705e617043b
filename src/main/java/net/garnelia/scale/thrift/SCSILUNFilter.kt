/*
 * Defines a three-field record and converts it to and from a Thrift protocol stream. The Builder
 * accumulates values and produces instances, and the adapter uses it while reading fields. Writing
 * emits only non-null fields under ids 1 to 3, followed by a stop marker. Reading loops until that
 * marker, then builds from whatever the builder holds.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

data class SCSILUNFilter(
  @JvmField val name: String?,
  @JvmField val uuid: String?,
  @JvmField val lunID: Int? = -1
) : Struct {
  override fun write(protocol: Protocol) {
    ADAPTER.write(protocol, this)
  }

  class Builder() : StructBuilder<SCSILUNFilter> {
    private var name: String? = null

    private var uuid: String? = null

    /**
     * Matches the constructor default, so a fresh Builder().build() equals SCSILUNFilter(null,
     * null).
     */
    private var lunID: Int? = -1

    constructor(source: SCSILUNFilter) : this() {
      this.name = source.name
      this.uuid = source.uuid
      this.lunID = source.lunID
    }

    fun name(name: String?): Builder = apply {
      this.name = name
    }

    fun uuid(uuid: String?): Builder = apply {
      this.uuid = uuid
    }

    fun lunID(lunID: Int?): Builder = apply {
      this.lunID = lunID
    }

    override fun build(): SCSILUNFilter {
      return SCSILUNFilter(
      	name = name,
      	uuid = uuid,
      	lunID = lunID
      )
    }

    override fun reset() {
      this.name = null
      this.uuid = null
      // Restores -1 rather than null, so a reset builder matches a fresh one.
      this.lunID = -1
    }
  }

  class SCSILUNFilterAdapter : Adapter<SCSILUNFilter, Builder> {
    override fun write(protocol: Protocol, struct: SCSILUNFilter) {
      protocol.writeStructBegin("SCSILUNFilter")
      // Null fields are left out of the stream entirely. The default lunID of -1 is not null, so
      // it is written as field 3 with value -1.
      if (struct.name != null) {
        protocol.writeFieldBegin("name", 1, TType.STRING)
        protocol.writeString(struct.name)
        protocol.writeFieldEnd()
      }
      if (struct.uuid != null) {
        protocol.writeFieldBegin("uuid", 2, TType.STRING)
        protocol.writeString(struct.uuid)
        protocol.writeFieldEnd()
      }
      if (struct.lunID != null) {
        protocol.writeFieldBegin("lunID", 3, TType.I32)
        protocol.writeI32(struct.lunID)
        protocol.writeFieldEnd()
      }
      // The stop marker is what ends the read loop.
      protocol.writeFieldStop()
      protocol.writeStructEnd()
    }

    override fun read(protocol: Protocol): SCSILUNFilter = read(protocol, Builder())

    override fun read(protocol: Protocol, builder: Builder): SCSILUNFilter {
      protocol.readStructBegin()
      while (true) {
        val _field = protocol.readFieldBegin()
        // Type id 0 is the stop marker written by writeFieldStop.
        if (_field.typeId == 0.toByte()) {
          break
        }
        // Fields are matched by id and by their expected type code (11 string, 8 i32). Unknown ids
        // or mismatched types are skipped, not rejected.
        when (_field.fieldId.toInt()) {
          1 -> {
            when (_field.typeId) {
              11.toByte() -> builder.name(protocol.readString())
              else -> ProtocolUtil.skip(protocol, _field.typeId)
            }
          }
          2 -> {
            when (_field.typeId) {
              11.toByte() -> builder.uuid(protocol.readString())
              else -> ProtocolUtil.skip(protocol, _field.typeId)
            }
          }
          3 -> {
            when (_field.typeId) {
              8.toByte() -> builder.lunID(protocol.readI32())
              else -> ProtocolUtil.skip(protocol, _field.typeId)
            }
          }
          else -> ProtocolUtil.skip(protocol, _field.typeId)
        }
        protocol.readFieldEnd()
      }
      protocol.readStructEnd()
      // Absent fields keep the builder's values: null for name and uuid, -1 for lunID.
      return builder.build()
    }
  }

  companion object {
    @JvmField
    val ADAPTER: Adapter<SCSILUNFilter, Builder> = SCSILUNFilterAdapter()
  }
}
