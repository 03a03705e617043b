package net.garnelia.scale.thrift

import androidx.constraintlayout.widget.i_2
import u2.a_2
import u2.b_2
import u2.c
import v2.f_2

data class GPUProfileFilter(
    val gpuUUID: String?
) : b_2 {

    override fun write(protocol: f_2) {
        ADAPTER.write(protocol, this)
    }

    override fun toString(): String {
        return "GPUProfileFilter(gpuUUID=$gpuUUID)"
    }

    class Builder() : c<GPUProfileFilter> {
        private var gpuUUID: String? = null

        /**
         * Copies the source's value so a changed filter can be built from an existing one; reset()
         * clears gpuUUID back to null for reuse.
         */
        constructor(source: GPUProfileFilter) : this() {
            this.gpuUUID = source.gpuUUID
        }

        fun gpuUUID(gpuUUID: String?) = apply { this.gpuUUID = gpuUUID }

        override fun build(): GPUProfileFilter {
            return GPUProfileFilter(
                gpuUUID
            )
        }

        override fun reset() {
            gpuUUID = null
        }
    }

    class GPUProfileFilterAdapter : a_2<GPUProfileFilter, Builder> {
        override fun read(protocol: f_2): GPUProfileFilter {
            return read(protocol, Builder())
        }

        // Thrift type codes: 0 = stop, 11 = string
        override fun read(protocol: f_2, builder: Builder): GPUProfileFilter {
            protocol.s()
            // Returns only on the stop code. Anything other than field 1 as a string, whatever its
            // id, goes to the else branch and is left out of the result.
            while (true) {
                val field = protocol.d()
                when {
                    field.a == 0.toByte() -> {
                        protocol.t()
                        return builder.build()
                    }
                    field.b == 1.toShort() && field.a == 11.toByte() -> {
                        builder.gpuUUID(protocol.r())
                    }
                    else -> {
                        i_2.x0(protocol, field.a)
                    }
                }
                protocol.e()
            }
        }

        override fun write(protocol: f_2, struct: GPUProfileFilter) {
            protocol.K()
            // With gpuUUID null, the written struct carries no fields at all.
            if (struct.gpuUUID != null) {
                protocol.w(11.toByte(), 1)
                protocol.J(struct.gpuUUID)
                protocol.x()
            }
            protocol.y()
            protocol.L()
        }
    }

    companion object {
        @JvmField
        public val ADAPTER: a_2<GPUProfileFilter, Builder> =
            GPUProfileFilterAdapter()
    }
}
