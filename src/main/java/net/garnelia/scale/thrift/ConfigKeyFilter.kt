/*
 * Wraps one optional search string for transport over a Thrift Protocol. write goes through the
 * companion ADAPTER, which emits field 1 only when search is non-null and then a stop marker. read
 * feeds a Builder until that marker and then builds, skipping any other field ids.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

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
    // A null search hashes to 0, consistent with equals treating two null searches as equal.
    var result = search?.hashCode() ?: 0
    return result
  }

  override fun write(protocol: Protocol) {
    ADAPTER.write(protocol, this)
  }

  class Builder() : StructBuilder<ConfigKeyFilter> {
    private var search: String? = null

    /**
     * Copies search from an existing instance so it can be changed before build().
     */
    constructor(source: ConfigKeyFilter) : this() {
      this.search = source.search
    }


    fun search(search: String?) = apply { this.search = search }

    override fun build(): ConfigKeyFilter = ConfigKeyFilter(
      search = search
    )

    /**
     * Sets search back to null, the same state as a fresh Builder().
     */
    override fun reset() {
      search = null
    }
  }

  companion object {
    @JvmField
    val ADAPTER: Adapter<ConfigKeyFilter, Builder> = ConfigKeyFilterAdapter()
  }

  class ConfigKeyFilterAdapter() : Adapter<ConfigKeyFilter, Builder> {
    override fun read(protocol: Protocol): ConfigKeyFilter = read(protocol, Builder())

    override fun read(protocol: Protocol, builder: Builder): ConfigKeyFilter {
      protocol.readStructBegin()
      while (true) {
        val field = protocol.readFieldBegin()
        // field type 0 marks the end of the struct
        if (field.typeId == 0.toByte()) break
        when (field.fieldId) {
          // search is read only when field 1 has the type that write uses, TType.STRING. Otherwise
          // the value is skipped, and the builder keeps its current search.
          1.toShort() -> if (field.typeId == 11.toByte())
              builder.search(protocol.readString()) else ProtocolUtil.skip(protocol, field.typeId)
          else -> ProtocolUtil.skip(protocol, field.typeId)}
        protocol.readFieldEnd()
      }
      protocol.readStructEnd()
      return builder.build()
    }

    override fun write(protocol: Protocol, struct: ConfigKeyFilter) {
      protocol.writeStructBegin("ConfigKeyFilter")
      if (struct.search != null) {
        protocol.writeFieldBegin("search", 1, TType.STRING)
        protocol.writeString(struct.search)
        protocol.writeFieldEnd()
      }
      // read stops at field type 0, so this marker is what ends its loop.
      protocol.writeFieldStop()
      protocol.writeStructEnd()
    }
  }
}
