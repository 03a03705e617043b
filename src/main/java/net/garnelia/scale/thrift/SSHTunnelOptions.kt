package net.garnelia.scale.thrift

import androidx.constraintlayout.widget.i_2
import u2.Adapter
import u2.Struct
import u2.StructBuilder
import v2.Protocol

/**
 * sshPort defaults to 10022 here, in the builder field and in reset. The three must stay equal, or
 * a decoded struct and a directly built one will disagree on a missing port.
 */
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

    override fun write(protocol: Protocol, struct: SSHTunnelOptions) {
      protocol.K()
      // A null sshPort is omitted from the wire, so reading it back yields 10022 rather than null.
      struct.`sshPort`?.let {
        protocol.w(8, 1)
        protocol.writeI32(it)
        protocol.writeFieldEnd()
      }
      struct.`compression`?.let {
        protocol.w(2, 2)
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
     * A payload without field 1 still builds with sshPort 10022, because the builder starts at
     * that value.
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
            else -> i_2.x0(protocol, field.typeId)
          }
          2 -> when (field.typeId) {
            2.toByte() -> builder.`compression`(protocol.readBool())
            else -> i_2.x0(protocol, field.typeId)
          }
          else -> i_2.x0(protocol, field.typeId)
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
     * This restores 10022, not null, so a reused builder matches a fresh one.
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
