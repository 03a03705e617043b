/*
 * Serializes and deserializes a two-field record, an optional uuid and name, with the Thrifty
 * Thrift library. The shared ADAPTER reads fields from a Protocol into a Builder and then builds
 * an immutable RoleFilter. Writing goes the other way and emits only non-null fields, so a field
 * that was null reads back as null.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

data class RoleFilter(
  @JvmField val uuid: String?,
  @JvmField val name: String?,
) : Struct {
  class RoleFilterAdapter : Adapter<RoleFilter, Builder> {
    override fun read(protocol: Protocol): RoleFilter {
      val builder = Builder()
      // A fresh builder is used here. When the two-argument read is handed a reused builder, any
      // field absent from the stream keeps whatever that builder already held, so reset it first.
      return read(protocol, builder)
    }

    // Unknown fields and fields of an unexpected type are skipped.
    override fun read(protocol: Protocol, builder: Builder): RoleFilter {
      protocol.readStructBegin()
      while (true) {
        val field = protocol.readFieldBegin()
        // Type id 0 is the stop marker that write emits through writeFieldStop, and it ends the
        // field loop.
        if (field.typeId == 0.toByte()) {
          break;
        }
        when (field.fieldId.toInt()) {
          1 ->
            when (field.typeId) {
              11.toByte() -> builder.uuid(protocol.readString())
              else -> ProtocolUtil.skip(protocol, field.typeId)
            }
          2 ->
            when (field.typeId) {
              11.toByte() -> builder.name(protocol.readString())
              else -> ProtocolUtil.skip(protocol, field.typeId)
            }
          else -> ProtocolUtil.skip(protocol, field.typeId)
        }
        protocol.readFieldEnd()
      }
      protocol.readStructEnd()
      return builder.build()
    }

    override fun write(protocol: Protocol, struct: RoleFilter) {
      protocol.writeStructBegin("RoleFilter")
      // A null field is left out of the output entirely rather than written as an empty value.
      if (struct.uuid != null) {
        protocol.writeFieldBegin("uuid", 1, TType.STRING)
        protocol.writeString(struct.uuid)
        protocol.writeFieldEnd()
      }
      if (struct.name != null) {
        protocol.writeFieldBegin("name", 2, TType.STRING)
        protocol.writeString(struct.name)
        protocol.writeFieldEnd()
      }
      protocol.writeFieldStop()
      protocol.writeStructEnd()
    }
  }

  companion object {
    @JvmField
    val ADAPTER: Adapter<RoleFilter, Builder> = RoleFilterAdapter()
  }

  override fun write(protocol: Protocol) {
    ADAPTER.write(protocol, this)
  }

  class Builder : StructBuilder<RoleFilter> {
    private var uuid: String? = null
    private var name: String? = null

    constructor()

    constructor(source: RoleFilter) {
      this.uuid = source.uuid
      this.name = source.name
    }

    fun uuid(uuid: String?): Builder {
      this.uuid = uuid
      return this
    }

    fun name(name: String?): Builder {
      this.name = name
      return this
    }

    override fun build(): RoleFilter {
      return RoleFilter(
        uuid,
        name,
      )
    }

    /**
     * Clears both fields back to null, which is the same state the no-argument constructor gives.
     */
    override fun reset() {
      this.uuid = null
      this.name = null
    }
  }

  override fun toString(): String {
    val sb = StringBuilder("RoleFilter(")
    // StringBuilder.append prints a null value as the text null, so a record with only a name of
    // admin prints as RoleFilter(uuid=null, name=admin).
    sb.append("uuid=")
    sb.append(uuid)
    sb.append(", ")
    sb.append("name=")
    sb.append(name)
    return sb.append(')').toString()
  }
}
