package net.garnelia.scale.thrift

import androidx.constraintlayout.widget.i_2
import u2.a_2
import u2.b_2
import u2.c
import v2.f_2

data class CheckedValueFilter(
  @JvmField val name: String?
) : b_2 {

  override fun write(protocol: f_2) {
    ADAPTER.write(protocol, this)
  }
  
  class CheckedValueFilterAdapter : a_2<CheckedValueFilter, CheckedValueFilter.Builder> {
    override fun read(protocol: f_2): CheckedValueFilter = read(protocol, Builder())
    
    @Suppress("NAME_SHADOWING")
    override fun read(protocol: f_2, builder: Builder): CheckedValueFilter {
      protocol.s()
      while (true) {
        val field = protocol.d()
        val type = field.a
        when {
          // Type 0 ends the field list. The loop exits before protocol.e(), so that call runs only
          // after a real field.
          type == 0.toByte() -> break
          (field.b == 1.toShort()) &&
              (type == 11.toByte()) -> builder.name(protocol.r())
          else -> i_2.x0(protocol, type)
        }
        protocol.e()
      }
      protocol.t()
      return builder.build()
    }
    
    override fun write(protocol: f_2, struct: CheckedValueFilter) {
      protocol.K()
      val name = struct.name
      if (name != null) {
        // Field id 1 with tag 11 is the pair the reader matches. A null name writes no field at
        // all, so it reads back as null.
        protocol.w(11, 1)
        protocol.J(name)
        protocol.x()
      }
      protocol.y()
      protocol.L()
    }
  }
  
  class Builder() : c<CheckedValueFilter> {
    private var name: String? = null
    /**
     * Constructs a new Builder with all the same values as [source].
     */
    constructor(source: CheckedValueFilter) : this() {
      this.name = source.name
    }
    /**
     * Sets the optional [name] property on the new [CheckedValueFilter] instance.
     */
    fun name(name: String?) = apply {
      this.name = name
    }
    
    /**
     * Sets all optional properties to null.
     */
    override fun reset() {
      name = null
    }
    
    /**
     * Returns a new [CheckedValueFilter] instance with the fields that were set on this [Builder].
     */
    override fun build(): CheckedValueFilter = CheckedValueFilter(
        name
    )
  }
  
  companion object {
    /**
     * This instance of CheckedValueFilterAdapter can be used to write CheckedValueFilter instances to a protocol or read a protocol into CheckedValueFilter instances.
     */
    @JvmField
    val ADAPTER: a_2<CheckedValueFilter, Builder> = CheckedValueFilterAdapter()
  }
}
