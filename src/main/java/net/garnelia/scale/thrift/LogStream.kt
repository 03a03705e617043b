/*
 * Serializes a record of an output path, a mask string and a list of LogFilter values to and from
 * a Thrift protocol stream, using the Thrifty Adapter, Struct and StructBuilder interfaces.
 * Writing goes through the shared ADAPTER, which emits each non-null field under its id and ends
 * with a stop marker. Reading loops over fields until that marker, feeds each value into a
 * Builder, and calls build() to produce an immutable LogStream. Field ids 1, 2 and 4 tie write and
 * read together, and LogFilter.ADAPTER handles the nested filters in both directions.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

/**
 * Every field is nullable. A null field is left out when written, so it comes back as null when
 * read with a fresh Builder.
 */
data class LogStream(
  @JvmField val outputPath: String?,
  @JvmField val maskStr: String?,
  @JvmField val filters: List<LogFilter>?
) : Struct {
  override fun write(protocol: Protocol) = ADAPTER.write(protocol, this)

  companion object {
    // A single adapter instance is shared by all callers. LogStreamAdapter has no fields, so all
    // read state lives in the Builder and the protocol.
    @JvmField
    val ADAPTER: Adapter<LogStream, Builder> = LogStreamAdapter()
  }

  class LogStreamAdapter : Adapter<LogStream, Builder> {
    /**
     * This method does not reset the passed builder. Any field absent from the input keeps the
     * value the builder already held, so reusing a builder without reset() can carry values over
     * from an earlier read.
     */
    override fun read(protocol: Protocol, builder: Builder): LogStream {
      protocol.readStructBegin()
      while (true) {
        val field = protocol.readFieldBegin()
        // Type codes: 0 = stop, 11 = string, 15 = list
        if (field.typeId.toInt() == 0) { break }
        // A repeated field id replaces the earlier value. Any id without a case, including 3, goes
        // to ProtocolUtil.skip.
        when (field.fieldId.toInt()) {
          1 -> when (field.typeId.toInt()) {
            11 -> builder.outputPath(protocol.readString())
            else -> ProtocolUtil.skip(protocol, field.typeId)
          }
          2 -> when (field.typeId.toInt()) {
            11 -> builder.maskStr(protocol.readString())
            else -> ProtocolUtil.skip(protocol, field.typeId)
          }
          4 -> when (field.typeId.toInt()) {
            15 -> {
              val listMeta = protocol.readListBegin()
              // listMeta.size both sizes the list and bounds the loop. A negative count makes the
              // ArrayList constructor throw.
              val list = ArrayList<LogFilter>(listMeta.size)
              for (i in 0 until listMeta.size) {
                list.add(LogFilter.ADAPTER.read(protocol))
              }
              protocol.readListEnd()
              builder.filters(list)
            }
            else -> ProtocolUtil.skip(protocol, field.typeId)
          }
          else -> ProtocolUtil.skip(protocol, field.typeId)
        }
        // This runs once per field, whether the field was read or skipped, so each readFieldBegin
        // has a matching end call.
        protocol.readFieldEnd()
      }
      protocol.readStructEnd()
      return builder.build()
    }

    /**
     * This overload starts from an empty Builder, so every field missing from the input ends up
     * null.
     */
    override fun read(protocol: Protocol) = read(protocol, Builder())

    override fun write(protocol: Protocol, struct: LogStream) {
      protocol.writeStructBegin("LogStream")
      // Null fields are omitted entirely rather than written as empty values.
      struct.outputPath?.let {
        protocol.writeFieldBegin("outputPath", 1, TType.STRING)
        protocol.writeString(it)
        protocol.writeFieldEnd()
      }
      struct.maskStr?.let {
        protocol.writeFieldBegin("maskStr", 2, TType.STRING)
        protocol.writeString(it)
        protocol.writeFieldEnd()
      }
      struct.filters?.let {
        protocol.writeFieldBegin("filters", 4, TType.LIST)
        // Element type 12 is the Thrift struct code. The size written here is what a reader gets
        // back as listMeta.size.
        protocol.writeListBegin(12, it.size)
        for (filter in it) {
          LogFilter.ADAPTER.write(protocol, filter)
        }
        protocol.writeListEnd()
        protocol.writeFieldEnd()
      }
      // The stop marker is what ends the reader's field loop. Without it, a reader would keep
      // parsing the bytes that follow as fields.
      protocol.writeFieldStop()
      protocol.writeStructEnd()
    }
  }

  class Builder() : StructBuilder<LogStream> {
    private var outputPath: String? = null
    private var maskStr: String? = null
    private var filters: List<LogFilter>? = null

    /**
     * This copies references only, so the new builder and source share the same filters list
     * object.
     */
    constructor(source: LogStream) : this() {
      this.outputPath = source.outputPath
      this.maskStr = source.maskStr
      this.filters = source.filters
    }

    fun outputPath(outputPath: String?) = apply { this.outputPath = outputPath }

    fun maskStr(maskStr: String?) = apply { this.maskStr = maskStr }

    fun filters(filters: List<LogFilter>?) = apply { this.filters = filters }

    override fun build(): LogStream {
      return LogStream(
        this.outputPath,
        this.maskStr,
        this.filters
      )
    }

    /**
     * This restores the same all-null state that a fresh Builder() has.
     */
    override fun reset() {
      this.outputPath = null
      this.maskStr = null
      this.filters = null
    }
  }
}
