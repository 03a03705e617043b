package net.garnelia.scale.thrift

import androidx.constraintlayout.widget.i_2
import helpers.MenuItemToggler
import u2.a_2
import u2.b_2
import u2.c
import v2.f_2

/**
 * Every field is nullable and written only when set; allowNonSequentialWrites alone defaults to
 * true instead of null.
 */
data class VirDomainExportTarget(
  val pathURI: String?,
  val format: String?,
  val definitionFileName: String?,
  val compress: Boolean?,
  val compat: String?,
  val allowNonSequentialWrites: Boolean? = true,
  val parallelCountPerTransfer: Long?
) : b_2 {

  override fun write(protocol: f_2) {
    ADAPTER.write(protocol, this)
  }

  class Builder() : c<VirDomainExportTarget> {

    private var pathURI: String? = null
    private var format: String? = null
    private var definitionFileName: String? = null
    private var compress: Boolean? = null
    private var compat: String? = null
    /**
     * Matches the constructor default, so a fresh builder builds the same value as the defaulted
     * constructor.
     */
    private var allowNonSequentialWrites: Boolean? = true
    private var parallelCountPerTransfer: Long? = null

    /**
     * Copies every field as is, so a null allowNonSequentialWrites stays null in the copy.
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

    override fun reset() {
      pathURI = null
      format = null
      definitionFileName = null
      compress = null
      compat = null
      // Restored to true, not null, to keep in line with the constructor default.
      allowNonSequentialWrites = true
      parallelCountPerTransfer = null
    }
  }

  class VirDomainExportTargetAdapter : a_2<VirDomainExportTarget, Builder> {
    override
        fun read(protocol: f_2): VirDomainExportTarget {
      // A fresh builder means absent fields come out null, except allowNonSequentialWrites, which
      // comes out true.
      return read(protocol, Builder())
    }


    /**
     * Fields absent from the input keep whatever this builder already holds, so a reused builder
     * needs reset() first.
     */
    override fun read(protocol: f_2, builder: Builder): VirDomainExportTarget {
      protocol.s()
      while (true) {
        val fieldHeader = protocol.d()
        // Only a header with type 0 ends the loop. Fields may come in any order, and a repeated id
        // overwrites the earlier value.
        if (fieldHeader.a == 0.toByte()) { // 'STOP'
          break
        }
        // Ids 1 to 7 are accepted only with their expected type code. A mismatched type or unknown
        // id never reaches the builder, so that field keeps its default.
        when (fieldHeader.b.toInt()) {
          1 -> if (fieldHeader.a == 11.toByte()) { // 'STRING'
            builder.pathURI(protocol.r())
          } else {
            i_2.x0(protocol, fieldHeader.a)
          }
          2 -> if (fieldHeader.a == 11.toByte()) { // 'STRING'
            builder.format(protocol.r())
          } else {
            i_2.x0(protocol, fieldHeader.a)
          }
          3 -> if (fieldHeader.a == 11.toByte()) { // 'STRING'
            builder.definitionFileName(protocol.r())
          } else {
            i_2.x0(protocol, fieldHeader.a)
          }
          4 -> if (fieldHeader.a == 2.toByte()) { // 'BOOL'
            builder.compress(protocol.a())
          } else {
            i_2.x0(protocol, fieldHeader.a)
          }
          5 -> if (fieldHeader.a == 11.toByte()) { // 'STRING'
            builder.compat(protocol.r())
          } else {
            i_2.x0(protocol, fieldHeader.a)
          }
          6 -> if (fieldHeader.a == 2.toByte()) { // 'BOOL'
            builder.allowNonSequentialWrites(protocol.a())
          } else {
            i_2.x0(protocol, fieldHeader.a)
          }
          7 -> if (fieldHeader.a == 10.toByte()) { // 'I64'
            builder.parallelCountPerTransfer(protocol.i())
          } else {
            i_2.x0(protocol, fieldHeader.a)
          }
          else -> i_2.x0(protocol, fieldHeader.a)
        }
        protocol.e()
      }
      protocol.t()
      return builder.build()
    }

    override
        /**
         * Null fields are left out. An explicit null allowNonSequentialWrites is therefore not
         * written and reads back as true.
         */
        fun write(protocol: f_2, struct: VirDomainExportTarget) {
      protocol.K()
      if (struct.pathURI != null) {
        protocol.w(11, 1) // 'STRING'
        protocol.J(struct.pathURI)
        protocol.x()
      }
      if (struct.format != null) {
        protocol.w(11, 2) // 'STRING'
        protocol.J(struct.format)
        protocol.x()
      }
      if (struct.definitionFileName != null) {
        protocol.w(11, 3) // 'STRING'
        protocol.J(struct.definitionFileName)
        protocol.x()
      }
      if (struct.compress != null) {
        protocol.w(2, 4) // 'BOOL'
        MenuItemToggler.writeBool(struct.compress, protocol)
      }
      if (struct.compat != null) {
        protocol.w(11, 5) // 'STRING'
        protocol.J(struct.compat)
        protocol.x()
      }
      if (struct.allowNonSequentialWrites != null) {
        protocol.w(2, 6) // 'BOOL'
        MenuItemToggler.writeBool(struct.allowNonSequentialWrites, protocol)
      }
      if (struct.parallelCountPerTransfer != null) {
        protocol.w(10, 7) // 'I64'
        MenuItemToggler.writeI64(struct.parallelCountPerTransfer, protocol)
      }
      protocol.y()
      protocol.L()
    }
  }

  companion object {
    @JvmField
    val ADAPTER: a_2<VirDomainExportTarget, Builder> = VirDomainExportTargetAdapter()
  }
}
