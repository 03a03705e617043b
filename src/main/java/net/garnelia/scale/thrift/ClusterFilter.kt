package net.garnelia.scale.thrift

import androidx.constraintlayout.widget.i_2
import u2.a_2
import u2.b_2
import u2.c
import v2.f_2

data class ClusterFilter(
  @JvmField val search: String?
) : b_2 {

  override fun write(protocol: f_2) {
    ADAPTER.write(protocol, this)
  }
  
  class ClusterFilterAdapter : a_2<ClusterFilter, ClusterFilter.Builder> {
    override fun read(protocol: f_2): ClusterFilter = read(protocol, Builder())
    
    @Suppress("NAME_SHADOWING")
    override fun read(protocol: f_2, builder: Builder): ClusterFilter {
      protocol.s()
      while (true) {
        val field = protocol.d()
        val type = field.a
        when {
          // A zero type ends the loop, skipping protocol.e() for the terminator.
          type == 0.toByte() -> break
          (field.b == 1.toShort()) &&
              (type == 11.toByte()) -> builder.search(protocol.r())
          else -> i_2.x0(protocol, type)
        }
        protocol.e()
      }
      protocol.t()
      return builder.build()
    }
    
    override fun write(protocol: f_2, struct: ClusterFilter) {
      protocol.K()
      val search = struct.search
      // A null search writes no field, so an empty filter produces only the calls around the
      // fields.
      if (search != null) {
        protocol.w(11, 1)
        protocol.J(search)
        protocol.x()
      }
      protocol.y()
      protocol.L()
    }
  }
  
  class Builder() : c<ClusterFilter> {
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
    val ADAPTER: a_2<ClusterFilter, Builder> = ClusterFilterAdapter()
  }
}
