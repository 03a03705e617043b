/*
 * Holds an alert email target filter as a Thrift struct of three nullable strings and converts it
 * to and from a thrifty Protocol in the same way as AlertEmailTarget. ADAPTER writes the non-null
 * fields under ids 1 to 3, followed by a stop marker. It reads field headers until that marker,
 * feeding a Builder and skipping unknown ids or non-string type ids.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

data class AlertEmailTargetFilter(
  val uuid: String?,
  val alertTagUUID: String?,
  val emailAddress: String?
) : Struct {

  // Field type ids: 0 stop, 11 string
  class AlertEmailTargetFilterAdapter : Adapter<AlertEmailTargetFilter, Builder> {

    override fun read(protocol: Protocol) = read(protocol, Builder())

    /**
     * Unlike the one-argument read, this uses the caller's builder without resetting it, so fields
     * absent from the input keep the builder's earlier values.
     */
    override fun read(protocol: Protocol, builder: Builder): AlertEmailTargetFilter {
      protocol.readStructBegin()
      while (true) {
        val header = protocol.readFieldBegin()
        val fieldSpec = header.typeId
        // Type id 0 is the stop marker that write emits last.
        if (fieldSpec == 0.toByte()) {
          protocol.readStructEnd(); break
        }
        when (header.fieldId.toInt()) {
          1 -> if (fieldSpec == 11.toByte()) builder.uuid(protocol.readString()) else ProtocolUtil.skip(protocol, fieldSpec)
          2 -> if (fieldSpec == 11.toByte()) builder.alertTagUUID(protocol.readString()) else ProtocolUtil.skip(protocol, fieldSpec)
          3 -> if (fieldSpec == 11.toByte()) builder.emailAddress(protocol.readString()) else ProtocolUtil.skip(protocol, fieldSpec)
          else -> ProtocolUtil.skip(protocol, fieldSpec)
        }
        protocol.readFieldEnd()
      }
      return builder.build()
    }

    override fun write(protocol: Protocol, struct: AlertEmailTargetFilter) {
      protocol.writeStructBegin("AlertEmailTargetFilter")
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
      // Without this stop, the reader's loop would not end at this struct.
      protocol.writeFieldStop()
      protocol.writeStructEnd()
    }
  }

  /**
   * Null fields print as the word null, e.g. AlertEmailTargetFilter(uuid=null, alertTagUUID=a1,
   * emailAddress=null).
   */
  override fun toString() = "AlertEmailTargetFilter(uuid=$uuid, alertTagUUID=$alertTagUUID, emailAddress=$emailAddress)"

  class Builder() : StructBuilder<AlertEmailTargetFilter> {

    private var uuid: String? = null
    private var alertTagUUID: String? = null
    private var emailAddress: String? = null

    /**
     * Copies an existing filter so chosen fields can be changed before build.
     */
    constructor(source: AlertEmailTargetFilter) : this() {
      this.uuid = source.uuid
      this.alertTagUUID = source.alertTagUUID
      this.emailAddress = source.emailAddress
    }

    fun uuid(uuid: String?) = apply { this.uuid = uuid }
    fun alertTagUUID(alertTagUUID: String?) = apply { this.alertTagUUID = alertTagUUID }
    fun emailAddress(emailAddress: String?) = apply { this.emailAddress = emailAddress }
    override fun reset() {
      uuid = null
      alertTagUUID = null
      emailAddress = null
    }

    /**
     * Builds without checks, so an all-null filter is possible.
     */
    override fun build() = AlertEmailTargetFilter(uuid, alertTagUUID, emailAddress)
  }

  companion object {
    @JvmField val ADAPTER: Adapter<AlertEmailTargetFilter, Builder> = AlertEmailTargetFilterAdapter()
  }

  override fun write(protocol: Protocol) {
    ADAPTER.write(protocol, this)
  }
}
