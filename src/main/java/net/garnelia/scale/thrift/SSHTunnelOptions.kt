/*
 * Carries the SSH port and compression flag of a tunnel and converts them to and from a Thrift
 * stream. Calling write hands the struct to ADAPTER, which emits non-null fields as an i32 under
 * id 1 and a bool under id 2. The adapter's read fills a Builder until the stop marker. The port
 * falls back to 10022 in three places: the constructor default, a new Builder, and reset.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

data class SSHTunnelOptions (
  @JvmField val `sshPort`: Int? = 10022,
  @JvmField val `compression`: Boolean?
) : Struct {

  override fun write(protocol: Protocol) {
    ADAPTER.write(protocol, this)
  }

  override fun toString(): String {
    val sb = StringBuilder()
    sb.append("SSHTunnelOptions(")
    sb.append("sshPort=")
    sb.append(`sshPort`)
    sb.append(", ").append("compression=")
    sb.append(`compression`)
    sb.append(')')
    return sb.toString()
  }

  // Thrift type codes: 0 stop, 2 bool, 8 i32
  class SSHTunnelOptionsAdapter : Adapter<SSHTunnelOptions, Builder> {

    /**
     * A null sshPort is not written, and reading starts from a Builder that holds 10022, so such a
     * value comes back as 10022 rather than null.
     */
    override fun write(protocol: Protocol, struct: SSHTunnelOptions) {
      protocol.writeStructBegin("SSHTunnelOptions")
      struct.`sshPort`?.let {
        protocol.writeFieldBegin("sshPort", 1, TType.I32)
        protocol.writeI32(it)
        protocol.writeFieldEnd()
      }
      struct.`compression`?.let {
        protocol.writeFieldBegin("compression", 2, TType.BOOL)
        protocol.writeBool(it)
        protocol.writeFieldEnd()
      }
      protocol.writeFieldStop()
      protocol.writeStructEnd()
    }

    override fun read(protocol: Protocol): SSHTunnelOptions {
      return read(protocol, Builder())
    }

    /**
     * Absent fields keep the builder's current values. With a fresh builder, a message without
     * field 1 yields sshPort 10022 and compression null. A repeated id overwrites the earlier
     * value.
     */
    override fun read(protocol: Protocol, builder: Builder): SSHTunnelOptions {
      protocol.readStructBegin()
      while (true) {
        val field = protocol.readFieldBegin()
        if (field.typeId == 0.toByte()) {
          break
        }
        // Fields with an unknown id or an unexpected type are skipped
        when (field.fieldId.toInt()) {
          1 -> when (field.typeId) {
            8.toByte() -> builder.`sshPort`(protocol.readI32())
            else -> ProtocolUtil.skip(protocol, field.typeId)
          }
          2 -> when (field.typeId) {
            2.toByte() -> builder.`compression`(protocol.readBool())
            else -> ProtocolUtil.skip(protocol, field.typeId)
          }
          else -> ProtocolUtil.skip(protocol, field.typeId)
        }
        protocol.readFieldEnd()
      }
      protocol.readStructEnd()
      return builder.build()
    }
  }

  class Builder() : StructBuilder<SSHTunnelOptions> {
    private var `sshPort`: Int? = 10022
    private var `compression`: Boolean? = null

    /**
     * Copies the source as it is, including a null sshPort, so the 10022 default applies only to
     * builders made without a source.
     */
    constructor(source: SSHTunnelOptions) : this() {
      this.`sshPort` = source.`sshPort`
      this.`compression` = source.`compression`
    }

    fun `sshPort`(`sshPort`: Int?): Builder = apply {
      this.`sshPort` = `sshPort`
    }

    fun `compression`(`compression`: Boolean?): Builder = apply {
      this.`compression` = `compression`
    }

    override fun build(): SSHTunnelOptions = SSHTunnelOptions(
      `sshPort` = `sshPort`,
      `compression` = `compression`
    )

    /**
     * Puts sshPort back to 10022 rather than null, matching a new Builder.
     */
    override fun reset() {
      `sshPort` = 10022
      `compression` = null
    }
  }

  companion object {
    @JvmField
    val ADAPTER: Adapter<SSHTunnelOptions, Builder> = SSHTunnelOptionsAdapter()
  }
}
