package net.garnelia.scale.thrift

import androidx.constraintlayout.widget.i_2
import l3.d_2
import u2.a_2
import u2.b_2
import u2.c
import v2.f_2

/**
 * Both fields are optional on the wire. A null field is left out on write, and protocol defaults
 * to ANY when none is given.
 */
data class ShareFilter(
  @JvmField val name: String?,
  @JvmField val protocol: net.garnelia.scale.thrift.ShareProtocol? = net.garnelia.scale.thrift.ShareProtocol.ANY
) : b_2 {
  public override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is net.garnelia.scale.thrift.ShareFilter) return false
    if (this.name != other.name) return false
    if (this.protocol != other.protocol) return false
    return true
  }

  public override fun hashCode(): Int {
    var result = 0
    result = 31 * result + (name?.hashCode() ?: 0)
    result = 31 * result + (protocol?.hashCode() ?: 0)
    return result
  }

  public override fun toString(): String =
      "ShareFilter(name=${name.toString()}, protocol=${protocol.toString()})"

  /**
   * Delegates to the shared ADAPTER, so this method and ShareFilterAdapter.write always produce
   * the same bytes.
   */
  public override fun write(protocol: f_2) {
    ADAPTER.write(protocol, this)
  }

  public class ShareFilterAdapter : a_2<net.garnelia.scale.thrift.ShareFilter,
      net.garnelia.scale.thrift.ShareFilter.Builder> {
    public override fun read(protocol: f_2): net.garnelia.scale.thrift.ShareFilter =
        read(protocol, net.garnelia.scale.thrift.ShareFilter.Builder())

    /**
     * Fields missing from the input keep what the passed builder already holds, so a fresh Builder
     * yields protocol ANY.
     */
    public override fun read(protocol: f_2, builder: net.garnelia.scale.thrift.ShareFilter.Builder):
        net.garnelia.scale.thrift.ShareFilter {protocol.s()
      // Field types: 0 = stop, 8 = i32, 11 = string
      while (true) {
        val header = protocol.d()
        // Type 0 ends the struct, whatever the field id.
        if (header.a.toInt() == 0) break

        when (header.b.toInt()) {
          1 -> if (header.a.toInt() == 11) {
            builder.name(protocol.r())
          } else {
            i_2.x0(protocol, header.a)
          }

          // An i32 outside 0..2, such as 3, aborts the whole read with d_2 instead of falling back
          // to ANY.
          2 -> if (header.a.toInt() == 8) {
            val value = protocol.g()
            builder.protocol(net.garnelia.scale.thrift.ShareProtocol.findByValue(value)
                ?: throw d_2("Unexpected value for enum type ShareProtocol: $value"))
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
        struct: net.garnelia.scale.thrift.ShareFilter): Unit {protocol.K()
      struct.name?.run {
        protocol.w(11, 1)
        protocol.J(this)
        protocol.x()
      }
      // A null protocol writes no field 2, so reading the bytes back gives ANY, not null.
      struct.protocol?.run {
        protocol.w(8, 2)
        protocol.z(this.value)
        protocol.x()
      }
      protocol.y()
      protocol.L()}
  }

  public class Builder : c<net.garnelia.scale.thrift.ShareFilter> {
    private var name: String? = null

    private var protocol: net.garnelia.scale.thrift.ShareProtocol? =
        net.garnelia.scale.thrift.ShareProtocol.ANY

    public constructor()

    public constructor(source: net.garnelia.scale.thrift.ShareFilter) : this() {
      this.name = source.name
      this.protocol = source.protocol
    }

    public fun name(name: String?): net.garnelia.scale.thrift.ShareFilter.Builder = apply {
      this.name = name
    }

    public fun protocol(protocol: net.garnelia.scale.thrift.ShareProtocol?): net.garnelia.scale.thrift.ShareFilter.Builder
        = apply {
      this.protocol = protocol
    }

    public override fun build(): net.garnelia.scale.thrift.ShareFilter =
        net.garnelia.scale.thrift.ShareFilter(name, protocol)

    /**
     * Restores ANY rather than null, matching the no-argument constructor.
     */
    public override fun reset() {
      this.name = null
      this.protocol = net.garnelia.scale.thrift.ShareProtocol.ANY
    }
  }

  public companion object {
    @JvmField
    public val ADAPTER: a_2<net.garnelia.scale.thrift.ShareFilter,
        net.garnelia.scale.thrift.ShareFilter.Builder> = net.garnelia.scale.thrift.ShareFilter.ShareFilterAdapter()
  }
}
