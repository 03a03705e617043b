package net.garnelia.scale.thrift

import thriftcore.Adapter2
import thriftcore.MessageBuilder
import thriftcore.Struct
import thriftprotocol.Protocol
import androidx.constraintlayout.widget.ThriftSkip

/**
 * Only uuid is carried. A null uuid is written as an empty struct holding only the stop marker.
 * Unlike the other structs here, this one is not Serializable.
 */
data class VirDomainSnapshotScheduleFilter(
  val uuid: String?
) : Struct {
  fun write(protocol: Protocol) = ADAPTER.write(protocol, this)

  class Builder : MessageBuilder<VirDomainSnapshotScheduleFilter> {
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
  class VirDomainSnapshotScheduleFilterAdapter : Adapter2<VirDomainSnapshotScheduleFilter, Builder> {
    override fun read(protocol: Protocol): VirDomainSnapshotScheduleFilter {
      val builder = Builder()
      return read(protocol, builder)
    }

    /**
     * Any field other than uuid as a string is skipped. A stream with only a stop marker reads
     * back as uuid null.
     */
    override fun read(protocol: Protocol, builder: Builder): VirDomainSnapshotScheduleFilter {
      protocol.readStructBegin()
      while (true) {
        val schemeField = protocol.readFieldBegin()
        if (schemeField.type.toInt() == 0) {
          protocol.readStructEnd()
          return builder.build()
        }
        when (schemeField.id.toInt()) {
          1 -> {
            when (schemeField.type.toInt()) {
              11 -> {
                val uuid  = protocol.readString()
                builder.uuid(uuid )
              }
              else -> {
                ThriftSkip.skip(protocol, schemeField.type)
              }
            }
          }
          else -> {
            ThriftSkip.skip(protocol, schemeField.type)
          }
        }
        protocol.readFieldEnd()
      }
    }

    /**
     * Field 1 is written only when uuid is non-null.
     */
    override fun write(protocol: Protocol, struct: VirDomainSnapshotScheduleFilter) {
      protocol.writeStructBegin()
      struct.uuid?.let{
        protocol.writeFieldBegin(11, 1)
        protocol.writeString(struct.uuid )
        protocol.writeFieldEnd()
      }
      protocol.writeFieldStop()
      protocol.writeStructEnd()
    }
  }

  companion object {
    @JvmField
    val ADAPTER: Adapter2<VirDomainSnapshotScheduleFilter, Builder> = VirDomainSnapshotScheduleFilterAdapter()
  }
}
