package net.garnelia.scale.thrift

import u2.a_2
import u2.b_2
import u2.c
import v2.f_2
import androidx.constraintlayout.widget.i_2

/**
 * This struct has a single optional field. With name null it is written with no fields and reads
 * back as StateFilter(null).
 */
data class StateFilter(
  @JvmField val name: String?
) : b_2 {
  public override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is net.garnelia.scale.thrift.StateFilter) return false
    if (this.name != other.name) return false
    return true
  }

  /**
   * With name null the result is 0. Otherwise it equals name.hashCode(), since 31 * 0 adds
   * nothing.
   */
  public override fun hashCode(): Int {
    var result = 0
    result = 31 * result + (name?.hashCode() ?: 0)
    return result
  }

  public override fun toString(): String = "StateFilter(name=${name.toString()})"

  public override fun write(protocol: f_2) {
    ADAPTER.write(protocol, this)
  }

  public class StateFilterAdapter : a_2<net.garnelia.scale.thrift.StateFilter,
      net.garnelia.scale.thrift.StateFilter.Builder> {
    public override fun read(protocol: f_2): net.garnelia.scale.thrift.StateFilter =
        read(protocol, net.garnelia.scale.thrift.StateFilter.Builder())

    /**
     * Only field 1 with type 11 sets name. Any other id, or field 1 with another type, goes to
     * i_2.x0 and leaves the builder unchanged.
     */
    public override fun read(protocol: f_2, builder: net.garnelia.scale.thrift.StateFilter.Builder):
        net.garnelia.scale.thrift.StateFilter {protocol.s()
      // Field types: 0 = stop, 11 = string
      while (true) {
        val header = protocol.d()
        if (header.a.toInt() == 0) break

        when (header.b.toInt()) {
          1 -> if (header.a.toInt() == 11) {
            builder.name(protocol.r())
          } else {
            i_2.x0(protocol, header.a)
          }

          else -> i_2.x0(protocol, header.a)
        }
        protocol.e()
      }
      protocol.t()
      return builder.build()}

    public override fun write(protocol: f_2,
        struct: net.garnelia.scale.thrift.StateFilter): Unit {protocol.K()
      struct.name?.run {
        protocol.w(11, 1)
        protocol.J(this)
        protocol.x()
      }
      protocol.y()
      protocol.L()}
  }

  public class Builder : c<net.garnelia.scale.thrift.StateFilter> {
    private var name: String? = null

    public constructor()

    public constructor(source: net.garnelia.scale.thrift.StateFilter) : this() {
      this.name = source.name
    }

    public fun name(name: String?): net.garnelia.scale.thrift.StateFilter.Builder = apply {
      this.name = name
    }

    public override fun build(): net.garnelia.scale.thrift.StateFilter =
        net.garnelia.scale.thrift.StateFilter(name)

    public override fun reset() {
      this.name = null
    }
  }

  public companion object {
    @JvmField
    public val ADAPTER: a_2<net.garnelia.scale.thrift.StateFilter,
        net.garnelia.scale.thrift.StateFilter.Builder> = net.garnelia.scale.thrift.StateFilter.StateFilterAdapter()
  }
}
