package net.garnelia.scale.thrift

import androidx.constraintlayout.widget.i_2
import u2.a_2
import u2.b_2
import u2.c
import v2.f_2

/**
 * Element type of ISO.mounts. ISO reads and writes each entry through this ADAPTER.
 */
@Suppress("DEPRECATION")
data class ISOMount(
  @JvmField val vmUUID: String?,
  @JvmField val vmName: String?,
) : b_2 {

  override fun write(protocol: f_2) = ADAPTER.write(protocol, this)

  class Builder() : c<ISOMount> {
    constructor(source: ISOMount) : this() {
      vmUUID = source.vmUUID
      vmName = source.vmName
    }
  
    private var vmUUID: String? = null
    private var vmName: String? = null
  
    fun vmUUID(vmUUID: String?): Builder {
      this.vmUUID = vmUUID
      return this
    }
  
    fun vmName(vmName: String?): Builder {
      this.vmName = vmName
      return this
    }
  
    override fun reset() {
      this.vmUUID = null
      this.vmName = null
    }

    override fun build(): ISOMount =
      ISOMount(
        vmUUID,
        vmName
      )
  }

  class ISOMountAdapter : a_2<ISOMount, Builder> {

    override fun read(protocol: f_2): ISOMount = read(protocol, Builder())

    /**
     * Unknown ids and type mismatches bypass the builder. A repeated id overwrites the earlier
     * value.
     */
    override fun read(protocol: f_2, builder: Builder): ISOMount {
      protocol.s()
      while (true) {
        val fieldHandle = protocol.d()
        if (fieldHandle.a == 0.toByte()) {
          protocol.t()
          break
        }

        when (fieldHandle.b.toInt()) {
          1 -> if (fieldHandle.a == 11.toByte()) {
            builder.vmUUID(protocol.r())
          } else {
            i_2.x0(protocol, fieldHandle.a)
          }

          2 -> if (fieldHandle.a == 11.toByte()) {
            builder.vmName(protocol.r())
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
     * Field ids 1 and 2 and their type bytes must match read. With both values null no field is
     * written, and read rebuilds ISOMount(null, null).
     */
    override fun write(protocol: f_2, struct: ISOMount) {
      protocol.K()
      if (struct.vmUUID != null) {
        protocol.w(11.toByte(), 1)
        protocol.J(struct.vmUUID)
        protocol.x()
      }
      if (struct.vmName != null) {
        protocol.w(11.toByte(), 2)
        protocol.J(struct.vmName)
        protocol.x()
      }
      protocol.y()
      protocol.L()
    }
  }

  /**
   * One shared, stateless adapter. ISO's list code calls it once per element.
   */
  companion object {
    @JvmField
    val ADAPTER: a_2<ISOMount, Builder> = ISOMountAdapter()
  }
}
