package net.garnelia.scale.thrift

import androidx.constraintlayout.widget.i_2
import u2.a_2
import u2.b_2
import u2.c
import v2.f_2

/**
 * Only field 1 is defined. A null search is not written, and input with no field 1 reads back with
 * search null.
 */
data class MonitoringConfigFilter(
  @JvmField val search: String?
) : b_2 {
  override fun write(protocol: f_2) = ADAPTER.write(protocol, this)

  companion object {
    @JvmField
    val ADAPTER: a_2<MonitoringConfigFilter, Builder> = MonitoringConfigFilterAdapter()
  }

  class MonitoringConfigFilterAdapter : a_2<MonitoringConfigFilter, Builder> {
    /**
     * The builder passed in is filled in place, so a value it already held survives when the input
     * lacks field 1.
     */
    override fun read(protocol: f_2, builder: Builder): MonitoringConfigFilter {
      protocol.s()
      while (true) {
        val field = protocol.d()
        // Type codes: 0 = stop, 11 = string
        if (field.a.toInt() == 0) { break }
        // A second field 1 overwrites the first. Any other id goes to i_2.x0.
        when (field.b.toInt()) {
          1 -> when (field.a.toInt()) {
            11 -> builder.search(protocol.r())
            else -> i_2.x0(protocol, field.a)
          }
          else -> i_2.x0(protocol, field.a)
        }
        protocol.e()
      }
      protocol.t()
      return builder.build()
    }

    override fun read(protocol: f_2) = read(protocol, Builder())

    override fun write(protocol: f_2, struct: MonitoringConfigFilter) {
      protocol.K()
      struct.search?.let {
        protocol.w(11, 1)
        protocol.J(it)
        protocol.x()
      }
      protocol.y()
      protocol.L()
    }
  }

  class Builder() : c<MonitoringConfigFilter> {
    private var search: String? = null

    constructor(source: MonitoringConfigFilter) : this() {
      this.search = source.search
    }

    fun search(search: String?) = apply { this.search = search }

    override fun build(): MonitoringConfigFilter {
      return MonitoringConfigFilter(
        search = this.search
      )
    }

    override fun reset() {
      this.search = null
    }
  }
}
