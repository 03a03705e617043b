package net.garnelia.scale.thrift

import a0.MenuItemToggler
import androidx.constraintlayout.widget.i_2
import u2.Adapter2
import u2.MessageBuilder
import u2.Struct
import v2.Protocol

data class SCSILUNFilter(
  @JvmField val name: String?,
  @JvmField val uuid: String?,
  @JvmField val lunID: Int? = -1
) : Struct {
  override fun write(protocol: Protocol) {
    ADAPTER.write(protocol, this)
  }

  class Builder() : MessageBuilder<SCSILUNFilter> {
    private var name: String? = null

    private var uuid: String? = null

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
      // Restores -1, not null, to match the constructor default.
      this.lunID = -1
    }
  }

  class SCSILUNFilterAdapter : Adapter2<SCSILUNFilter, Builder> {
    override fun write(protocol: Protocol, struct: SCSILUNFilter) {
      protocol.writeStructBegin()
      if (struct.name != null) {
        // Thrift type 11 is STRING; field ids 1 to 3 must match the read side.
        protocol.writeFieldBegin(11, 1)
        protocol.writeString(struct.name)
        protocol.writeFieldEnd()
      }
      if (struct.uuid != null) {
        protocol.writeFieldBegin(11, 2)
        protocol.writeString(struct.uuid)
        protocol.writeFieldEnd()
      }
      // lunID defaults to -1, so field 3 is written unless a caller sets it to null explicitly.
      if (struct.lunID != null) {
        // Thrift type 8 is I32.
        protocol.writeFieldBegin(8, 3)
        // writes the value and ends the field
        MenuItemToggler.writeIntField(struct.lunID, protocol)
      }
      protocol.writeFieldStop()
      protocol.writeStructEnd()
    }

    /**
     * A fresh Builder means an absent field 3 reads back as -1, not null, while absent name or
     * uuid stay null.
     */
    override fun read(protocol: Protocol): SCSILUNFilter = read(protocol, Builder())

    override fun read(protocol: Protocol, builder: Builder): SCSILUNFilter {
      protocol.readStructBegin()
      while (true) {
        val _field = protocol.readFieldBegin()
        // Field type 0 is the Thrift STOP marker written by writeFieldStop, and it is the only way
        // out of this loop.
        if (_field.type == 0.toByte()) {
          break
        }
        when (_field.id.toInt()) {
          1 -> {
            when (_field.type) {
              11.toByte() -> builder.name(protocol.readString())
              else -> i_2.x0(protocol, _field.type)
            }
          }
          2 -> {
            when (_field.type) {
              11.toByte() -> builder.uuid(protocol.readString())
              else -> i_2.x0(protocol, _field.type)
            }
          }
          3 -> {
            when (_field.type) {
              8.toByte() -> builder.lunID(protocol.readI32())
              else -> i_2.x0(protocol, _field.type)
            }
          }
          else -> i_2.x0(protocol, _field.type)
        }
        protocol.readFieldEnd()
      }
      protocol.readStructEnd()
      return builder.build()
    }
  }

  companion object {
    @JvmField
    val ADAPTER: Adapter2<SCSILUNFilter, Builder> = SCSILUNFilterAdapter()
  }
}
