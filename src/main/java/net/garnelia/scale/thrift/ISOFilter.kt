package net.garnelia.scale.thrift

import a0.e_2
import androidx.constraintlayout.widget.i_2
import u2.a_2
import u2.b_2
import u2.c
import v2.f_2

/**
 * readyForInsert defaults to false, not null, in the constructor, the builder and reset. A filter
 * that never sets it still writes field 3 as false, and only an explicit null leaves it out.
 */
@Suppress("DEPRECATION")
data class ISOFilter(
  @JvmField val uuid: String?,
  @JvmField val name: String?,
  @JvmField val readyForInsert: Boolean? = false,
) : b_2 {

  override fun write(protocol: f_2) = ADAPTER.write(protocol, this)

  class Builder() : c<ISOFilter> {
    constructor(source: ISOFilter) : this() {
      uuid = source.uuid
      name = source.name
      readyForInsert = source.readyForInsert
    }
  
    private var uuid: String? = null
    private var name: String? = null
    private var readyForInsert: Boolean? = false
  
    fun uuid(uuid: String?): Builder {
      this.uuid = uuid
      return this
    }
  
    fun name(name: String?): Builder {
      this.name = name
      return this
    }
  
    fun readyForInsert(readyForInsert: Boolean?): Builder {
      this.readyForInsert = readyForInsert
      return this
    }
  
    override fun reset() {
      this.uuid = null
      this.name = null
      this.readyForInsert = false
    }

    override fun build(): ISOFilter =
      ISOFilter(
        uuid,
        name,
        readyForInsert
      )
  }

  class ISOFilterAdapter : a_2<ISOFilter, Builder> {

    override fun read(protocol: f_2): ISOFilter = read(protocol, Builder())

    /**
     * Input without field 3 builds readyForInsert = false rather than null, unlike uuid and name.
     * The passed builder is not reset first, so values it already holds survive.
     */
    override fun read(protocol: f_2, builder: Builder): ISOFilter {
      protocol.s()
      while (true) {
        val fieldHandle = protocol.d()
        if (fieldHandle.a == 0.toByte()) {
          protocol.t()
          break
        }

        when (fieldHandle.b.toInt()) {
          1 -> if (fieldHandle.a == 11.toByte()) {
            builder.uuid(protocol.r())
          } else {
            i_2.x0(protocol, fieldHandle.a)
          }

          2 -> if (fieldHandle.a == 11.toByte()) {
            builder.name(protocol.r())
          } else {
            i_2.x0(protocol, fieldHandle.a)
          }

          // A field 3 with any other type byte leaves the builder's current value in place, false
          // by default.
          3 -> if (fieldHandle.a == 2.toByte()) {
            builder.readyForInsert(protocol.a())
          } else {
            i_2.x0(protocol, fieldHandle.a)
          }

          else -> i_2.x0(protocol, fieldHandle.a)
        }
        protocol.e()
      }
      return builder.build()
    }

    override fun write(protocol: f_2, struct: ISOFilter) {
      protocol.K()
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
      if (struct.readyForInsert != null) {
        protocol.w(2.toByte(), 3)
        e_2.v(struct.readyForInsert, protocol)
      }
      protocol.y()
      protocol.L()
    }
  }

  companion object {
    @JvmField
    val ADAPTER: a_2<ISOFilter, Builder> = ISOFilterAdapter()
  }
}
