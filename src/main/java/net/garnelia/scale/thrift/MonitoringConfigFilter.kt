/*
 * Wraps a single optional search string and moves it across a Thrift protocol through the
 * companion ADAPTER and a Builder. Writing emits field 1 only when search is non-null, then a stop
 * marker. Reading loops over fields until that marker, keeps a string found in field 1, skips
 * everything else, and then builds the result.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

/**
 * A null search writes no field at all, so reading that output back with a fresh Builder gives
 * null again.
 */
data class MonitoringConfigFilter(
  @JvmField val search: String?
) : Struct {
  override fun write(protocol: Protocol) = ADAPTER.write(protocol, this)

  companion object {
    @JvmField
    val ADAPTER: Adapter<MonitoringConfigFilter, Builder> = MonitoringConfigFilterAdapter()
  }

  class MonitoringConfigFilterAdapter : Adapter<MonitoringConfigFilter, Builder> {
    /**
     * If the passed builder already has search set, input with no field 1 keeps that value,
     * because nothing here resets the builder.
     */
    override fun read(protocol: Protocol, builder: Builder): MonitoringConfigFilter {
      protocol.readStructBegin()
      while (true) {
        val field = protocol.readFieldBegin()
        // Type codes: 0 = stop, 11 = string
        if (field.typeId.toInt() == 0) { break }
        // A second field 1 overwrites the first. Any other id goes to ProtocolUtil.skip.
        when (field.fieldId.toInt()) {
          1 -> when (field.typeId.toInt()) {
            11 -> builder.search(protocol.readString())
            else -> ProtocolUtil.skip(protocol, field.typeId)
          }
          else -> ProtocolUtil.skip(protocol, field.typeId)
        }
        protocol.readFieldEnd()
      }
      protocol.readStructEnd()
      return builder.build()
    }

    /**
     * Each call creates a new Builder, so results never carry values over from earlier reads.
     */
    override fun read(protocol: Protocol) = read(protocol, Builder())

    override fun write(protocol: Protocol, struct: MonitoringConfigFilter) {
      protocol.writeStructBegin("MonitoringConfigFilter")
      struct.search?.let {
        protocol.writeFieldBegin("search", 1, TType.STRING)
        protocol.writeString(it)
        protocol.writeFieldEnd()
      }
      protocol.writeFieldStop()
      protocol.writeStructEnd()
    }
  }

  class Builder() : StructBuilder<MonitoringConfigFilter> {
    private var search: String? = null

    /**
     * The copy lets the new builder change search freely, while source keeps its own val
     * unchanged.
     */
    constructor(source: MonitoringConfigFilter) : this() {
      this.search = source.search
    }

    fun search(search: String?) = apply { this.search = search }

    override fun build(): MonitoringConfigFilter {
      return MonitoringConfigFilter(
        search = this.search
      )
    }

    /**
     * This returns the builder to the same state as Builder().
     */
    override fun reset() {
      this.search = null
    }
  }
}
