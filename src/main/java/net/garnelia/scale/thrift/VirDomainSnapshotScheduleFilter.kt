/*
 * Carries one optional uuid string as a Thrift struct, with a Builder and a shared adapter that
 * encode it as field 1 and decode it back through a Protocol.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

data class VirDomainSnapshotScheduleFilter(
  val uuid: String?
) : Struct {
  override fun write(protocol: Protocol) = ADAPTER.write(protocol, this)

  class Builder : StructBuilder<VirDomainSnapshotScheduleFilter> {
    private var uuid: String? = null

    constructor() { }
    constructor(source: VirDomainSnapshotScheduleFilter) {
      uuid = source.uuid
    }

    override fun build(): VirDomainSnapshotScheduleFilter {
      return VirDomainSnapshotScheduleFilter(uuid)
    }

    override fun reset() {
      uuid = null
    }

    fun uuid(uuid: String?) = apply {
      this.uuid = uuid
    }
  }

  // Thrift type ids: 0 stop, 11 string.
  class VirDomainSnapshotScheduleFilterAdapter : Adapter<VirDomainSnapshotScheduleFilter, Builder> {
    override fun read(protocol: Protocol): VirDomainSnapshotScheduleFilter {
      val builder = Builder()
      return read(protocol, builder)
    }

    /**
     * Reads until the stop marker and takes field 1 only when it is a string. Any other id or type
     * is skipped, so input with extra fields still decodes to just the uuid.
     */
    override fun read(protocol: Protocol, builder: Builder): VirDomainSnapshotScheduleFilter {
      protocol.readStructBegin()
      while (true) {
        val schemeField = protocol.readFieldBegin()
        if (schemeField.typeId.toInt() == 0) {
          protocol.readStructEnd()
          return builder.build()
        }
        when (schemeField.fieldId.toInt()) {
          1 -> {
            when (schemeField.typeId.toInt()) {
              11 -> {
                val uuid  = protocol.readString()
                builder.uuid(uuid )
              }
              else -> {
                ProtocolUtil.skip(protocol, schemeField.typeId)
              }
            }
          }
          else -> {
            ProtocolUtil.skip(protocol, schemeField.typeId)
          }
        }
        protocol.readFieldEnd()
      }
    }

    /**
     * With a null uuid the struct is written as an empty struct holding only the field stop.
     * Reading that back gives an instance whose uuid is null.
     */
    override fun write(protocol: Protocol, struct: VirDomainSnapshotScheduleFilter) {
      protocol.writeStructBegin("VirDomainSnapshotScheduleFilter")
      struct.uuid?.let{
        protocol.writeFieldBegin("uuid", 1, TType.STRING)
        protocol.writeString(struct.uuid )
        protocol.writeFieldEnd()
      }
      protocol.writeFieldStop()
      protocol.writeStructEnd()
    }
  }

  companion object {
    /**
     * Static field for Java callers; write on the struct delegates to it.
     */
    @JvmField
    val ADAPTER: Adapter<VirDomainSnapshotScheduleFilter, Builder> = VirDomainSnapshotScheduleFilterAdapter()
  }
}
