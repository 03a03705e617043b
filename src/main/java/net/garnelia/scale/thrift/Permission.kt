package net.garnelia.scale.thrift

import androidx.constraintlayout.widget.i_2
import u2.a_2
import u2.b_2
import u2.c
import v2.f_2

/**
 * functionName is optional: a null value omits field 1 on write, and a missing field 1 reads back
 * as null.
 */
data class Permission(@JvmField val functionName: String?) : b_2 {
    companion object {
        @JvmField
        val ADAPTER: a_2<Permission, Builder> = PermissionAdapter()
    }

    override fun write(protocol: f_2) = ADAPTER.write(protocol, this)

    class PermissionAdapter : a_2<Permission, Builder> {
        override fun read(protocol: f_2) = read(protocol, Builder())

        // Fields already set on the given builder are not cleared, so any field absent from the
        // input keeps its earlier value. If field 1 repeats, the last one read wins.
        override fun read(protocol: f_2, builder: Builder): Permission {
            protocol.s()
            while (true) {
                val header = protocol.d()
                if (header.a == 0.toByte()) break
                when (header.b.toInt()) {
                    0x0001 -> when (header.a) {
                        // Field 1 is taken only with the same type byte that write emits for it.
                        0x0B.toByte() -> builder.functionName(protocol.r())
                        else -> i_2.x0(protocol, header.a)
                    }
                    else -> i_2.x0(protocol, header.a)
                }
                protocol.e()
            }
            protocol.t()
            return builder.build()
        }

        override fun write(protocol: f_2, struct: Permission) {
            protocol.K()

            if (struct.functionName != null) {
                protocol.w(0x0B.toByte(), 0x0001)
                protocol.J(struct.functionName)
                protocol.x()
            }

            protocol.y()
            protocol.L()
        }
    }

    override fun toString() = "Permission(functionName=$functionName)"

    class Builder() : c<Permission> {
        private var functionName: String? = null

        constructor(source: Permission) : this() {
            this.functionName = source.functionName
        }

        fun functionName(functionName: String?) = apply { this.functionName = functionName }

        override fun build(): Permission = Permission(functionName)

        override fun reset() {
            this.functionName = null
        }
    }
}
