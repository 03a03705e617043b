package net.garnelia.scale.thrift

import a0.e_2
import androidx.constraintlayout.widget.i_2
import u2.a_2
import u2.b_2
import u2.c
import v2.f_2

data class GPUProfile(
    val name: String?,
    val maxInstances: Long?
) : b_2 {

    override fun write(protocol: f_2) {
        ADAPTER.write(protocol, this)
    }

    override fun toString(): String {
        return "GPUProfile(name=$name, maxInstances=$maxInstances)"
    }

    class Builder() : c<GPUProfile> {
        private var name: String? = null
        private var maxInstances: Long? = null

        constructor(source: GPUProfile) : this() {
            this.name = source.name
            this.maxInstances = source.maxInstances
        }

        fun name(name: String?) = apply { this.name = name }

        fun maxInstances(maxInstances: Long?) = apply { this.maxInstances = maxInstances }

        override fun build(): GPUProfile {
            return GPUProfile(
                name,
                maxInstances
            )
        }

        override fun reset() {
            name = null
            maxInstances = null
        }
    }

    class GPUProfileAdapter : a_2<GPUProfile, Builder> {
        // Thrift type codes: 0 = stop, 10 = i64, 11 = string
        override fun write(protocol: f_2, struct: GPUProfile) {
            protocol.K()
            // A null field is left out of the output entirely, so reading it back leaves that
            // field null and the value round-trips.
            if (struct.name != null) {
                protocol.w(11.toByte(), 1)
                protocol.J(struct.name)
                protocol.x()
            }
            if (struct.maxInstances != null) {
                protocol.w(10.toByte(), 2)
                e_2.x(struct.maxInstances, protocol)
            }
            protocol.y()
            protocol.L()
        }

        override fun read(protocol: f_2): GPUProfile {
            return read(protocol, Builder())
        }

        /**
         * When a caller passes its own builder, fields missing from the input keep whatever that
         * builder already held, so reset() it before reuse.
         */
        override fun read(protocol: f_2, builder: Builder): GPUProfile {
            protocol.s()
            while (true) {
                val field = protocol.d()
                when {
                    field.a == 0.toByte() -> {
                        protocol.t()
                        return builder.build()
                    }
                    field.b == 1.toShort() && field.a == 11.toByte() -> {
                        builder.name(protocol.r())
                    }
                    // maxInstances is accepted only with type code 10; field 2 with any other type
                    // is not stored and stays null.
                    field.b == 2.toShort() && field.a == 10.toByte() -> {
                        builder.maxInstances(protocol.i())
                    }
                    else -> {
                        i_2.x0(protocol, field.a)
                    }
                }
                protocol.e()
            }
        }
    }

    companion object {
        /**
         * The adapter keeps no state of its own, so this one shared instance serves every read and
         * write.
         */
        @JvmField
        public val ADAPTER: a_2<GPUProfile, Builder> = GPUProfileAdapter()
    }
}
