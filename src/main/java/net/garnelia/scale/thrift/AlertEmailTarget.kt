/*
 * Holds an alert email target as a Thrift struct of six nullable fields and converts it to and
 * from a thrifty Protocol. The shared ADAPTER writes each non-null field under ids 1 to 6 and then
 * a stop marker. Reading walks the field headers until that stop marker and passes each value to a
 * Builder, whose build produces the struct. A field with an unknown id or a mismatched type id is
 * skipped rather than rejected, so it stays unset. The struct's own write delegates to ADAPTER.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

data class AlertEmailTarget(
  val uuid: String?,
  val alertTagUUID: String?,
  val emailAddress: String?,
  val resendDelay: Int?,
  val silentPeriod: Int?,
  val latestTaskTag: TaskTagStatus?
) : Struct {

  // Field type ids: 0 stop, 8 i32, 11 string, 12 struct
  class AlertEmailTargetAdapter : Adapter<AlertEmailTarget, Builder> {

    /**
     * Null fields are left out rather than written, and read leaves an absent field null, so nulls
     * survive a round trip.
     */
    override fun write(protocol: Protocol, struct: AlertEmailTarget) {
      protocol.writeStructBegin("AlertEmailTarget")
      struct.uuid?.let {
        protocol.writeFieldBegin("uuid", 1, TType.STRING)
        protocol.writeString(it)
        protocol.writeFieldEnd()
      }
      struct.alertTagUUID?.let {
        protocol.writeFieldBegin("alertTagUUID", 2, TType.STRING)
        protocol.writeString(it)
        protocol.writeFieldEnd()
      }
      struct.emailAddress?.let {
        protocol.writeFieldBegin("emailAddress", 3, TType.STRING)
        protocol.writeString(it)
        protocol.writeFieldEnd()
      }
      struct.resendDelay?.let {
        protocol.writeFieldBegin("resendDelay", 4, TType.I32)
        protocol.writeI32(it)
        protocol.writeFieldEnd()
      }
      struct.silentPeriod?.let {
        protocol.writeFieldBegin("silentPeriod", 5, TType.I32)
        protocol.writeI32(it)
        protocol.writeFieldEnd()
      }
      struct.latestTaskTag?.let {
        protocol.writeFieldBegin("latestTaskTag", 6, TType.STRUCT)
        // The nested struct is written by TaskTagStatus's adapter between this field's begin and
        // end.
        TaskTagStatus.ADAPTER.write(protocol, it)
        protocol.writeFieldEnd()
      }
      // The stop marker ends read's loop; without it a reader would take the following bytes as
      // more fields.
      protocol.writeFieldStop()
      protocol.writeStructEnd()
    }

    /**
     * Uses a fresh Builder per call, so values from an earlier read cannot carry over.
     */
    override fun read(protocol: Protocol) = read(protocol, Builder())

    /**
     * The builder is not reset, so fields missing from the input keep what it already held. For
     * example, a Builder copied from an existing target ends up with that target's values,
     * replaced only by the fields present in the input.
     */
    override fun read(protocol: Protocol, builder: Builder): AlertEmailTarget {
      protocol.readStructBegin()
      while (true) {
        val header = protocol.readFieldBegin()
        val fieldSpec = header.typeId
        if (fieldSpec == 0.toByte()) {
          protocol.readStructEnd(); break
        }
        when (header.fieldId.toInt()) {
          // For example, field 1 arriving with type id 8 is skipped, and uuid stays as the builder
          // had it.
          1 -> if (fieldSpec == 11.toByte()) builder.uuid(protocol.readString()) else ProtocolUtil.skip(protocol, fieldSpec)
          2 -> if (fieldSpec == 11.toByte()) builder.alertTagUUID(protocol.readString()) else ProtocolUtil.skip(protocol, fieldSpec)
          3 -> if (fieldSpec == 11.toByte()) builder.emailAddress(protocol.readString()) else ProtocolUtil.skip(protocol, fieldSpec)
          4 -> if (fieldSpec == 8.toByte()) builder.resendDelay(protocol.readI32()) else ProtocolUtil.skip(protocol, fieldSpec)
          5 -> if (fieldSpec == 8.toByte()) builder.silentPeriod(protocol.readI32()) else ProtocolUtil.skip(protocol, fieldSpec)
          6 -> if (fieldSpec == 12.toByte()) builder.latestTaskTag(TaskTagStatus.ADAPTER.read(protocol)) else ProtocolUtil.skip(protocol, fieldSpec)
          else -> ProtocolUtil.skip(protocol, fieldSpec)
        }
        // Runs after every field, including skipped ones.
        protocol.readFieldEnd()
      }
      return builder.build()
    }
  }

  class Builder() : StructBuilder<AlertEmailTarget> {

    private var uuid: String? = null
    private var alertTagUUID: String? = null
    private var emailAddress: String? = null
    private var resendDelay: Int? = null
    private var silentPeriod: Int? = null
    private var latestTaskTag: TaskTagStatus? = null

    constructor(source: AlertEmailTarget) : this() {
      this.uuid = source.uuid
      this.alertTagUUID = source.alertTagUUID
      this.emailAddress = source.emailAddress
      this.resendDelay = source.resendDelay
      this.silentPeriod = source.silentPeriod
      this.latestTaskTag = source.latestTaskTag
    }

    fun uuid(uuid: String?) = apply { this.uuid = uuid }
    fun alertTagUUID(alertTagUUID: String?) = apply { this.alertTagUUID = alertTagUUID }
    fun emailAddress(emailAddress: String?) = apply { this.emailAddress = emailAddress }
    fun resendDelay(resendDelay: Int?) = apply { this.resendDelay = resendDelay }
    fun silentPeriod(silentPeriod: Int?) = apply { this.silentPeriod = silentPeriod }
    fun latestTaskTag(latestTaskTag: TaskTagStatus?) = apply { this.latestTaskTag = latestTaskTag }
    override fun reset() {
      uuid = null
      alertTagUUID = null
      emailAddress = null
      resendDelay = null
      silentPeriod = null
      latestTaskTag = null
    }

    /**
     * No field is checked, so a built target may have every field null.
     */
    override fun build() = AlertEmailTarget(uuid, alertTagUUID, emailAddress, resendDelay, silentPeriod,
        latestTaskTag)
  }

  companion object {
    @JvmField val ADAPTER: Adapter<AlertEmailTarget, Builder> = AlertEmailTargetAdapter()
  }

  override fun write(protocol: Protocol) {
    ADAPTER.write(protocol, this)
  }
}
