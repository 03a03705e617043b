/*
 * Defines a two-flag options struct and its Thrift encoding through the thrifty library. Its
 * fields are nullable and default to true and false. Writing goes through the shared ADAPTER,
 * which emits each non-null flag under field id 1 or 2 and then a stop marker. Reading loops over
 * field headers, feeds a Builder and builds the struct once the stop marker arrives. Builder
 * starts from the same defaults as the constructor, so a flag missing on the wire gets its default
 * rather than null.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

/**
 * These defaults match Builder's field initializers and reset; changing one place without the
 * others makes a struct built directly differ from one read with the field absent.
 */
data class VirDomainSnapshotBlockDeviceCreateOptions(
  val regenerateDiskID: Boolean? = true,
  val readOnly: Boolean? = false,
) : Struct {

  companion object {
    @JvmField
    val ADAPTER: Adapter<VirDomainSnapshotBlockDeviceCreateOptions, Builder> =
      VirDomainSnapshotBlockDeviceCreateOptionsAdapter()
  }

  override fun toString(): String =
    "VirDomainSnapshotBlockDeviceCreateOptions(regenerateDiskID=$regenerateDiskID, readOnly=$readOnly)"

  class VirDomainSnapshotBlockDeviceCreateOptionsAdapter :
    Adapter<VirDomainSnapshotBlockDeviceCreateOptions, Builder> {
    override fun write(protocol: Protocol, struct: VirDomainSnapshotBlockDeviceCreateOptions) {
      protocol.writeStructBegin("VirDomainSnapshotBlockDeviceCreateOptions")
      // A null flag is left out rather than written as false, so after a read through Builder
      // regenerateDiskID = null comes back as true.
      if (struct.regenerateDiskID != null) {
        protocol.writeFieldBegin("regenerateDiskID", 1, TType.BOOL)
        protocol.writeBool(struct.regenerateDiskID)
        protocol.writeFieldEnd()
      }
      if (struct.readOnly != null) {
        protocol.writeFieldBegin("readOnly", 2, TType.BOOL)
        protocol.writeBool(struct.readOnly)
        protocol.writeFieldEnd()
      }
      // The read loop relies on this stop marker, seen as type 0, to leave its loop.
      protocol.writeFieldStop()
      protocol.writeStructEnd()
    }

    override fun read(protocol: Protocol, builder: Builder): VirDomainSnapshotBlockDeviceCreateOptions {
      protocol.readStructBegin()
      while (true) {
        val header = protocol.readFieldBegin()
        // Field type 0 ends the struct, type 2 is a bool
        when (header.typeId.toInt()) {
          0 -> break
          // A bool with an unknown id is skipped, so a struct carrying extra fields still decodes.
          2 -> when (header.fieldId.toInt()) {
            1 -> builder.regenerateDiskID(protocol.readBool())
            2 -> builder.readOnly(protocol.readBool())
            else -> ProtocolUtil.skip(protocol, header.typeId)
          }
          else -> ProtocolUtil.skip(protocol, header.typeId)
        }
        // This is reached only for real fields, because the type 0 case breaks out before it.
        protocol.readFieldEnd()
      }
      protocol.readStructEnd()
      return builder.build()
    }

    /**
     * A fresh Builder holds true and false, so fields absent from the input take those values.
     */
    override fun read(protocol: Protocol): VirDomainSnapshotBlockDeviceCreateOptions =
      read(protocol, Builder())
  }

  override fun write(protocol: Protocol) {
    ADAPTER.write(protocol, this)
  }

  class Builder : StructBuilder<VirDomainSnapshotBlockDeviceCreateOptions> {
    private var regenerateDiskID: Boolean? = true

    private var readOnly: Boolean? = false

    constructor()

    /**
     * Copies both values as they are, nulls included, so one field can be changed while the other
     * is kept.
     */
    constructor(source: VirDomainSnapshotBlockDeviceCreateOptions) {
      this.regenerateDiskID = source.regenerateDiskID
      this.readOnly = source.readOnly
    }

    fun regenerateDiskID(regenerateDiskID: Boolean?): Builder {
      this.regenerateDiskID = regenerateDiskID
      return this
    }

    fun readOnly(readOnly: Boolean?): Builder {
      this.readOnly = readOnly
      return this
    }

    /**
     * Restores the constructor defaults so the same builder can serve another read.
     */
    override fun reset() {
      this.regenerateDiskID = true
      this.readOnly = false
    }

    override fun build(): VirDomainSnapshotBlockDeviceCreateOptions {
      return VirDomainSnapshotBlockDeviceCreateOptions(regenerateDiskID, readOnly)
    }
  }

}
