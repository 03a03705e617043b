/*
 * Carries one optional search string and moves it to and from a Thrift Protocol. Instances come
 * from the constructor or from Builder, and both write paths go through the single ADAPTER in the
 * companion object. On write, ADAPTER emits field 1 only when search is non-null. On read, it
 * fills a Builder field by field and builds once it reaches the stop marker, skipping any field it
 * does not recognise.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

data class ClusterRegistrationDataFilter(
  @JvmField
  val search: String?
) : Struct {
  override fun toString(): String {
    return "ClusterRegistrationDataFilter(search=${search})"
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ClusterRegistrationDataFilter) return false
    if (search != other.search) return false
    return true
  }

  override fun hashCode(): Int {
    // When search is null the hash is 0, so any two instances with null search hash alike, as
    // equals requires.
    var result = search?.hashCode() ?: 0
    return result
  }

  override fun write(protocol: Protocol) {
    ADAPTER.write(protocol, this)
  }

  class Builder() : StructBuilder<ClusterRegistrationDataFilter> {
    private var search: String? = null

    /**
     * Seeds the builder from an existing instance, so a caller can change the search value and
     * build a modified copy.
     */
    constructor(source: ClusterRegistrationDataFilter) : this() {
      this.search = source.search
    }


    fun search(search: String?) = apply { this.search = search }

    override fun build(): ClusterRegistrationDataFilter = ClusterRegistrationDataFilter(
      search = search
    )

    /**
     * Returns the builder to the same state as a fresh Builder(), so one builder can be reused for
     * another read.
     */
    override fun reset() {
      search = null
    }
  }

  companion object {
    @JvmField
    val ADAPTER: Adapter<ClusterRegistrationDataFilter, Builder> =
        ClusterRegistrationDataFilterAdapter()
  }

  class ClusterRegistrationDataFilterAdapter() : Adapter<ClusterRegistrationDataFilter, Builder> {
    override fun read(protocol: Protocol): ClusterRegistrationDataFilter = read(protocol, Builder())

    override fun read(protocol: Protocol, builder: Builder): ClusterRegistrationDataFilter {
      protocol.readStructBegin()
      while (true) {
        val field = protocol.readFieldBegin()
        // field type 0 marks the end of the struct
        if (field.typeId == 0.toByte()) break
        when (field.fieldId) {
          // The field must have id 1 and the type that write uses for search, which is
          // TType.STRING. Anything else is skipped, and search keeps whatever the builder already
          // held, which is null for a fresh builder.
          1.toShort() -> if (field.typeId == 11.toByte())
              builder.search(protocol.readString()) else ProtocolUtil.skip(protocol, field.typeId)
          else -> ProtocolUtil.skip(protocol, field.typeId)}
        protocol.readFieldEnd()
      }
      protocol.readStructEnd()
      return builder.build()
    }

    override fun write(protocol: Protocol, struct: ClusterRegistrationDataFilter) {
      protocol.writeStructBegin("ClusterRegistrationDataFilter")
      if (struct.search != null) {
        protocol.writeFieldBegin("search", 1, TType.STRING)
        protocol.writeString(struct.search)
        protocol.writeFieldEnd()
      }
      protocol.writeFieldStop()
      protocol.writeStructEnd()
    }
  }
}
