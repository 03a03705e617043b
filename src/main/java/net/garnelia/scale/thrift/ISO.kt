/*
 * Models an ISO record with six optional fields and converts it to and from a Thrift protocol
 * stream. ISOAdapter.read walks the incoming field headers into a Builder and calls build, while
 * write emits each non-null field by id and ends with a stop marker. The mounts field nests
 * ISOMount values, so both directions hand each element to ISOMount.ADAPTER. The companion ADAPTER
 * is one shared adapter instance, and struct.write forwards to it.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

@Suppress("DEPRECATION")
data class ISO(
  @JvmField val uuid: String?,
  @JvmField val name: String?,
  @JvmField val size: Long?,
  @JvmField val mounts: List<ISOMount>?,
  @JvmField val readyForInsert: Boolean?,
  @JvmField val path: String?,
) : Struct {

  override fun write(protocol: Protocol) = ADAPTER.write(protocol, this)

  /**
   * Mutable holder that read fills field by field; build does not clear it, so a reused builder
   * keeps earlier values until reset is called.
   */
  class Builder() : StructBuilder<ISO> {
    // Copies each field from source, so build on an untouched copy returns an equal ISO; mounts
    // points to the same list object as source, not a new one.
    constructor(source: ISO) : this() {
      uuid = source.uuid
      name = source.name
      size = source.size
      mounts = source.mounts
      readyForInsert = source.readyForInsert
      path = source.path
    }
  
    private var uuid: String? = null
    private var name: String? = null
    private var size: Long? = null
    private var mounts: List<ISOMount>? = null
    private var readyForInsert: Boolean? = null
    private var path: String? = null
  
    fun uuid(uuid: String?): Builder {
      this.uuid = uuid
      return this
    }
  
    fun name(name: String?): Builder {
      this.name = name
      return this
    }
  
    fun size(size: Long?): Builder {
      this.size = size
      return this
    }
  
    fun mounts(mounts: List<ISOMount>?): Builder {
      this.mounts = mounts
      return this
    }
  
    fun readyForInsert(readyForInsert: Boolean?): Builder {
      this.readyForInsert = readyForInsert
      return this
    }
  
    fun path(path: String?): Builder {
      this.path = path
      return this
    }
  
    override fun reset() {
      this.uuid = null
      this.name = null
      this.size = null
      this.mounts = null
      this.readyForInsert = null
      this.path = null
    }

    override fun build(): ISO =
      ISO(
        uuid,
        name,
        size,
        mounts,
        readyForInsert,
        path
      )
  }

  class ISOAdapter : Adapter<ISO, Builder> {

    override fun read(protocol: Protocol): ISO = read(protocol, Builder())

    /**
     * Fields may arrive in any order, and a repeated id overwrites the earlier value. A field
     * absent from the stream keeps whatever the passed builder already holds, which is null for a
     * fresh Builder. The loop ends only on a header with type byte 0, the stop marker that write
     * emits last.
     */
    override fun read(protocol: Protocol, builder: Builder): ISO {
      protocol.readStructBegin()
      while (true) {
        val fieldHandle = protocol.readFieldBegin()
        if (fieldHandle.typeId == 0.toByte()) {
          protocol.readStructEnd()
          break
        }

        // An unknown id, or a known id whose type byte differs from the one write uses for it,
        // never reaches the builder and goes to ProtocolUtil.skip instead.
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
  
          3 -> if (fieldHandle.typeId == 10.toByte()) {
            builder.size(protocol.readI64())
          } else {
            ProtocolUtil.skip(protocol, fieldHandle.typeId)
          }
  
          4 -> if (fieldHandle.typeId == 15.toByte()) {
            // Capacity comes from the header count. A count of 0 still hands an empty list to the
            // builder, so an empty mounts stays distinct from an absent one (null). Each element
            // is read as an ISOMount struct.
            val listHandle = protocol.readListBegin()
            val mounts = ArrayList<ISOMount>(listHandle.size)
            repeat(listHandle.size) {
              // The nested read consumes the whole ISOMount, including its own stop marker, so the
              // stream is left at the next element or at the list end.
              mounts += ISOMount.ADAPTER.read(protocol)
            }
            protocol.readListEnd()
            builder.mounts(mounts)
          } else {
            ProtocolUtil.skip(protocol, fieldHandle.typeId)
          }
  
          5 -> if (fieldHandle.typeId == 2.toByte()) {
            builder.readyForInsert(protocol.readBool())
          } else {
            ProtocolUtil.skip(protocol, fieldHandle.typeId)
          }
  
          6 -> if (fieldHandle.typeId == 11.toByte()) {
            builder.path(protocol.readString())
          } else {
            ProtocolUtil.skip(protocol, fieldHandle.typeId)
          }
  
          else -> ProtocolUtil.skip(protocol, fieldHandle.typeId)
        }
        protocol.readFieldEnd()
      }
      return builder.build()
    }

    /**
     * Writes fields in ascending id order and leaves out each null one. An ISO with every field
     * null becomes only struct begin, stop marker and struct end, and read restores each omitted
     * field as null.
     */
    override fun write(protocol: Protocol, struct: ISO) {
      protocol.writeStructBegin("ISO")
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
      if (struct.size != null) {
        protocol.writeFieldBegin("size", 3, TType.I64)
        protocol.writeI64(struct.size)
        protocol.writeFieldEnd()
      }
      if (struct.mounts != null) {
        protocol.writeFieldBegin("mounts", 4, TType.LIST)
        // The count written here is mounts.size, and read loops exactly that many times, so it
        // must match the number of elements written next.
        protocol.writeListBegin(12.toByte(), struct.mounts.size)
        struct.mounts.forEach {
          ISOMount.ADAPTER.write(protocol, it)
        }
        protocol.writeListEnd()
        protocol.writeFieldEnd()
      }
      if (struct.readyForInsert != null) {
        protocol.writeFieldBegin("readyForInsert", 5, TType.BOOL)
        protocol.writeBool(struct.readyForInsert)
        protocol.writeFieldEnd()
      }
      if (struct.path != null) {
        protocol.writeFieldBegin("path", 6, TType.STRING)
        protocol.writeString(struct.path)
        protocol.writeFieldEnd()
      }
      protocol.writeFieldStop()
      protocol.writeStructEnd()
    }
  }

  companion object {
    @JvmField
    val ADAPTER: Adapter<ISO, Builder> = ISOAdapter()
  }
}
