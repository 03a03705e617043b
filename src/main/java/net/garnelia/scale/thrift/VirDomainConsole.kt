/*
 * Holds console connection settings and serializes them through a Thrift protocol. A Builder
 * gathers the values, and the nested adapter fills it field by field from the stream, then builds.
 * Writing emits each non-null field by id, then a stop marker. The keymap defaults to "en-us" in
 * the data class constructor and in a new or reset Builder, so a stream without field 4 still
 * yields "en-us".
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.ThriftException
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil
import java.io.Serializable




data class VirDomainConsole(
  val type: VirDomainConsoleType?,
  val ip: String?,
  val port: Int?,
  val keymap: String? = "en-us"
) : Struct, Serializable {

  class Builder : StructBuilder<VirDomainConsole> {
    private var type: VirDomainConsoleType? = null
    private var ip: String? = null
    private var port: Int? = null
    /**
     * Starts as "en-us" to match the data class default, so a built struct has that keymap unless
     * keymap(...) is called; calling keymap(null) does store null.
     */
    private var keymap: String? = "en-us"

    constructor()

    constructor(source: VirDomainConsole) {
      this.type = source.type
      this.ip = source.ip
      this.port = source.port
      this.keymap = source.keymap
    }

    override fun build() = VirDomainConsole(
      type,
      ip,
      port,
      keymap
    )

    fun ip(ip: String?) = apply { this.ip = ip }

    fun keymap(keymap: String?) = apply { this.keymap = keymap }

    fun port(port: Int?) = apply { this.port = port }

    /**
     * Restores keymap to "en-us" rather than null, so a reset builder matches a freshly
     * constructed one.
     */
    override fun reset() {
      type = null
      ip = null
      port = null
      keymap = "en-us"
    }

    fun type(type: VirDomainConsoleType?) = apply { this.type = type }
  }

  internal class VirDomainConsoleAdapter : Adapter<VirDomainConsole, Builder> {
    override fun read(protocol: Protocol): VirDomainConsole {
      return read(protocol, Builder())
    }

    /**
     * Fields 1 and 3 are accepted only with type 8 (i32), and fields 2 and 4 only with type 11
     * (string). Any other id/type pair is skipped, and that value keeps the builder's current
     * setting.
     */
    override fun read(protocol: Protocol, builder: Builder): VirDomainConsole {
      protocol.readStructBegin()
      while (true) {
        val fieldHeader = protocol.readFieldBegin()
        when {
          fieldHeader.typeId == 0.toByte() -> break
          fieldHeader.fieldId == 1.toShort() && fieldHeader.typeId == 8.toByte() -> {
            val object_ = protocol.readI32()
            // An i32 outside the known enum values aborts the read with ThriftException
            // instead of leaving type null.
            builder.type(VirDomainConsoleType.findByValue(object_) ?: throw ThriftException(ThriftException.Kind.PROTOCOL_ERROR, "Unexpected value for enum type VirDomainConsoleType: ${object_}"))
          }
          fieldHeader.fieldId == 2.toShort() && fieldHeader.typeId == 11.toByte() -> {
            builder.ip(protocol.readString())
          }
          fieldHeader.fieldId == 3.toShort() && fieldHeader.typeId == 8.toByte() -> {
            builder.port(protocol.readI32())
          }
          fieldHeader.fieldId == 4.toShort() && fieldHeader.typeId == 11.toByte() -> {
            builder.keymap(protocol.readString())
          }
          // Skip unknown or mistyped field
          else -> ProtocolUtil.skip(protocol, fieldHeader.typeId)
        }
        protocol.readFieldEnd()
      }
      protocol.readStructEnd()
      return builder.build()
    }

    override fun write(protocol: Protocol, struct: VirDomainConsole) {
      protocol.writeStructBegin("VirDomainConsole")
      if (struct.type != null) {
        protocol.writeFieldBegin("type", 1, TType.I32)
        // Writes the enum as its integer code; for example, VNC becomes 0, which findByValue maps
        // back to VNC on read.
        protocol.writeI32(struct.type.value)
        protocol.writeFieldEnd()
      }
      if (struct.ip != null) {
        protocol.writeFieldBegin("ip", 2, TType.STRING)
        protocol.writeString(struct.ip)
        protocol.writeFieldEnd()
      }
      if (struct.port != null) {
        protocol.writeFieldBegin("port", 3, TType.I32)
        protocol.writeI32(struct.port)
        protocol.writeFieldEnd()
      }
      // A null keymap is omitted. The reader's builder then supplies "en-us", so a null keymap
      // comes back as "en-us" rather than null.
      if (struct.keymap != null) {
        protocol.writeFieldBegin("keymap", 4, TType.STRING)
        protocol.writeString(struct.keymap)
        protocol.writeFieldEnd()
      }
      protocol.writeFieldStop()
      protocol.writeStructEnd()
    }

  }

  override fun write(protocol: Protocol) {
    ADAPTER.write(protocol, this)
  }

  companion object {
    @JvmField
    val ADAPTER: Adapter<VirDomainConsole, Builder> = VirDomainConsoleAdapter()
  }
}
