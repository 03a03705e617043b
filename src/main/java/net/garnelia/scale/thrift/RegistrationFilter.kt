/*
 * RegistrationFilter wraps a single optional search string as a Thrift struct, built on the same
 * pattern as Registration. Instances write through the shared ADAPTER, which emits search as field
 * 1 only when it is non-null. Reading fills a Builder until the stop marker arrives and then
 * builds the result.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

data class RegistrationFilter(
  @JvmField val search: String?
) : Struct {
  override fun write(protocol: Protocol) {
    ADAPTER.write(protocol, this)
  }

  class Builder() : StructBuilder<RegistrationFilter> {
    private var search: String? = null

    /**
     * Copies the single field, so the builder starts from the source's search value.
     */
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

  class RegistrationFilterAdapter : Adapter<RegistrationFilter,
      RegistrationFilter.Builder> {
    override fun read(protocol: Protocol): RegistrationFilter {
      // A fresh Builder means a missing search field reads back as null.
      return read(protocol,  Builder())
    }

    override fun write(protocol: Protocol, struct: RegistrationFilter) {
      protocol.writeStructBegin("RegistrationFilter")

      // A null search produces a struct holding only the stop marker, which reads back as a filter
      // with search null.
      if (struct.search != null) {
        protocol.writeFieldBegin("search", 1, TType.STRING)
        protocol.writeString(struct.search)
        protocol.writeFieldEnd()
      }

      protocol.writeFieldStop()
      protocol.writeStructEnd()
    }

    override fun read(protocol: Protocol, builder: RegistrationFilter.Builder):
        RegistrationFilter {
      protocol.readStructBegin()

      while (true) {
        val field = protocol.readFieldBegin()
        when (field.typeId) {
          // Type id 0 is the stop marker, and this break exits the enclosing while loop.
          0.toByte() -> break
        }
        // Fields with an unknown id or an unexpected type are skipped
        when (field.fieldId.toInt()) {
          1 -> when (field.typeId) {
            // Only type 11 (TType.STRING) is accepted for id 1. Any other type, and any other id,
            // is skipped, so an unexpected payload yields a filter with search null rather than an
            // error.
            11.toByte() -> builder.search(protocol.readString())
            else -> ProtocolUtil.skip(protocol, field.typeId)
          }
          else -> ProtocolUtil.skip(protocol, field.typeId)
        }

        protocol.readFieldEnd()
      }
      protocol.readStructEnd()
      return builder.build()
    }
  }

  companion object {
    @JvmField
    val ADAPTER: Adapter<RegistrationFilter, RegistrationFilter.Builder> =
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
   * With one field, the result is just the hash of search, or 0 when search is null.
   */
  override fun hashCode(): Int {
    var result = 0
    result = 31 * result + (this.search?.hashCode() ?: 0)
    return result
  }
}
