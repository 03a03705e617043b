/*
 * Represents an export target as a Thrift struct with seven nullable fields, numbered 1 to 7, and
 * converts it to and from a Thrift protocol stream. Decoding goes through
 * VirDomainExportTargetAdapter.read, which feeds each recognized field into a Builder and then
 * calls build. Encoding goes through write, which hands the instance to the shared ADAPTER. The
 * data class defaults, a new Builder and reset all start allowNonSequentialWrites as true and
 * every other field as null.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

/**
 * Only allowNonSequentialWrites has a default, so constructor callers must pass the other six
 * explicitly, even as null; a null property is left out of the encoded struct.
 */
data class VirDomainExportTarget(
  val pathURI: String?,
  val format: String?,
  val definitionFileName: String?,
  val compress: Boolean?,
  val compat: String?,
  val allowNonSequentialWrites: Boolean? = true,
  val parallelCountPerTransfer: Long?
) : Struct {

  /**
   * Delegates to ADAPTER, whose write emits only the non-null fields.
   */
  override fun write(protocol: Protocol) {
    ADAPTER.write(protocol, this)
  }

  class Builder() : StructBuilder<VirDomainExportTarget> {

    private var pathURI: String? = null
    private var format: String? = null
    private var definitionFileName: String? = null
    private var compress: Boolean? = null
    private var compat: String? = null
    /**
     * Starts as true, like the struct's default, so a decoded stream without field 6 yields true
     * rather than null.
     */
    private var allowNonSequentialWrites: Boolean? = true
    private var parallelCountPerTransfer: Long? = null

    /**
     * Copies every field of an existing instance, so a changed copy can be made by calling one
     * setter and then build.
     */
    constructor(source: VirDomainExportTarget) : this() {
      pathURI = source.pathURI
      format = source.format
      definitionFileName = source.definitionFileName
      compress = source.compress
      compat = source.compat
      allowNonSequentialWrites = source.allowNonSequentialWrites
      parallelCountPerTransfer = source.parallelCountPerTransfer
    }

    fun allowNonSequentialWrites(allowNonSequentialWrites: Boolean?): Builder {
      this.allowNonSequentialWrites = allowNonSequentialWrites
      return this
    }

    /**
     * Each call creates a new instance from the current values, and the builder is not cleared, so
     * later builds repeat these values unless reset or overwritten.
     */
    override fun build(): VirDomainExportTarget {
      return VirDomainExportTarget(
          pathURI = pathURI,
          format = format,
          definitionFileName = definitionFileName,
          compress = compress,
          compat = compat,
          allowNonSequentialWrites = allowNonSequentialWrites,
          parallelCountPerTransfer = parallelCountPerTransfer
      )
    }

    fun compat(compat: String?): Builder {
      this.compat = compat
      return this
    }

    fun compress(compress: Boolean?): Builder {
      this.compress = compress
      return this
    }

    fun definitionFileName(definitionFileName: String?): Builder {
      this.definitionFileName = definitionFileName
      return this
    }

    fun format(format: String?): Builder {
      this.format = format
      return this
    }

    fun parallelCountPerTransfer(parallelCountPerTransfer: Long?): Builder {
      this.parallelCountPerTransfer = parallelCountPerTransfer
      return this
    }

    fun pathURI(pathURI: String?): Builder {
      this.pathURI = pathURI
      return this
    }

    /**
     * Restores the same starting values as a new Builder, including true for
     * allowNonSequentialWrites.
     */
    override fun reset() {
      pathURI = null
      format = null
      definitionFileName = null
      compress = null
      compat = null
      allowNonSequentialWrites = true
      parallelCountPerTransfer = null
    }
  }

  class VirDomainExportTargetAdapter : Adapter<VirDomainExportTarget, Builder> {
    override
        fun read(protocol: Protocol): VirDomainExportTarget {
      // Starts from a fresh Builder, so any field missing from the stream keeps the Builder's
      // default.
      return read(protocol, Builder())
    }


    /**
     * Reads field headers until type id 0 (STOP) appears; for fields the stream does not carry,
     * the given builder keeps whatever values it already held.
     */
    override fun read(protocol: Protocol, builder: Builder): VirDomainExportTarget {
      protocol.readStructBegin()
      while (true) {
        val fieldHeader = protocol.readFieldBegin()
        if (fieldHeader.typeId == 0.toByte()) { // 'STOP'
          break
        }
        // A field is stored only when both its id and its wire type match; a known id with the
        // wrong type, or an unknown id, is skipped so the stream stays aligned for the next
        // header. For example, id 7 arriving with the string type 11 is skipped, and
        // parallelCountPerTransfer stays at its previous value.
        when (fieldHeader.fieldId.toInt()) {
          1 -> if (fieldHeader.typeId == 11.toByte()) { // 'STRING'
            builder.pathURI(protocol.readString())
          } else {
            ProtocolUtil.skip(protocol, fieldHeader.typeId)
          }
          2 -> if (fieldHeader.typeId == 11.toByte()) { // 'STRING'
            builder.format(protocol.readString())
          } else {
            ProtocolUtil.skip(protocol, fieldHeader.typeId)
          }
          3 -> if (fieldHeader.typeId == 11.toByte()) { // 'STRING'
            builder.definitionFileName(protocol.readString())
          } else {
            ProtocolUtil.skip(protocol, fieldHeader.typeId)
          }
          4 -> if (fieldHeader.typeId == 2.toByte()) { // 'BOOL'
            builder.compress(protocol.readBool())
          } else {
            ProtocolUtil.skip(protocol, fieldHeader.typeId)
          }
          5 -> if (fieldHeader.typeId == 11.toByte()) { // 'STRING'
            builder.compat(protocol.readString())
          } else {
            ProtocolUtil.skip(protocol, fieldHeader.typeId)
          }
          6 -> if (fieldHeader.typeId == 2.toByte()) { // 'BOOL'
            builder.allowNonSequentialWrites(protocol.readBool())
          } else {
            ProtocolUtil.skip(protocol, fieldHeader.typeId)
          }
          7 -> if (fieldHeader.typeId == 10.toByte()) { // 'I64'
            builder.parallelCountPerTransfer(protocol.readI64())
          } else {
            ProtocolUtil.skip(protocol, fieldHeader.typeId)
          }
          else -> ProtocolUtil.skip(protocol, fieldHeader.typeId)
        }
        // Every field is closed, whether it was stored or skipped, before the next header is read.
        protocol.readFieldEnd()
      }
      protocol.readStructEnd()
      // Fields can arrive in any order, and a repeated id overwrites the earlier value, since each
      // one only calls the matching setter.
      return builder.build()
    }

    override
        /**
         * Writes the fields in id order and leaves out any that are null.
         */
        fun write(protocol: Protocol, struct: VirDomainExportTarget) {
      protocol.writeStructBegin("VirDomainExportTarget")
      if (struct.pathURI != null) {
        protocol.writeFieldBegin("pathURI", 1, TType.STRING) // 'STRING'
        protocol.writeString(struct.pathURI)
        protocol.writeFieldEnd()
      }
      if (struct.format != null) {
        protocol.writeFieldBegin("format", 2, TType.STRING) // 'STRING'
        protocol.writeString(struct.format)
        protocol.writeFieldEnd()
      }
      if (struct.definitionFileName != null) {
        protocol.writeFieldBegin("definitionFileName", 3, TType.STRING) // 'STRING'
        protocol.writeString(struct.definitionFileName)
        protocol.writeFieldEnd()
      }
      if (struct.compress != null) {
        protocol.writeFieldBegin("compress", 4, TType.BOOL) // 'BOOL'
        protocol.writeBool(struct.compress)
        protocol.writeFieldEnd()
      }
      if (struct.compat != null) {
        protocol.writeFieldBegin("compat", 5, TType.STRING) // 'STRING'
        protocol.writeString(struct.compat)
        protocol.writeFieldEnd()
      }
      // Because the default is true, this field is written unless a caller sets it to null; a
      // struct built with only pathURI = "a" encodes fields 1 and 6.
      if (struct.allowNonSequentialWrites != null) {
        protocol.writeFieldBegin("allowNonSequentialWrites", 6, TType.BOOL) // 'BOOL'
        protocol.writeBool(struct.allowNonSequentialWrites)
        protocol.writeFieldEnd()
      }
      if (struct.parallelCountPerTransfer != null) {
        protocol.writeFieldBegin("parallelCountPerTransfer", 7, TType.I64) // 'I64'
        protocol.writeI64(struct.parallelCountPerTransfer)
        protocol.writeFieldEnd()
      }
      // The stop marker ends the struct, and read depends on it to leave its loop.
      protocol.writeFieldStop()
      protocol.writeStructEnd()
    }
  }

  companion object {
    /**
     * A single shared adapter used by write; JvmField exposes it to Java as a static field.
     */
    @JvmField
    val ADAPTER: Adapter<VirDomainExportTarget, Builder> = VirDomainExportTargetAdapter()
  }
}
