package net.garnelia.scale.thrift

import androidx.constraintlayout.widget.ProtocolHelper
import protocol.Protocol
import thrift.Adapter2
import thrift.MessageBuilder
import thrift.Struct
import util.MenuItemToggler

/**
 * All fields are nullable, and a null field is left off the wire entirely. The wire ids are 1 to
 * 6, in declaration order.
 */
data class AlertEmailTarget(
  val uuid: String?,
  val alertTagUUID: String?,
  val emailAddress: String?,
  val resendDelay: Int?,
  val silentPeriod: Int?,
  val latestTaskTag: TaskTagStatus?
) : Struct {

  // Field type ids: 0 stop, 8 i32, 11 string, 12 struct
  class AlertEmailTargetAdapter : Adapter2<AlertEmailTarget, Builder> {

    override fun write(protocol: Protocol, struct: AlertEmailTarget) {
      protocol.writeStructBegin()
      // Each non-null field is written as a header with type and id, then its value. Null fields
      // write nothing, so a reader sees them as absent.
      struct.uuid?.let {
        protocol.writeFieldBegin(11, 1)
        protocol.writeString(it)
        protocol.writeFieldEnd()
      }
      struct.alertTagUUID?.let {
        protocol.writeFieldBegin(11, 2)
        protocol.writeString(it)
        protocol.writeFieldEnd()
      }
      struct.emailAddress?.let {
        protocol.writeFieldBegin(11, 3)
        protocol.writeString(it)
        protocol.writeFieldEnd()
      }
      struct.resendDelay?.let {
        protocol.writeFieldBegin(8, 4)
        MenuItemToggler.writeI32(it, protocol)
      }
      struct.silentPeriod?.let {
        protocol.writeFieldBegin(8, 5)
        MenuItemToggler.writeI32(it, protocol)
      }
      struct.latestTaskTag?.let {
        // Type 12 marks a nested struct. Its encoding is left to TaskTagStatus's own adapter.
        protocol.writeFieldBegin(12, 6)
        TaskTagStatus.ADAPTER.write(protocol, it)
        protocol.writeFieldEnd()
      }
      protocol.writeFieldStop()
      protocol.writeStructEnd()
    }

    /**
     * A fresh Builder per call keeps values from one read out of the next.
     */
    override fun read(protocol: Protocol) = read(protocol, Builder())

    override fun read(protocol: Protocol, builder: Builder): AlertEmailTarget {
      protocol.readStructBegin()
      while (true) {
        val header = protocol.readFieldBegin()
        val fieldSpec = header.type
        // Type 0 is the stop marker, so it ends the loop before any field id is looked at.
        if (fieldSpec == 0.toByte()) {
          protocol.readStructEnd(); break
        }
        // Unknown ids, and known ids with an unexpected type, are skipped rather than rejected, so
        // the matching builder field keeps its prior value.
        when (header.id.toInt()) {
          1 -> if (fieldSpec == 11.toByte()) builder.uuid(protocol.readString()) else ProtocolHelper.skip(protocol, fieldSpec)
          2 -> if (fieldSpec == 11.toByte()) builder.alertTagUUID(protocol.readString()) else ProtocolHelper.skip(protocol, fieldSpec)
          3 -> if (fieldSpec == 11.toByte()) builder.emailAddress(protocol.readString()) else ProtocolHelper.skip(protocol, fieldSpec)
          4 -> if (fieldSpec == 8.toByte()) builder.resendDelay(protocol.readI32()) else ProtocolHelper.skip(protocol, fieldSpec)
          5 -> if (fieldSpec == 8.toByte()) builder.silentPeriod(protocol.readI32()) else ProtocolHelper.skip(protocol, fieldSpec)
          6 -> if (fieldSpec == 12.toByte()) builder.latestTaskTag(TaskTagStatus.ADAPTER.read(protocol)) else ProtocolHelper.skip(protocol, fieldSpec)
          else -> ProtocolHelper.skip(protocol, fieldSpec)
        }
        protocol.readFieldEnd()
      }
      // Fields absent from the input keep whatever the supplied builder held, which is null for a
      // fresh one.
      return builder.build()
    }
  }

  class Builder() : MessageBuilder<AlertEmailTarget> {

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
    /**
     * Clears all six fields so the builder can be reused for another read.
     */
    override fun reset() {
      uuid = null
      alertTagUUID = null
      emailAddress = null
      resendDelay = null
      silentPeriod = null
      latestTaskTag = null
    }

    override fun build() = AlertEmailTarget(uuid, alertTagUUID, emailAddress, resendDelay, silentPeriod,
        latestTaskTag)
  }

  companion object {
    /**
     * This one shared adapter instance serves every read and every write.
     */
    @JvmField val ADAPTER: Adapter2<AlertEmailTarget, Builder> = AlertEmailTargetAdapter()
  }

  override fun write(protocol: Protocol) {
    ADAPTER.write(protocol, this)
  }
}
