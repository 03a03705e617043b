package net.garnelia.scale.thrift

import serialization.Adapter2
import serialization.MessageBuilder
import serialization.Struct
import wire.Protocol

/**
 * Thrift struct with one optional string, search, at field id 1. Its wire form matches
 * ClusterRegistrationDataFilter, yet equals never treats the two types as equal.
 */
data class ConfigKeyFilter(
  @JvmField
  val search: String?
) : Struct {
  override fun toString(): String {
    return "ConfigKeyFilter(search=${search})"
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ConfigKeyFilter) return false
    if (search != other.search) return false
    return true
  }

  override fun hashCode(): Int {
    var result = search?.hashCode() ?: 0
    return result
  }

  fun write(protocol: Protocol) {
    ADAPTER.write(protocol, this)
  }

  class Builder() : MessageBuilder<ConfigKeyFilter> {
    private var search: String? = null

    constructor(source: ConfigKeyFilter) : this() {
      this.search = source.search
    }


    fun search(search: String?) = apply { this.search = search }

    override fun build(): ConfigKeyFilter = ConfigKeyFilter(
      search = search
    )

    override fun reset() {
      search = null
    }
  }

  companion object {
    @JvmField
    val ADAPTER: Adapter2<ConfigKeyFilter, Builder> = ConfigKeyFilterAdapter()
  }

  class ConfigKeyFilterAdapter() : Adapter2<ConfigKeyFilter, Builder> {
    override fun read(protocol: Protocol): ConfigKeyFilter = read(protocol, Builder())

    /**
     * Reading into a builder keeps its earlier search when the input has no field 1. A second
     * field 1 overrides the first.
     */
    override fun read(protocol: Protocol, builder: Builder): ConfigKeyFilter {
      protocol.readStructBegin()
      while (true) {
        val field = protocol.readFieldBegin()
        // field type 0 marks the end of the struct
        if (field.type == 0.toByte()) break
        when (field.id) {
          1.toShort() -> if (field.type == 11.toByte())
              builder.search(protocol.readString()) else androidx.constraintlayout.widget.i_2.x0(protocol, field.type)
          else -> androidx.constraintlayout.widget.i_2.x0(protocol, field.type)}
        protocol.readFieldEnd()
      }
      protocol.readStructEnd()
      return builder.build()
    }

    override fun write(protocol: Protocol, struct: ConfigKeyFilter) {
      protocol.writeStructBegin()
      // A null search is omitted and reads back as null. An empty string is written and reads back
      // as empty, so the two stay distinct.
      if (struct.search != null) {
        protocol.writeFieldBegin(11.toByte(), 1)
        protocol.writeString(struct.search)
        protocol.writeFieldEnd()
      }
      protocol.writeFieldStop()
      protocol.writeStructEnd()
    }
  }
}
