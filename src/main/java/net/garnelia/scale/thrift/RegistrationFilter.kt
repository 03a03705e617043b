package net.garnelia.scale.thrift

import androidx.constraintlayout.widget.i_2.x0
import u2.a_2
import u2.b_2
import u2.c
import v2.f_2

/**
 * Single optional field with id 1. A null search writes no fields, and reading that back gives
 * null again.
 */
data class RegistrationFilter(
  @JvmField val search: String?
) : b_2 {
  override fun write(protocol: f_2) {
    ADAPTER.write(protocol, this)
  }

  class Builder() : c<RegistrationFilter> {
    private var search: String? = null

    constructor(source: RegistrationFilter) : this() {
      this.search = source.search
    }

    fun search(search: String?): Builder {
      this.search = search
      return this
    }

    override fun build(): RegistrationFilter = RegistrationFilter(
      search
    )

    override fun reset() {
      search = null
    }
  }

  class RegistrationFilterAdapter : a_2<RegistrationFilter,
      RegistrationFilter.Builder> {
    override fun read(protocol: f_2): RegistrationFilter {
      return read(protocol,  Builder())
    }

    override fun write(protocol: f_2, struct: RegistrationFilter) {
      protocol.K()

      if (struct.search != null) {
        protocol.w(11, 1)
        protocol.J(struct.search)
        protocol.x()
      }

      protocol.y()
      protocol.L()
    }

    /**
     * A reused builder keeps an earlier search value when the input has no field 1, so reset it
     * before passing it in.
     */
    override fun read(protocol: f_2, builder: RegistrationFilter.Builder):
        RegistrationFilter {
      protocol.s()

      while (true) {
        val field = protocol.d()
        when (field.a) {
          0.toByte() -> break
        }
        // Fields with an unknown id or an unexpected type are skipped
        when (field.b) {
          1 -> when (field.a) {
            11.toByte() -> builder.search(protocol.r())
            else -> x0(protocol, field.a)
          }
          else -> x0(protocol, field.a)
        }

        protocol.e()
      }
      protocol.t()
      return builder.build()
    }
  }

  companion object {
    @JvmField
    val ADAPTER: a_2<RegistrationFilter, RegistrationFilter.Builder> =
        RegistrationFilterAdapter()
  }

  override fun toString(): String {
    val sb = StringBuilder("RegistrationFilter(search=").append(this.search).append(')')
    return sb.toString()
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) {
      return true
    } else if (other !is RegistrationFilter) {
      return false
    } else {
      val o = other as RegistrationFilter
      if (this.search != o.search) {
        return false
      }

      return true
    }
  }

  /**
   * With search = "a" the result is 31 * 0 + 97 = 97, and with search null it is 0.
   */
  override fun hashCode(): Int {
    var result = 0
    result = 31 * result + (this.search?.hashCode() ?: 0)
    return result
  }
}
