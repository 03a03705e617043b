package net.garnelia.scale.thrift

import androidx.constraintlayout.widget.i_2
import u2.a_2
import u2.b_2
import u2.c
import v2.f_2

/**
 * Every field is optional; a GPUFilter with a null uuid is valid and writes with no fields.
 */
data class GPUFilter(
    val uuid: String?
) : b_2 {

    override fun write(protocol: f_2) {
        ADAPTER.write(protocol, this)
    }

    override fun toString(): String {
        return "GPUFilter(uuid=$uuid)"
    }

    class Builder() : c<GPUFilter> {
        private var uuid: String? = null

        constructor(source: GPUFilter) : this() {
            this.uuid = source.uuid
        }

        fun uuid(uuid: String?) = apply { this.uuid = uuid }

        override fun build(): GPUFilter {
            return GPUFilter(
                uuid
            )
        }

        override fun reset() {
            uuid = null
        }
    }

    class GPUFilterAdapter : a_2<GPUFilter, Builder> {
        override fun read(protocol: f_2): GPUFilter {
            return read(protocol, Builder())
        }

        // Thrift type codes: 0 = stop, 11 = string
        override fun read(protocol: f_2, builder: Builder): GPUFilter {
            protocol.s()
            // Fields may arrive in any order. The loop returns only on type code 0, and a repeated
            // field 1 overwrites the earlier value.
            while (true) {
                val field = protocol.d()
                when {
                    field.a == 0.toByte() -> {
                        protocol.t()
                        return builder.build()
                    }
                    // The id and the type code must both match; field 1 sent with any other type
                    // goes to the else branch and is never stored.
                    field.b == 1.toShort() && field.a == 11.toByte() -> {
                        builder.uuid(protocol.r())
                    }
                    else -> {
                        i_2.x0(protocol, field.a)
                    }
                }
                protocol.e()
            }
        }

        override fun write(protocol: f_2, struct: GPUFilter) {
            protocol.K()
            if (struct.uuid != null) {
                protocol.w(11.toByte(), 1)
                protocol.J(struct.uuid)
                protocol.x()
            }
            protocol.y()
            protocol.L()
        }
    }

    companion object {
        @JvmField
        public val ADAPTER: a_2<GPUFilter, Builder> = GPUFilterAdapter()
    }
}
