/*
 * Holds a Thrift filter made of an event count, a minimum and two lists of event names, and
 * converts it to and from a Thrift Protocol. Decoding goes through the shared ADAPTER. It reads
 * field headers in a loop, feeds each recognised value into a Builder, and build() yields the
 * immutable data class. Encoding goes through ADAPTER.write, which emits only the non-null fields.
 * The constructor and the Builder share the defaults count 1000 and min 0, so a count or min
 * missing from the input decodes to those values.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

/**
 * count and min have defaults but the two lists do not, so a caller building one directly must
 * pass includeEvent and excludeEvent, even if only as null.
 */
data class EventFilter(
  @JvmField
  val count: Int? = 1000,
  @JvmField
  val min: Long? = 0,
  @JvmField
  val includeEvent: List<String>?,
  @JvmField
  val excludeEvent: List<String>?,
) : Struct {
  override fun write(protocol: Protocol): Unit = ADAPTER.write(protocol, this)

  class Builder() : StructBuilder<EventFilter> {
    // Builder fields start at the same defaults as the constructor, so a Builder that never
    // receives field 1 or 2 builds count 1000 and min 0.
    private var count: Int? = 1000

    private var min: Long? = 0

    private var includeEvent: List<String>? = null

    private var excludeEvent: List<String>? = null

    // The copy takes references to the source's lists, so the Builder and the source hold the same
    // List objects.
    constructor(source: EventFilter) : this() {
      this.count = 1000
      this.count = source.count
      this.min = source.min
      this.includeEvent = source.includeEvent
      this.excludeEvent = source.excludeEvent
    }

    fun count(count: Int?): Builder = apply {
      this.count = count
    }

    fun min(min: Long?): Builder = apply {
      this.min = min
    }

    fun includeEvent(includeEvent: List<String>?): Builder = apply {
      this.includeEvent = includeEvent
    }

    fun excludeEvent(excludeEvent: List<String>?): Builder = apply {
      this.excludeEvent = excludeEvent
    }

    // reset goes back to the defaults, not to null: after reset, count is 1000 and min is 0.
    override fun reset() {
      this.count = 1000
      this.min = 0
      this.includeEvent = null
      this.excludeEvent = null
    }

    override fun build(): EventFilter = EventFilter(
      count,
      min,
      includeEvent,
      excludeEvent,
    )
  }

  // Field type ids: 0 stop, 8 i32, 10 i64, 11 string, 15 list.
  class EventFilterAdapter : Adapter<EventFilter, Builder> {
    override fun read(protocol: Protocol): EventFilter = read(protocol, Builder())

    /**
     * Values already on the given builder stay unless the stream carries the matching field. A
     * field repeated in the stream overwrites the earlier value, so the last one wins.
     */
    override fun read(protocol: Protocol, builder: Builder): EventFilter {
      protocol.readStructBegin()
      while (true) {
        val fieldHeader = protocol.readFieldBegin()
        if (fieldHeader.typeId == 0.toByte()) break
        when (fieldHeader.fieldId.toInt()) {
          // A field whose id matches but whose type does not is skipped and the builder keeps its
          // value. For example, count sent as an i64 still decodes as 1000 on a fresh Builder.
          1 -> if (fieldHeader.typeId == 8.toByte()) {
            builder.count(protocol.readI32())
          } else {
            ProtocolUtil.skip(protocol, fieldHeader.typeId)
          }

          2 -> if (fieldHeader.typeId == 10.toByte()) {
            builder.min(protocol.readI64())
          } else {
            ProtocolUtil.skip(protocol, fieldHeader.typeId)
          }

          3 -> if (fieldHeader.typeId == 15.toByte()) {
            // The element type in the list header is not checked, and each of the size elements is
            // read as a string.
            val listHeader1 = protocol.readListBegin()
            val items1 = ArrayList<String>(listHeader1.size)
            repeat(listHeader1.size) {
              items1.add(protocol.readString())
            }
            protocol.readListEnd()
            builder.includeEvent(items1)
          } else {
            ProtocolUtil.skip(protocol, fieldHeader.typeId)
          }

          4 -> if (fieldHeader.typeId == 15.toByte()) {
            val listHeader2 = protocol.readListBegin()
            val items2 = ArrayList<String>(listHeader2.size)
            repeat(listHeader2.size) {
              items2.add(protocol.readString())
            }
            protocol.readListEnd()
            builder.excludeEvent(items2)
          } else {
            ProtocolUtil.skip(protocol, fieldHeader.typeId)
          }

          else -> ProtocolUtil.skip(protocol, fieldHeader.typeId)
        }
        protocol.readFieldEnd()
      }
      protocol.readStructEnd()
      return builder.build()
    }

    override fun write(protocol: Protocol, struct: EventFilter) {
      protocol.writeStructBegin("EventFilter")
      // A null field is left out entirely. Writing count null and reading it back gives count
      // 1000, because the reader falls back to the Builder default.
      if (struct.count != null) {
        protocol.writeFieldBegin("count", 1, TType.I32)
        protocol.writeI32(struct.count)
        protocol.writeFieldEnd()
      }
      if (struct.min != null) {
        protocol.writeFieldBegin("min", 2, TType.I64)
        protocol.writeI64(struct.min)
        protocol.writeFieldEnd()
      }
      if (struct.includeEvent != null) {
        protocol.writeFieldBegin("includeEvent", 3, TType.LIST)
        protocol.writeListBegin(11, struct.includeEvent.size)
        for (item in struct.includeEvent) {
          protocol.writeString(item)
        }
        protocol.writeListEnd()
        protocol.writeFieldEnd()
      }
      if (struct.excludeEvent != null) {
        protocol.writeFieldBegin("excludeEvent", 4, TType.LIST)
        protocol.writeListBegin(11, struct.excludeEvent.size)
        for (item in struct.excludeEvent) {
          protocol.writeString(item)
        }
        protocol.writeListEnd()
        protocol.writeFieldEnd()
      }
      // The read loop ends only on a header with type id 0, so this stop field must follow the
      // last field.
      protocol.writeFieldStop()
      protocol.writeStructEnd()
    }
  }

  companion object {
    @JvmField
    val ADAPTER: Adapter<EventFilter, Builder> = EventFilterAdapter()
  }
}
