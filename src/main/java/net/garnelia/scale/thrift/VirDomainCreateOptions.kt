/*
 * Carries a single optional creation flag and serializes it through a Thrift protocol as field 1,
 * typed bool. The flag defaults to true in the constructor, in a new Builder and after reset, so a
 * stream without field 1 reads as true. The adapter reads into a Builder until the stop marker,
 * then builds. Writing omits the field when it is null.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil


data class VirDomainCreateOptions(
  val attachGuestToolsISO: Boolean? = true
) : Struct {

  class Builder : StructBuilder<VirDomainCreateOptions> {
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

  internal class VirDomainCreateOptionsAdapter : Adapter<VirDomainCreateOptions, Builder> {
    override fun read(protocol: Protocol): VirDomainCreateOptions {
      return read(protocol, Builder())
    }

    override fun read(protocol: Protocol, builder: Builder): VirDomainCreateOptions {
      protocol.readStructBegin()
      while (true) {
        val fieldHeader = protocol.readFieldBegin()
        when {
          fieldHeader.typeId == 0.toByte() -> break
          // Field 1 is accepted only with type 2 (bool); with any other type it is skipped, and
          // the flag keeps the builder's current value.
          fieldHeader.fieldId == 1.toShort() && fieldHeader.typeId == 2.toByte() -> {
            builder.attachGuestToolsISO(protocol.readBool())
          }
          // Skip unknown or mistyped field
          else -> ProtocolUtil.skip(protocol, fieldHeader.typeId)
        }
        protocol.readFieldEnd()
      }
      protocol.readStructEnd()
      return builder.build()
    }

    override fun write(protocol: Protocol, struct: VirDomainCreateOptions) {
      protocol.writeStructBegin("VirDomainCreateOptions")
      // Only a null flag is left out. Because the reader's builder starts at true, a written null
      // reads back as true, while false is written and reads back as false.
      if (struct.attachGuestToolsISO != null) {
        protocol.writeFieldBegin("attachGuestToolsISO", 1, TType.BOOL)
        protocol.writeBool(struct.attachGuestToolsISO)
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
    val ADAPTER: Adapter<VirDomainCreateOptions, Builder> = VirDomainCreateOptionsAdapter()
  }
}
