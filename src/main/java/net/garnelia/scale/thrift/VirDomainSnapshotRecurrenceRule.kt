/*
 * Holds one snapshot recurrence rule as an immutable Thrift struct and converts it to and from a
 * Thrift Protocol. Serializing goes through write, which hands the struct to the shared ADAPTER.
 * Deserializing goes the other way: the adapter reads fields from the protocol into a Builder and
 * calls build when it meets the stop marker. The Builder is also the way to make a changed copy:
 * start from an existing instance, set fields, then build. Field ids 1 to 6 must match between
 * write and read, since on the wire the ids, not the names, identify each field.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil
import java.io.Serializable

/**
 * Every field is nullable, and a null field is left out of the encoded struct. Only
 * remoteRetentionDurationSeconds has a default, 0, when the constructor call omits it.
 */
data class VirDomainSnapshotRecurrenceRule(
  val uuid: String?,
  val dtstart: String?,
  val rrule: String?,
  val localRetentionDurationSeconds: Long?,
  val name: String?,
  val remoteRetentionDurationSeconds: Long? = 0
) : Struct, Serializable {
  override fun write(protocol: Protocol) = ADAPTER.write(protocol, this)

  /**
   * Mutable accumulator that the adapter fills while decoding. Each setter returns the builder so
   * calls can be chained. build can be called more than once, and each call makes a new instance
   * from the current values.
   */
  class Builder : StructBuilder<VirDomainSnapshotRecurrenceRule> {
    private var uuid: String? = null
    private var dtstart: String? = null
    private var rrule: String? = null
    private var localRetentionDurationSeconds: Long? = null
    private var name: String? = null
    // Starts at 0 rather than null. A rule written with a null remote value omits field 6, and
    // reading it back yields 0 instead of null.
    private var remoteRetentionDurationSeconds: Long? = 0

    constructor() { }
    constructor(source: VirDomainSnapshotRecurrenceRule) {
      uuid = source.uuid
      dtstart = source.dtstart
      rrule = source.rrule
      localRetentionDurationSeconds = source.localRetentionDurationSeconds
      name = source.name
      remoteRetentionDurationSeconds = source.remoteRetentionDurationSeconds
    }

    override fun build(): VirDomainSnapshotRecurrenceRule {
      return VirDomainSnapshotRecurrenceRule(uuid, dtstart, rrule, localRetentionDurationSeconds, name, remoteRetentionDurationSeconds)
    }

    // Returns every field to the starting values of a new Builder, including 0 for
    // remoteRetentionDurationSeconds.
    override fun reset() {
      uuid = null
      dtstart = null
      rrule = null
      localRetentionDurationSeconds = null
      name = null
      remoteRetentionDurationSeconds = 0
    }

    fun dtstart(dtstart: String?) = apply {
      this.dtstart = dtstart
    }
    fun localRetentionDurationSeconds(localRetentionDurationSeconds: Long?) = apply {
      this.localRetentionDurationSeconds = localRetentionDurationSeconds
    }
    fun name(name: String?) = apply {
      this.name = name
    }
    fun remoteRetentionDurationSeconds(remoteRetentionDurationSeconds: Long?) = apply {
      this.remoteRetentionDurationSeconds = remoteRetentionDurationSeconds
    }
    fun rrule(rrule: String?) = apply {
      this.rrule = rrule
    }
    fun uuid(uuid: String?) = apply {
      this.uuid = uuid
    }
  }

  // Thrift type ids: 0 stop, 10 i64, 11 string.
  class VirDomainSnapshotRecurrenceRuleAdapter : Adapter<VirDomainSnapshotRecurrenceRule, Builder> {
    /**
     * Emits only the non-null fields, each framed by writeFieldBegin and writeFieldEnd with its id
     * and type, then a field stop that ends the struct. A rule with only name set produces field 5
     * and the stop, nothing else.
     */
    override fun write(protocol: Protocol, struct: VirDomainSnapshotRecurrenceRule) {
      protocol.writeStructBegin("VirDomainSnapshotRecurrenceRule")
      struct.uuid?.let{
        protocol.writeFieldBegin("uuid", 1, TType.STRING)
        protocol.writeString(struct.uuid )
        protocol.writeFieldEnd()
      }
      struct.dtstart?.let{
        protocol.writeFieldBegin("dtstart", 2, TType.STRING)
        protocol.writeString(struct.dtstart )
        protocol.writeFieldEnd()
      }
      struct.rrule?.let{
        protocol.writeFieldBegin("rrule", 3, TType.STRING)
        protocol.writeString(struct.rrule )
        protocol.writeFieldEnd()
      }
      struct.localRetentionDurationSeconds?.let{
        protocol.writeFieldBegin("localRetentionDurationSeconds", 4, TType.I64)
        protocol.writeI64(it)
        protocol.writeFieldEnd()
      }
      struct.name?.let{
        protocol.writeFieldBegin("name", 5, TType.STRING)
        protocol.writeString(struct.name )
        protocol.writeFieldEnd()
      }
      struct.remoteRetentionDurationSeconds?.let{
        protocol.writeFieldBegin("remoteRetentionDurationSeconds", 6, TType.I64)
        protocol.writeI64(it)
        protocol.writeFieldEnd()
      }
      protocol.writeFieldStop()
      protocol.writeStructEnd()
    }

    /**
     * Decodes with a fresh Builder, so any field missing from the input takes the builder's
     * starting value.
     */
    override fun read(protocol: Protocol): VirDomainSnapshotRecurrenceRule {
      val builder = Builder()
      return read(protocol, builder)
    }

    /**
     * Loops over fields until the stop marker and sets the matching builder field for each known
     * id that has the expected type. The builder passed in is not reset first, so values it
     * already holds survive for fields absent from the input. A field repeated in the input keeps
     * its last value.
     */
    override fun read(protocol: Protocol, builder: Builder): VirDomainSnapshotRecurrenceRule {
      protocol.readStructBegin()
      while (true) {
        val schemeField = protocol.readFieldBegin()
        // The stop marker ends the struct, so the loop exits here with the built value.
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
                // An id 1 field of another type is read and thrown away so the stream stays
                // aligned on the next field.
                ProtocolUtil.skip(protocol, schemeField.typeId)
              }
            }
          }
          2 -> {
            when (schemeField.typeId.toInt()) {
              11 -> {
                val dtstart  = protocol.readString()
                builder.dtstart(dtstart )
              }
              else -> {
                ProtocolUtil.skip(protocol, schemeField.typeId)
              }
            }
          }
          3 -> {
            when (schemeField.typeId.toInt()) {
              11 -> {
                val rrule  = protocol.readString()
                builder.rrule(rrule )
              }
              else -> {
                ProtocolUtil.skip(protocol, schemeField.typeId)
              }
            }
          }
          4 -> {
            when (schemeField.typeId.toInt()) {
              10 -> {
                val localRetentionDurationSeconds  = protocol.readI64()
                builder.localRetentionDurationSeconds(localRetentionDurationSeconds )
              }
              else -> {
                ProtocolUtil.skip(protocol, schemeField.typeId)
              }
            }
          }
          5 -> {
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
          6 -> {
            when (schemeField.typeId.toInt()) {
              10 -> {
                val remoteRetentionDurationSeconds  = protocol.readI64()
                builder.remoteRetentionDurationSeconds(remoteRetentionDurationSeconds )
              }
              else -> {
                ProtocolUtil.skip(protocol, schemeField.typeId)
              }
            }
          }
          else -> {
            // Unknown field ids are skipped whole, so input that carries extra fields still
            // decodes.
            ProtocolUtil.skip(protocol, schemeField.typeId)
          }
        }
        protocol.readFieldEnd()
      }
    }
  }

  companion object {
    /**
     * Single shared adapter, exposed as a static field to Java callers. The schedule struct also
     * uses it to encode and decode each rule in its list.
     */
    @JvmField
    val ADAPTER: Adapter<VirDomainSnapshotRecurrenceRule, Builder> = VirDomainSnapshotRecurrenceRuleAdapter()
  }
}
