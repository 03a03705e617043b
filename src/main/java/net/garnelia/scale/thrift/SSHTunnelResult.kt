/*
 * Reports a tunnel as a source address and port paired with a target address and port, and
 * converts that record to and from a Thrift stream. Calling write passes the struct to the shared
 * ADAPTER, which emits each non-null field under ids 1 to 4. The adapter's read fills a Builder
 * from incoming fields and builds once the stop marker arrives. No field has a default, so
 * anything missing from the input comes back null.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

data class SSHTunnelResult (
  @JvmField val `sourceIP`: String?,
  @JvmField val `sourcePort`: Int?,
  @JvmField val `targetIP`: String?,
  @JvmField val `targetPort`: Int?
) : Struct {

  override fun write(protocol: Protocol) {
    ADAPTER.write(protocol, this)
  }

  /**
   * Each field is appended as name=value in declaration order, with null printed as the text null,
   * e.g. SSHTunnelResult(sourceIP=null, sourcePort=5000, targetIP=null, targetPort=80).
   */
  override fun toString(): String {
    val sb = StringBuilder()
    sb.append("SSHTunnelResult(")
    sb.append("sourceIP=")
    sb.append(`sourceIP`)
    sb.append(", ").append("sourcePort=")
    sb.append(`sourcePort`)
    sb.append(", ").append("targetIP=")
    sb.append(`targetIP`)
    sb.append(", ").append("targetPort=")
    sb.append(`targetPort`)
    sb.append(')')
    return sb.toString()
  }

  // Thrift type codes: 0 stop, 8 i32, 11 string
  class SSHTunnelResultAdapter : Adapter<SSHTunnelResult, Builder> {

    /**
     * Ids 1 and 3 are strings and ids 2 and 4 are i32, written in that fixed order. A null field
     * is omitted, so a null field and a missing field read back the same.
     */
    override fun write(protocol: Protocol, struct: SSHTunnelResult) {
      protocol.writeStructBegin("SSHTunnelResult")
      struct.`sourceIP`?.let {
        protocol.writeFieldBegin("sourceIP", 1, TType.STRING)
        protocol.writeString(it)
        protocol.writeFieldEnd()
      }
      struct.`sourcePort`?.let {
        protocol.writeFieldBegin("sourcePort", 2, TType.I32)
        protocol.writeI32(it)
        protocol.writeFieldEnd()
      }
      struct.`targetIP`?.let {
        protocol.writeFieldBegin("targetIP", 3, TType.STRING)
        protocol.writeString(it)
        protocol.writeFieldEnd()
      }
      struct.`targetPort`?.let {
        protocol.writeFieldBegin("targetPort", 4, TType.I32)
        protocol.writeI32(it)
        protocol.writeFieldEnd()
      }
      protocol.writeFieldStop()
      protocol.writeStructEnd()
    }

    override fun read(protocol: Protocol): SSHTunnelResult {
      return read(protocol, Builder())
    }

    /**
     * Fields may come in any order, and a later field with the same id replaces the earlier value.
     * An absent field leaves the builder's current value, which is null for the fresh Builder that
     * the one-argument read passes in.
     */
    override fun read(protocol: Protocol, builder: Builder): SSHTunnelResult {
      protocol.readStructBegin()
      while (true) {
        val field = protocol.readFieldBegin()
        if (field.typeId == 0.toByte()) {
          break
        }
        // Fields with an unknown id or an unexpected type are skipped
        when (field.fieldId.toInt()) {
          1 -> when (field.typeId) {
            11.toByte() -> builder.`sourceIP`(protocol.readString())
            else -> ProtocolUtil.skip(protocol, field.typeId)
          }
          2 -> when (field.typeId) {
            8.toByte() -> builder.`sourcePort`(protocol.readI32())
            else -> ProtocolUtil.skip(protocol, field.typeId)
          }
          3 -> when (field.typeId) {
            11.toByte() -> builder.`targetIP`(protocol.readString())
            else -> ProtocolUtil.skip(protocol, field.typeId)
          }
          4 -> when (field.typeId) {
            8.toByte() -> builder.`targetPort`(protocol.readI32())
            else -> ProtocolUtil.skip(protocol, field.typeId)
          }
          else -> ProtocolUtil.skip(protocol, field.typeId)
        }
        // Closes each field, including skipped ones, before the next readFieldBegin, which keeps
        // reads in step with the protocol's field framing.
        protocol.readFieldEnd()
      }
      protocol.readStructEnd()
      return builder.build()
    }
  }

  /**
   * Mutable staging area for a result. Setters return the builder for chaining, and the copy
   * constructor lets a caller start from an existing result and change only some fields.
   */
  class Builder() : StructBuilder<SSHTunnelResult> {
    private var `sourceIP`: String? = null
    private var `sourcePort`: Int? = null
    private var `targetIP`: String? = null
    private var `targetPort`: Int? = null

    constructor(source: SSHTunnelResult) : this() {
      this.`sourceIP` = source.`sourceIP`
      this.`sourcePort` = source.`sourcePort`
      this.`targetIP` = source.`targetIP`
      this.`targetPort` = source.`targetPort`
    }

    fun `sourceIP`(`sourceIP`: String?): Builder = apply {
      this.`sourceIP` = `sourceIP`
    }

    fun `sourcePort`(`sourcePort`: Int?): Builder = apply {
      this.`sourcePort` = `sourcePort`
    }

    fun `targetIP`(`targetIP`: String?): Builder = apply {
      this.`targetIP` = `targetIP`
    }

    fun `targetPort`(`targetPort`: Int?): Builder = apply {
      this.`targetPort` = `targetPort`
    }

    override fun build(): SSHTunnelResult = SSHTunnelResult(
      `sourceIP` = `sourceIP`,
      `sourcePort` = `sourcePort`,
      `targetIP` = `targetIP`,
      `targetPort` = `targetPort`
    )

    /**
     * Returns all four fields to null, matching a new Builder.
     */
    override fun reset() {
      `sourceIP` = null
      `sourcePort` = null
      `targetIP` = null
      `targetPort` = null
    }
  }

  companion object {
    @JvmField
    val ADAPTER: Adapter<SSHTunnelResult, Builder> = SSHTunnelResultAdapter()
  }
}
