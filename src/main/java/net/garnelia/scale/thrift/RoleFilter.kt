package net.garnelia.scale.thrift

import androidx.constraintlayout.widget.i_2
import u2.a_2
import u2.b_2
import u2.c
import v2.f_2

data class RoleFilter(
  @JvmField val uuid: String?,
  @JvmField val name: String?,
) : b_2 {
  /**
   * Keeps no state of its own, so one instance serves every read and write.
   */
  class RoleFilterAdapter : a_2<RoleFilter, Builder> {
    override fun read(protocol: f_2): RoleFilter {
      val builder = Builder()
      // With a fresh builder, every field missing from the input comes out null.
      return read(protocol, builder)
    }

    // Unknown fields and fields of an unexpected type are skipped.
    override fun read(protocol: f_2, builder: Builder): RoleFilter {
      protocol.s()
      while (true) {
        val field = protocol.d()
        // A zero type code marks the end of the struct and stops the loop.
        if (field.a == 0.toByte()) {
          break;
        }
        when (field.b.toInt()) {
          1 ->
            when (field.a) {
              11.toByte() -> builder.uuid(protocol.r())
              else -> i_2.x0(protocol, field.a)
            }
          2 ->
            when (field.a) {
              11.toByte() -> builder.name(protocol.r())
              else -> i_2.x0(protocol, field.a)
            }
          else -> i_2.x0(protocol, field.a)
        }
        protocol.e()
      }
      protocol.t()
      return builder.build()
    }

    override fun write(protocol: f_2, struct: RoleFilter) {
      protocol.K()
      // Null fields are skipped. The field numbers and type codes written here must match the
      // cases in read, or the value is dropped on the way back.
      if (struct.uuid != null) {
        protocol.w(11.toByte(), 1)
        protocol.J(struct.uuid)
        protocol.x()
      }
      if (struct.name != null) {
        protocol.w(11.toByte(), 2)
        protocol.J(struct.name)
        protocol.x()
      }
      protocol.y()
      protocol.L()
    }
  }

  companion object {
    @JvmField
    val ADAPTER: a_2<RoleFilter, Builder> = RoleFilterAdapter()
  }

  override fun write(protocol: f_2) {
    ADAPTER.write(protocol, this)
  }

  class Builder : c<RoleFilter> {
    private var uuid: String? = null
    private var name: String? = null

    constructor()

    constructor(source: RoleFilter) {
      this.uuid = source.uuid
      this.name = source.name
    }

    fun uuid(uuid: String?): Builder {
      this.uuid = uuid
      return this
    }

    fun name(name: String?): Builder {
      this.name = name
      return this
    }

    override fun build(): RoleFilter {
      return RoleFilter(
        uuid,
        name,
      )
    }

    override fun reset() {
      this.uuid = null
      this.name = null
    }
  }

  override fun toString(): String {
    // StringBuilder appends a null as the word null, e.g. RoleFilter(uuid=null, name=ops).
    val sb = StringBuilder("RoleFilter(")
    sb.append("uuid=")
    sb.append(uuid)
    sb.append(", ")
    sb.append("name=")
    sb.append(name)
    return sb.append(')').toString()
  }
}
