/*
 * Holds filter criteria (uuid, name and readyForInsert) and reads or writes them as a Thrift
 * struct. ISOFilterAdapter.read fills a Builder from the stream and builds the result, and write
 * emits each non-null field followed by a stop marker. readyForInsert defaults to false in the
 * constructor, in a new Builder and after reset. A decoded filter therefore has null there only if
 * the builder passed to read already held null.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

@Suppress("DEPRECATION")
data class ISOFilter(
  @JvmField val uuid: String?,
  @JvmField val name: String?,
  @JvmField val readyForInsert: Boolean? = false,
) : Struct {

  override fun write(protocol: Protocol) = ADAPTER.write(protocol, this)

  class Builder() : StructBuilder<ISOFilter> {
    constructor(source: ISOFilter) : this() {
      uuid = source.uuid
      name = source.name
      readyForInsert = source.readyForInsert
    }
  
    private var uuid: String? = null
    private var name: String? = null
    // Starts at false rather than null, so a stream without field 3 reads as false. An ISOFilter
    // written with readyForInsert null omits the field and reads back as false.
    private var readyForInsert: Boolean? = false
  
    fun uuid(uuid: String?): Builder {
      this.uuid = uuid
      return this
    }
  
    fun name(name: String?): Builder {
      this.name = name
      return this
    }
  
    fun readyForInsert(readyForInsert: Boolean?): Builder {
      this.readyForInsert = readyForInsert
      return this
    }
  
    override fun reset() {
      this.uuid = null
      this.name = null
      // Restores the false default, matching a new Builder, rather than null like the other two
      // fields.
      this.readyForInsert = false
    }

    override fun build(): ISOFilter =
      ISOFilter(
        uuid,
        name,
        readyForInsert
      )
  }

  class ISOFilterAdapter : Adapter<ISOFilter, Builder> {

    override fun read(protocol: Protocol): ISOFilter = read(protocol, Builder())

    /**
     * Unknown ids and mismatched types are skipped, and a repeated id keeps the last value read.
     */
    override fun read(protocol: Protocol, builder: Builder): ISOFilter {
      protocol.readStructBegin()
      while (true) {
        val fieldHandle = protocol.readFieldBegin()
        if (fieldHandle.typeId == 0.toByte()) {
          protocol.readStructEnd()
          break
        }

        when (fieldHandle.fieldId.toInt()) {
          1 -> if (fieldHandle.typeId == 11.toByte()) {
            builder.uuid(protocol.readString())
          } else {
            ProtocolUtil.skip(protocol, fieldHandle.typeId)
          }

          2 -> if (fieldHandle.typeId == 11.toByte()) {
            builder.name(protocol.readString())
          } else {
            ProtocolUtil.skip(protocol, fieldHandle.typeId)
          }

          3 -> if (fieldHandle.typeId == 2.toByte()) {
            builder.readyForInsert(protocol.readBool())
          } else {
            ProtocolUtil.skip(protocol, fieldHandle.typeId)
          }

          else -> ProtocolUtil.skip(protocol, fieldHandle.typeId)
        }
        protocol.readFieldEnd()
      }
      return builder.build()
    }

    override fun write(protocol: Protocol, struct: ISOFilter) {
      protocol.writeStructBegin("ISOFilter")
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
      // Because the default is false, this field is written for every filter not explicitly given
      // null.
      if (struct.readyForInsert != null) {
        protocol.writeFieldBegin("readyForInsert", 3, TType.BOOL)
        protocol.writeBool(struct.readyForInsert)
        protocol.writeFieldEnd()
      }
      protocol.writeFieldStop()
      protocol.writeStructEnd()
    }
  }

  companion object {
    @JvmField
    val ADAPTER: Adapter<ISOFilter, Builder> = ISOFilterAdapter()
  }
}
