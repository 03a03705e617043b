/*
 * Holds a tunnel request made of a target address, a port and nested options, and converts it to
 * and from a Thrift protocol stream through the Thrifty library. Calling write on the struct hands
 * it to the shared ADAPTER, which emits each non-null field by id. The adapter's read fills a
 * Builder field by field and builds the result once the stop marker arrives. The nested options
 * are encoded and decoded by SSHTunnelOptions.ADAPTER, so that type's defaults also apply inside
 * this one.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

data class SSHTunnel (
  @JvmField val `targetIP`: String?,
  @JvmField val `port`: Int?,
  @JvmField val `options`: SSHTunnelOptions?
) : Struct {

  override fun write(protocol: Protocol) {
    ADAPTER.write(protocol, this)
  }

  /**
   * Null fields print as the text null, and options shows its own toString, e.g.
   * SSHTunnel(targetIP=null, port=22, options=null).
   */
  override fun toString(): String {
    val sb = StringBuilder()
    sb.append("SSHTunnel(")
    sb.append("targetIP=")
    sb.append(`targetIP`)
    sb.append(", ").append("port=")
    sb.append(`port`)
    sb.append(", ").append("options=")
    sb.append(`options`)
    sb.append(')')
    return sb.toString()
  }

  // Thrift type codes: 0 stop, 8 i32, 11 string, 12 struct
  class SSHTunnelAdapter : Adapter<SSHTunnel, Builder> {

    /**
     * Fields go out in id order 1 to 3, and a null field is left out entirely, so a reader cannot
     * tell a null from an absent field. The stop marker then closes the struct.
     */
    override fun write(protocol: Protocol, struct: SSHTunnel) {
      protocol.writeStructBegin("SSHTunnel")
      struct.`targetIP`?.let {
        protocol.writeFieldBegin("targetIP", 1, TType.STRING)
        protocol.writeString(it)
        protocol.writeFieldEnd()
      }
      struct.`port`?.let {
        protocol.writeFieldBegin("port", 2, TType.I32)
        protocol.writeI32(it)
        protocol.writeFieldEnd()
      }
      struct.`options`?.let {
        protocol.writeFieldBegin("options", 3, TType.STRUCT)
        SSHTunnelOptions.ADAPTER.write(protocol, it)
        protocol.writeFieldEnd()
      }
      protocol.writeFieldStop()
      protocol.writeStructEnd()
    }

    override fun read(protocol: Protocol): SSHTunnel {
      return read(protocol, Builder())
    }

    /**
     * Fields may arrive in any order, and a repeated id overwrites the earlier value. A field
     * absent from the input keeps whatever the given builder already holds, so a reused builder
     * carries over its old values unless reset.
     */
    override fun read(protocol: Protocol, builder: Builder): SSHTunnel {
      protocol.readStructBegin()
      while (true) {
        val field = protocol.readFieldBegin()
        if (field.typeId == 0.toByte()) {
          break
        }
        // Fields with an unknown id or an unexpected type are skipped
        when (field.fieldId.toInt()) {
          1 -> when (field.typeId) {
            11.toByte() -> builder.`targetIP`(protocol.readString())
            else -> ProtocolUtil.skip(protocol, field.typeId)
          }
          2 -> when (field.typeId) {
            8.toByte() -> builder.`port`(protocol.readI32())
            else -> ProtocolUtil.skip(protocol, field.typeId)
          }
          3 -> when (field.typeId) {
            // The nested struct is read with a fresh options builder, so its sshPort comes back as
            // 10022 when the nested struct omits field 1.
            12.toByte() -> builder.`options`(SSHTunnelOptions.ADAPTER.read(protocol))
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

  /**
   * Collects field values until build is called. It starts with every field null, and reset
   * returns it to that state.
   */
  class Builder() : StructBuilder<SSHTunnel> {
    private var `targetIP`: String? = null
    private var `port`: Int? = null
    private var `options`: SSHTunnelOptions? = null

    constructor(source: SSHTunnel) : this() {
      this.`targetIP` = source.`targetIP`
      this.`port` = source.`port`
      this.`options` = source.`options`
    }

    fun `targetIP`(`targetIP`: String?): Builder = apply {
      this.`targetIP` = `targetIP`
    }

    fun `port`(`port`: Int?): Builder = apply {
      this.`port` = `port`
    }

    fun `options`(`options`: SSHTunnelOptions?): Builder = apply {
      this.`options` = `options`
    }

    override fun build(): SSHTunnel = SSHTunnel(
      `targetIP` = `targetIP`,
      `port` = `port`,
      `options` = `options`
    )

    override fun reset() {
      `targetIP` = null
      `port` = null
      `options` = null
    }
  }

  companion object {
    @JvmField
    val ADAPTER: Adapter<SSHTunnel, Builder> = SSHTunnelAdapter()
  }
}
