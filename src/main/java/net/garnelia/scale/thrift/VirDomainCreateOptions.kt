package net.garnelia.scale.thrift

import serialization.Adapter2
import serialization.MessageBuilder
import serialization.Struct

import protocol.Protocol

/**
 * attachGuestToolsISO defaults to true, and the Builder and reset keep that same default.
 */
data class VirDomainCreateOptions(
  val attachGuestToolsISO: Boolean? = true
) : Struct {

  class Builder : MessageBuilder<VirDomainCreateOptions> {
    private var attachGuestToolsISO: Boolean? = true

    constructor()

    constructor(source: VirDomainCreateOptions) {
      this.attachGuestToolsISO = source.attachGuestToolsISO
    }

    fun attachGuestToolsISO(attachGuestToolsISO: Boolean?) = apply { this.attachGuestToolsISO = attachGuestToolsISO }

    override fun build() = VirDomainCreateOptions(
      attachGuestToolsISO
    )

    override fun reset() {
      attachGuestToolsISO = true
    }
  }

  internal class VirDomainCreateOptionsAdapter : Adapter2<VirDomainCreateOptions, Builder> {
    override fun read(protocol: Protocol): VirDomainCreateOptions {
      return read(protocol, Builder())
    }

    /**
     * If field 1 is missing from the stream, the result keeps the builder's value, which is true
     * for a fresh Builder.
     */
    override fun read(protocol: Protocol, builder: Builder): VirDomainCreateOptions {
      protocol.readStructBegin()
      while (true) {
        val fieldHeader = protocol.readFieldBegin()
        when {
          fieldHeader.type == 0.toByte() -> break
          fieldHeader.id == 1.toShort() && fieldHeader.type == 2.toByte() -> {
            builder.attachGuestToolsISO(protocol.readBool())
          }
          // Skip unknown or mistyped field
          else -> androidx.constraintlayout.widget.i_2.x0(protocol, fieldHeader.type)
        }
        protocol.readFieldEnd()
      }
      protocol.readStructEnd()
      return builder.build()
    }

    override fun write(protocol: Protocol, struct: VirDomainCreateOptions) {
      protocol.writeStructBegin()
      // A null flag is skipped on write, so it reads back as true rather than null.
      if (struct.attachGuestToolsISO != null) {
        protocol.writeFieldBegin(2, 1)
        protocol.writeBool(struct.attachGuestToolsISO)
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
    val ADAPTER: Adapter2<VirDomainCreateOptions, Builder> = VirDomainCreateOptionsAdapter()
  }
}
