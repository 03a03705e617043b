/*
 * Represents a GPU linked to a node by identifier strings, with a nested GPUProfile and a count of
 * available instances, and serialises it through Thrift. ADAPTER.read loops over field headers and
 * feeds matching values into a Builder. Field 3 is handed to GPUProfile.ADAPTER, so the nested
 * struct is read and written by its own adapter. write emits the non-null fields in id order,
 * followed by a stop marker. All fields default to null, so omitted fields round-trip as null.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

/**
 * profile holds a nested struct, so the data-class equals of two GPUs also compares their
 * profiles, using the profile's own equals.
 */
data class GPU(
  @JvmField
  val uuid: String?,
  @JvmField
  val nodeUUID: String?,
  @JvmField
  val profile: GPUProfile?,
  @JvmField
  val availableInstances: Long?,
) : Struct {
  override fun write(protocol: Protocol): Unit = ADAPTER.write(protocol, this)

  class Builder() : StructBuilder<GPU> {
    private var uuid: String? = null

    private var nodeUUID: String? = null

    private var profile: GPUProfile? = null

    private var availableInstances: Long? = null

    // The copy shares the source's GPUProfile instance rather than copying it.
    constructor(source: GPU) : this() {
      this.uuid = source.uuid
      this.nodeUUID = source.nodeUUID
      this.profile = source.profile
      this.availableInstances = source.availableInstances
    }

    fun uuid(uuid: String?): Builder = apply {
      this.uuid = uuid
    }

    fun nodeUUID(nodeUUID: String?): Builder = apply {
      this.nodeUUID = nodeUUID
    }

    fun profile(profile: GPUProfile?): Builder = apply {
      this.profile = profile
    }

    fun availableInstances(availableInstances: Long?): Builder = apply {
      this.availableInstances = availableInstances
    }

    override fun reset() {
      this.uuid = null
      this.nodeUUID = null
      this.profile = null
      this.availableInstances = null
    }

    override fun build(): GPU = GPU(
      uuid,
      nodeUUID,
      profile,
      availableInstances,
    )
  }

  // Field type ids: 0 stop, 10 i64, 11 string, 12 struct.
  class GPUAdapter : Adapter<GPU, Builder> {
    override fun read(protocol: Protocol): GPU = read(protocol, Builder())

    /**
     * A fresh Builder from read(protocol) gives null for any field the stream lacks. Passing in a
     * builder instead keeps its earlier values for those fields.
     */
    override fun read(protocol: Protocol, builder: Builder): GPU {
      protocol.readStructBegin()
      while (true) {
        val fieldHeader = protocol.readFieldBegin()
        if (fieldHeader.typeId == 0.toByte()) break
        when (fieldHeader.fieldId.toInt()) {
          1 -> if (fieldHeader.typeId == 11.toByte()) {
            builder.uuid(protocol.readString())
          } else {
            ProtocolUtil.skip(protocol, fieldHeader.typeId)
          }

          2 -> if (fieldHeader.typeId == 11.toByte()) {
            builder.nodeUUID(protocol.readString())
          } else {
            ProtocolUtil.skip(protocol, fieldHeader.typeId)
          }

          // The nested struct is read only under type id 12. Afterwards the outer loop calls
          // readFieldEnd and continues, which relies on the nested read having consumed the whole
          // inner struct.
          3 -> if (fieldHeader.typeId == 12.toByte()) {
            builder.profile(GPUProfile.ADAPTER.read(protocol))
          } else {
            ProtocolUtil.skip(protocol, fieldHeader.typeId)
          }

          4 -> if (fieldHeader.typeId == 10.toByte()) {
            builder.availableInstances(protocol.readI64())
          } else {
            ProtocolUtil.skip(protocol, fieldHeader.typeId)
          }

          else -> ProtocolUtil.skip(protocol, fieldHeader.typeId)
        }
        protocol.readFieldEnd()
      }
      protocol.readStructEnd()
      return builder.build()
    }

    override fun write(protocol: Protocol, struct: GPU) {
      protocol.writeStructBegin("GPU")
      if (struct.uuid != null) {
        protocol.writeFieldBegin("uuid", 1, TType.STRING)
        protocol.writeString(struct.uuid)
        protocol.writeFieldEnd()
      }
      if (struct.nodeUUID != null) {
        protocol.writeFieldBegin("nodeUUID", 2, TType.STRING)
        protocol.writeString(struct.nodeUUID)
        protocol.writeFieldEnd()
      }
      // The profile's own adapter writes the nested struct between this field's begin and end
      // calls.
      if (struct.profile != null) {
        protocol.writeFieldBegin("profile", 3, TType.STRUCT)
        GPUProfile.ADAPTER.write(protocol, struct.profile)
        protocol.writeFieldEnd()
      }
      if (struct.availableInstances != null) {
        protocol.writeFieldBegin("availableInstances", 4, TType.I64)
        protocol.writeI64(struct.availableInstances)
        protocol.writeFieldEnd()
      }
      protocol.writeFieldStop()
      protocol.writeStructEnd()
    }
  }

  /**
   * A single adapter instance serves every call. The adapter classes hold no fields, so sharing it
   * carries no state from one read or write to the next.
   */
  companion object {
    @JvmField
    val ADAPTER: Adapter<GPU, Builder> = GPUAdapter()
  }
}
