/*
 * Holds one optional name and converts it to and from a Thrift protocol stream through the
 * companion ADAPTER, with a Builder collecting values during reads. The writer puts name under id
 * 1 when it is non-null and closes with a stop marker. The reader reads fields until that marker
 * and turns the builder's state into the result with build(). MonitoringConfig reads and writes
 * its publishers list element by element through this ADAPTER.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

data class MonitoringPublisher(
  @JvmField val name: String?
) : Struct {
  /**
   * This produces the same bytes as calling ADAPTER.write directly with this instance.
   */
  override fun write(protocol: Protocol) = ADAPTER.write(protocol, this)

  companion object {
    @JvmField
    val ADAPTER: Adapter<MonitoringPublisher, Builder> = MonitoringPublisherAdapter()
  }

  class MonitoringPublisherAdapter : Adapter<MonitoringPublisher, Builder> {
    override fun read(protocol: Protocol, builder: Builder): MonitoringPublisher {
      protocol.readStructBegin()
      while (true) {
        val field = protocol.readFieldBegin()
        // Type codes: 0 = stop, 11 = string
        if (field.typeId.toInt() == 0) { break }
        // Field 1 with a type other than 11, or any other id, goes to ProtocolUtil.skip and leaves name
        // unchanged.
        when (field.fieldId.toInt()) {
          1 -> when (field.typeId.toInt()) {
            11 -> builder.name(protocol.readString())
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
     * MonitoringConfig calls this once per list element, so each publisher is decoded with its own
     * fresh Builder and a missing name gives null.
     */
    override fun read(protocol: Protocol) = read(protocol, Builder())

    override fun write(protocol: Protocol, struct: MonitoringPublisher) {
      protocol.writeStructBegin("MonitoringPublisher")
      struct.name?.let {
        protocol.writeFieldBegin("name", 1, TType.STRING)
        protocol.writeString(it)
        protocol.writeFieldEnd()
      }
      // The stop marker is written even when name is null, so an empty publisher is still a
      // well-formed struct holding only that marker.
      protocol.writeFieldStop()
      protocol.writeStructEnd()
    }
  }

  class Builder() : StructBuilder<MonitoringPublisher> {
    private var name: String? = null

    constructor(source: MonitoringPublisher) : this() {
      this.name = source.name
    }

    fun name(name: String?) = apply { this.name = name }

    override fun build(): MonitoringPublisher {
      return MonitoringPublisher(
        name = this.name
      )
    }

    /**
     * This clears name back to null, the value a fresh Builder starts with.
     */
    override fun reset() {
      this.name = null
    }
  }
}
