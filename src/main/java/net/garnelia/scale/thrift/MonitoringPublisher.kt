package net.garnelia.scale.thrift

import androidx.constraintlayout.widget.i_2
import u2.a_2
import u2.b_2
import u2.c
import v2.f_2

/**
 * name is field 1, a string. Write leaves it out when null, and reading input without it gives
 * name null.
 */
data class MonitoringPublisher(
  @JvmField val name: String?
) : b_2 {
  override fun write(protocol: f_2) = ADAPTER.write(protocol, this)

  companion object {
    @JvmField
    val ADAPTER: a_2<MonitoringPublisher, Builder> = MonitoringPublisherAdapter()
  }

  class MonitoringPublisherAdapter : a_2<MonitoringPublisher, Builder> {
    override fun read(protocol: f_2, builder: Builder): MonitoringPublisher {
      protocol.s()
      while (true) {
        val field = protocol.d()
        // Type codes: 0 = stop, 11 = string
        if (field.a.toInt() == 0) { break }
        // Field 1 with a type other than 11, or any other id, goes to i_2.x0 and leaves name
        // unchanged.
        when (field.b.toInt()) {
          1 -> when (field.a.toInt()) {
            11 -> builder.name(protocol.r())
            else -> i_2.x0(protocol, field.a)
          }
          else -> i_2.x0(protocol, field.a)
        }
        protocol.e()
      }
      protocol.t()
      return builder.build()
    }

    /**
     * Each plain read starts from a new Builder, so no value carries over between reads.
     */
    override fun read(protocol: f_2) = read(protocol, Builder())

    override fun write(protocol: f_2, struct: MonitoringPublisher) {
      protocol.K()
      struct.name?.let {
        protocol.w(11, 1)
        protocol.J(it)
        protocol.x()
      }
      protocol.y()
      protocol.L()
    }
  }

  class Builder() : c<MonitoringPublisher> {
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

    override fun reset() {
      this.name = null
    }
  }
}
