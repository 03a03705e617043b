package net.garnelia.scale.thrift

import java.io.Serializable

import exceptions.MissingResultException

import serialization.Adapter2
import serialization.MessageBuilder
import serialization.Struct

import protocol.Protocol

/**
 * keymap defaults to "en-us" here, in the Builder and in reset, so all three must stay in step.
 */
data class VirDomainConsole(
  val type: VirDomainConsoleType?,
  val ip: String?,
  val port: Int?,
  val keymap: String? = "en-us"
) : Struct, Serializable {

  class Builder : MessageBuilder<VirDomainConsole> {
    private var type: VirDomainConsoleType? = null
    private var ip: String? = null
    private var port: Int? = null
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
     * keymap goes back to its default, not to null, matching a fresh Builder.
     */
    override fun reset() {
      type = null
      ip = null
      port = null
      keymap = "en-us"
    }

    fun type(type: VirDomainConsoleType?) = apply { this.type = type }
  }

  internal class VirDomainConsoleAdapter : Adapter2<VirDomainConsole, Builder> {
    override fun read(protocol: Protocol): VirDomainConsole {
      return read(protocol, Builder())
    }

    /**
     * Fields may arrive in any order, and a repeated id overwrites the earlier value. Fields
     * absent from the stream keep whatever the passed builder already holds.
     */
    override fun read(protocol: Protocol, builder: Builder): VirDomainConsole {
      protocol.readStructBegin()
      while (true) {
        val fieldHeader = protocol.readFieldBegin()
        when {
          fieldHeader.type == 0.toByte() -> break
          fieldHeader.id == 1.toShort() && fieldHeader.type == 8.toByte() -> {
            val object_ = protocol.readI32()
            // An i32 outside the known enum values aborts the read with MissingResultException
            // instead of leaving type null.
            builder.type(VirDomainConsoleType.findByValue(object_) ?: throw MissingResultException("Unexpected value for enum type VirDomainConsoleType: ${object_}"))
          }
          fieldHeader.id == 2.toShort() && fieldHeader.type == 11.toByte() -> {
            builder.ip(protocol.readString())
          }
          fieldHeader.id == 3.toShort() && fieldHeader.type == 8.toByte() -> {
            builder.port(protocol.readI32())
          }
          fieldHeader.id == 4.toShort() && fieldHeader.type == 11.toByte() -> {
            builder.keymap(protocol.readString())
          }
          // Skip unknown or mistyped field
          else -> androidx.constraintlayout.widget.i_2.x0(protocol, fieldHeader.type)
        }
        protocol.readFieldEnd()
      }
      protocol.readStructEnd()
      return builder.build()
    }

    override fun write(protocol: Protocol, struct: VirDomainConsole) {
      protocol.writeStructBegin()
      if (struct.type != null) {
        protocol.writeFieldBegin(8, 1)
        // The enum goes out as its numeric value, which findByValue maps back on read.
        protocol.writeI32(struct.type.value)
        protocol.writeFieldEnd()
      }
      if (struct.ip != null) {
        protocol.writeFieldBegin(11, 2)
        protocol.writeString(struct.ip)
        protocol.writeFieldEnd()
      }
      if (struct.port != null) {
        protocol.writeFieldBegin(8, 3)
        protocol.writeI32(struct.port)
        protocol.writeFieldEnd()
      }
      // A null keymap is not written, so reading into a fresh Builder gives back "en-us", not
      // null.
      if (struct.keymap != null) {
        protocol.writeFieldBegin(11, 4)
        protocol.writeString(struct.keymap)
        protocol.writeFieldEnd()
      }
      protocol.writeFieldStop()
      protocol.writeStructEnd()
    }

  }

  fun write(protocol: Protocol) {
    ADAPTER.write(protocol, this)
  }

  companion object {
    @JvmField
    val ADAPTER: Adapter2<VirDomainConsole, Builder> = VirDomainConsoleAdapter()
  }
}
