package net.garnelia.scale.thrift

import a0.e_2
import androidx.constraintlayout.widget.i_2
import u2.a_2
import u2.b_2
import u2.c
import v2.f_2

/**
 * Every field is nullable. write omits null fields, and read leaves a field null when its id never
 * appears, so an absent field and a null one round-trip the same.
 */
@Suppress("DEPRECATION")
data class ISO(
  @JvmField val uuid: String?,
  @JvmField val name: String?,
  @JvmField val size: Long?,
  @JvmField val mounts: List<ISOMount>?,
  @JvmField val readyForInsert: Boolean?,
  @JvmField val path: String?,
) : b_2 {

  override fun write(protocol: f_2) = ADAPTER.write(protocol, this)

  class Builder() : c<ISO> {
    // Copies references only: the new builder shares the mounts list of source instead of
    // duplicating it.
    constructor(source: ISO) : this() {
      uuid = source.uuid
      name = source.name
      size = source.size
      mounts = source.mounts
      readyForInsert = source.readyForInsert
      path = source.path
    }
  
    private var uuid: String? = null
    private var name: String? = null
    private var size: Long? = null
    private var mounts: List<ISOMount>? = null
    private var readyForInsert: Boolean? = null
    private var path: String? = null
  
    fun uuid(uuid: String?): Builder {
      this.uuid = uuid
      return this
    }
  
    fun name(name: String?): Builder {
      this.name = name
      return this
    }
  
    fun size(size: Long?): Builder {
      this.size = size
      return this
    }
  
    fun mounts(mounts: List<ISOMount>?): Builder {
      this.mounts = mounts
      return this
    }
  
    fun readyForInsert(readyForInsert: Boolean?): Builder {
      this.readyForInsert = readyForInsert
      return this
    }
  
    fun path(path: String?): Builder {
      this.path = path
      return this
    }
  
    override fun reset() {
      this.uuid = null
      this.name = null
      this.size = null
      this.mounts = null
      this.readyForInsert = null
      this.path = null
    }

    override fun build(): ISO =
      ISO(
        uuid,
        name,
        size,
        mounts,
        readyForInsert,
        path
      )
  }

  class ISOAdapter : a_2<ISO, Builder> {

    override fun read(protocol: f_2): ISO = read(protocol, Builder())

    /**
     * builder is not reset first, so values already set survive for ids missing from the input.
     * Ids may arrive in any order, and a repeated id overwrites the earlier value.
     */
    override fun read(protocol: f_2, builder: Builder): ISO {
      protocol.s()
      while (true) {
        val fieldHandle = protocol.d()
        if (fieldHandle.a == 0.toByte()) {
          protocol.t()
          break
        }

        // An unknown id, or a known id whose type byte differs from the one write uses for it,
        // never reaches the builder and goes to i_2.x0 instead.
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
  
          3 -> if (fieldHandle.a == 10.toByte()) {
            builder.size(protocol.i())
          } else {
            i_2.x0(protocol, fieldHandle.a)
          }
  
          4 -> if (fieldHandle.a == 15.toByte()) {
            val listHandle = protocol.j()
            // Sized from the count that was read. A count of 0 yields an empty list, not null.
            val mounts = ArrayList<ISOMount>(listHandle.b)
            repeat(listHandle.b) {
              mounts += ISOMount.ADAPTER.read(protocol)
            }
            protocol.k()
            builder.mounts(mounts)
          } else {
            i_2.x0(protocol, fieldHandle.a)
          }
  
          5 -> if (fieldHandle.a == 2.toByte()) {
            builder.readyForInsert(protocol.a())
          } else {
            i_2.x0(protocol, fieldHandle.a)
          }
  
          6 -> if (fieldHandle.a == 11.toByte()) {
            builder.path(protocol.r())
          } else {
            i_2.x0(protocol, fieldHandle.a)
          }
  
          else -> i_2.x0(protocol, fieldHandle.a)
        }
        protocol.e()
      }
      return builder.build()
    }

    /**
     * Field ids and type bytes here must stay matched with read. Fields are written in ascending
     * id order.
     */
    override fun write(protocol: f_2, struct: ISO) {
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
      if (struct.size != null) {
        protocol.w(10.toByte(), 3)
        e_2.x(struct.size, protocol)
      }
      if (struct.mounts != null) {
        protocol.w(15.toByte(), 4)
        // The count comes from the list itself, so it always equals the number of elements written
        // below.
        protocol.B(12.toByte(), struct.mounts.size)
        struct.mounts.forEach {
          ISOMount.ADAPTER.write(protocol, it)
        }
        protocol.C()
        protocol.x()
      }
      if (struct.readyForInsert != null) {
        protocol.w(2.toByte(), 5)
        e_2.v(struct.readyForInsert, protocol)
      }
      if (struct.path != null) {
        protocol.w(11.toByte(), 6)
        protocol.J(struct.path)
        protocol.x()
      }
      protocol.y()
      protocol.L()
    }
  }

  /**
   * The adapter holds no state, so this one instance serves every write() call and every read.
   */
  companion object {
    @JvmField
    val ADAPTER: a_2<ISO, Builder> = ISOAdapter()
  }
}
