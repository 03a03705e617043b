/*
 * Represents one mount entry, a VM uuid and name, as a Thrift struct that ISO nests inside its
 * mounts list. ISOMountAdapter.read loops over field headers into a Builder until the stop marker
 * and then builds the result. write emits the non-null fields in id order followed by the stop
 * marker. Because that marker closes each nested struct, ISO's list loop can read elements back to
 * back.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

@Suppress("DEPRECATION")
data class ISOMount(
  @JvmField val vmUUID: String?,
  @JvmField val vmName: String?,
) : Struct {

  override fun write(protocol: Protocol) = ADAPTER.write(protocol, this)

  class Builder() : StructBuilder<ISOMount> {
    // Copies both fields, so later setter calls on the builder leave source untouched.
    constructor(source: ISOMount) : this() {
      vmUUID = source.vmUUID
      vmName = source.vmName
    }
  
    private var vmUUID: String? = null
    private var vmName: String? = null
  
    fun vmUUID(vmUUID: String?): Builder {
      this.vmUUID = vmUUID
      return this
    }
  
    fun vmName(vmName: String?): Builder {
      this.vmName = vmName
      return this
    }
  
    override fun reset() {
      this.vmUUID = null
      this.vmName = null
    }

    override fun build(): ISOMount =
      ISOMount(
        vmUUID,
        vmName
      )
  }

  class ISOMountAdapter : Adapter<ISOMount, Builder> {

    override fun read(protocol: Protocol): ISOMount = read(protocol, Builder())

    /**
     * Fields missing from the stream stay as the builder had them, which is null for a fresh
     * Builder. A repeated id overwrites the earlier value, and any other id is skipped.
     */
    override fun read(protocol: Protocol, builder: Builder): ISOMount {
      protocol.readStructBegin()
      while (true) {
        val fieldHandle = protocol.readFieldBegin()
        if (fieldHandle.typeId == 0.toByte()) {
          protocol.readStructEnd()
          break
        }

        when (fieldHandle.fieldId.toInt()) {
          1 -> if (fieldHandle.typeId == 11.toByte()) {
            builder.vmUUID(protocol.readString())
          } else {
            ProtocolUtil.skip(protocol, fieldHandle.typeId)
          }

          2 -> if (fieldHandle.typeId == 11.toByte()) {
            builder.vmName(protocol.readString())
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
     * With both fields null, only the stop marker is written between struct begin and end, and
     * read turns that back into ISOMount(null, null).
     */
    override fun write(protocol: Protocol, struct: ISOMount) {
      protocol.writeStructBegin("ISOMount")
      if (struct.vmUUID != null) {
        protocol.writeFieldBegin("vmUUID", 1, TType.STRING)
        protocol.writeString(struct.vmUUID)
        protocol.writeFieldEnd()
      }
      if (struct.vmName != null) {
        protocol.writeFieldBegin("vmName", 2, TType.STRING)
        protocol.writeString(struct.vmName)
        protocol.writeFieldEnd()
      }
      protocol.writeFieldStop()
      protocol.writeStructEnd()
    }
  }

  companion object {
    @JvmField
    val ADAPTER: Adapter<ISOMount, Builder> = ISOMountAdapter()
  }
}
