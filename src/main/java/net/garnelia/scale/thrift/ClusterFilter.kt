package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

data class ClusterFilter(
  @JvmField val search: String?
) : Struct {

  override fun write(protocol: Protocol) {
    ADAPTER.write(protocol, this)
  }
  
  class ClusterFilterAdapter : Adapter<ClusterFilter, ClusterFilter.Builder> {
    override fun read(protocol: Protocol): ClusterFilter = read(protocol, Builder())
    
    @Suppress("NAME_SHADOWING")
    override fun read(protocol: Protocol, builder: Builder): ClusterFilter {
      protocol.readStructBegin()
      while (true) {
        val field = protocol.readFieldBegin()
        val type = field.typeId
        when {
          // A zero type ends the loop, skipping protocol.readFieldEnd() for the terminator.
          type == 0.toByte() -> break
          (field.fieldId == 1.toShort()) &&
              (type == 11.toByte()) -> builder.search(protocol.readString())
          else -> ProtocolUtil.skip(protocol, type)
        }
        protocol.readFieldEnd()
      }
      protocol.readStructEnd()
      return builder.build()
    }
    
    override fun write(protocol: Protocol, struct: ClusterFilter) {
      protocol.writeStructBegin("ClusterFilter")
      val search = struct.search
      // A null search writes no field, so an empty filter produces only the calls around the
      // fields.
      if (search != null) {
        protocol.writeFieldBegin("search", 1, TType.STRING)
        protocol.writeString(search)
        protocol.writeFieldEnd()
      }
      protocol.writeFieldStop()
      protocol.writeStructEnd()
    }
  }
  
  class Builder() : StructBuilder<ClusterFilter> {
    private var search: String? = null
    /**
     * Constructs a new Builder with all the same values as [source].
     */
    constructor(source: ClusterFilter) : this() {
      this.search = source.search
    }
    /**
     * Sets the optional [search] property on the new [ClusterFilter] instance.
     */
    fun search(search: String?) = apply {
      this.search = search
    }
    
    /**
     * Sets all optional properties to null.
     */
    override fun reset() {
      search = null
    }
    
    /**
     * Returns a new [ClusterFilter] instance with the fields that were set on this [Builder].
     */
    override fun build(): ClusterFilter = ClusterFilter(
        search
    )
  }
  
  companion object {
    /**
     * This instance of ClusterFilterAdapter can be used to write ClusterFilter instances to a protocol or read a protocol into ClusterFilter instances.
     */
    @JvmField
    val ADAPTER: Adapter<ClusterFilter, Builder> = ClusterFilterAdapter()
  }
}
