/*
 * Represents a named snapshot schedule made of a list of recurrence rules, and encodes and decodes
 * it over a Thrift Protocol. The adapter reads fields into a Builder until the stop marker. Field
 * 3 is a list whose elements are each decoded and encoded by
 * VirDomainSnapshotRecurrenceRule.ADAPTER, so a schedule's wire form embeds full rule structs.
 * write on the struct delegates to the shared ADAPTER.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil
import java.io.Serializable
import java.util.ArrayList

data class VirDomainSnapshotSchedule(
  val uuid: String?,
  val name: String?,
  val rrules: List<VirDomainSnapshotRecurrenceRule>?
) : Struct, Serializable {
  override fun write(protocol: Protocol) = ADAPTER.write(protocol, this)

  class Builder : StructBuilder<VirDomainSnapshotSchedule> {
    private var uuid: String? = null
    private var name: String? = null
    private var rrules: List<VirDomainSnapshotRecurrenceRule>? = null

    constructor() { }
    // Copies the list reference, not its elements, so the new builder and the source share the
    // same list object.
    constructor(source: VirDomainSnapshotSchedule) {
      uuid = source.uuid
      name = source.name
      rrules = source.rrules
    }

    override fun build(): VirDomainSnapshotSchedule {
      return VirDomainSnapshotSchedule(uuid, name, rrules)
    }

    override fun reset() {
      uuid = null
      name = null
      rrules = null
    }

    fun name(name: String?) = apply {
      this.name = name
    }
    fun rrules(rrules: List<VirDomainSnapshotRecurrenceRule>?) = apply {
      this.rrules = rrules
    }
    fun uuid(uuid: String?) = apply {
      this.uuid = uuid
    }
  }

  // Thrift type ids: 0 stop, 11 string, 12 struct, 15 list.
  class VirDomainSnapshotScheduleAdapter : Adapter<VirDomainSnapshotSchedule, Builder> {
    override fun read(protocol: Protocol): VirDomainSnapshotSchedule {
      val builder = Builder()
      return read(protocol, builder)
    }

    /**
     * Uses the same field loop as the rule adapter. Known ids with matching types go to the
     * builder, and everything else is skipped. A builder supplied by the caller keeps any value
     * the input does not override.
     */
    override fun read(protocol: Protocol, builder: Builder): VirDomainSnapshotSchedule {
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
          2 -> {
            when (schemeField.typeId.toInt()) {
              11 -> {
                val name  = protocol.readString()
                builder.name(name )
              }
              else -> {
                ProtocolUtil.skip(protocol, schemeField.typeId)
              }
            }
          }
          3 -> {
            when (schemeField.typeId.toInt()) {
              15 -> {
                // The list header gives the element count. The ArrayList is sized to that count,
                // and exactly that many rule structs are read before readListEnd. A count of 0
                // yields an empty list, not null.
                val listMetadata = protocol.readListBegin()
                val rrules  = ArrayList<VirDomainSnapshotRecurrenceRule>(listMetadata.size).apply {
                  for (i in 0 until listMetadata.size) {
                    val item  = VirDomainSnapshotRecurrenceRule.ADAPTER.read(protocol)
                    this += item
                  }
                  protocol.readListEnd()
                }
                builder.rrules(rrules )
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

    override fun write(protocol: Protocol, struct: VirDomainSnapshotSchedule) {
      protocol.writeStructBegin("VirDomainSnapshotSchedule")
      struct.uuid?.let{
        protocol.writeFieldBegin("uuid", 1, TType.STRING)
        protocol.writeString(struct.uuid )
        protocol.writeFieldEnd()
      }
      struct.name?.let{
        protocol.writeFieldBegin("name", 2, TType.STRING)
        protocol.writeString(struct.name )
        protocol.writeFieldEnd()
      }
      // A null list omits field 3 entirely, while an empty list is still written with a size of 0.
      // Element type 12 marks the entries as structs, and each is written as a complete nested
      // rule.
      struct.rrules?.let{
        protocol.writeFieldBegin("rrules", 3, TType.LIST)
        protocol.writeListBegin(12, it.size)
        for (item in it) {
          VirDomainSnapshotRecurrenceRule.ADAPTER.write(protocol, item)
        }
        protocol.writeListEnd()
        protocol.writeFieldEnd()
      }
      protocol.writeFieldStop()
      protocol.writeStructEnd()
    }
  }

  companion object {
    @JvmField
    val ADAPTER: Adapter<VirDomainSnapshotSchedule, Builder> = VirDomainSnapshotScheduleAdapter()
  }
}
