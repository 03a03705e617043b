package net.garnelia.scale.thrift

import androidx.constraintlayout.widget.i_2
import u2.a_2
import u2.b_2
import u2.c
import v2.f_2

/**
 * Both fields are optional and written independently. A null one is left out, so either can be
 * null after a read.
 */
data class PermissionDescription(@JvmField val functionName: String?, @JvmField val description: String?) : b_2 {
    companion object {
        @JvmField
        val ADAPTER: a_2<PermissionDescription, Builder> = PermissionDescriptionAdapter()
    }

    override fun write(protocol: f_2) = ADAPTER.write(protocol, this)

    class PermissionDescriptionAdapter : a_2<PermissionDescription, Builder> {
        override fun read(protocol: f_2) = read(protocol, Builder())

        // The builder is not reset first, so a field missing from the input keeps whatever the
        // builder already held. Fields may arrive in any order, and a repeated id keeps the last
        // value.
        override fun read(protocol: f_2, builder: Builder): PermissionDescription {
            protocol.s()
            while (true) {
                val header = protocol.d()
                if (header.a == 0.toByte()) break
                when (header.b.toInt()) {
                    0x0001 -> when (header.a) {
                        0x0B.toByte() -> builder.functionName(protocol.r())
                        else -> i_2.x0(protocol, header.a)
                    }
                    // Field 2 needs the same type byte that write emits for it. Otherwise it goes
                    // to i_2.x0 and description stays as before.
                    0x0002 -> when (header.a) {
                        0x0B.toByte() -> builder.description(protocol.r())
                        else -> i_2.x0(protocol, header.a)
                    }
                    else -> i_2.x0(protocol, header.a)
                }
                protocol.e()
            }
            protocol.t()
            return builder.build()
        }

        override fun write(protocol: f_2, struct: PermissionDescription) {
            protocol.K()

            if (struct.functionName != null) {
                protocol.w(0x0B.toByte(), 0x0001)
                protocol.J(struct.functionName)
                protocol.x()
            }
            if (struct.description != null) {
                protocol.w(0x0B.toByte(), 0x0002)
                protocol.J(struct.description)
                protocol.x()
            }

            protocol.y()
            protocol.L()
        }
    }

    override fun toString() = "PermissionDescription(functionName=$functionName, description=$description)"

    class Builder() : c<PermissionDescription> {
        private var functionName: String? = null

        private var description: String? = null

        constructor(source: PermissionDescription) : this() {
            this.functionName = source.functionName
            this.description = source.description
        }

        fun functionName(functionName: String?) = apply { this.functionName = functionName }

        fun description(description: String?) = apply { this.description = description }

        override fun build(): PermissionDescription = PermissionDescription(functionName, description)

        override fun reset() {
            this.functionName = null
            this.description = null
        }
    }
}
