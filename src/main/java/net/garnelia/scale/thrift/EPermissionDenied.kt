package net.garnelia.scale.thrift

import u2.b_2
import u2.c
import v2.f_2
import androidx.constraintlayout.widget.i_2

/**
 * Nothing is passed to Exception(), so message stays null. Equality and hashCode depend only on
 * permissionDescription.
 */
data class EPermissionDenied(
    val permissionDescription: PermissionDescription?
) : Exception(), b_2 {
    override fun write(protocol: f_2) {
        ADAPTER.write(protocol, this)
    }

    companion object {
        @JvmField
        val ADAPTER: u2.a_2<EPermissionDenied, Builder> = EPermissionDeniedAdapter()
    }

    // Thrift type ids: 0 = stop, 12 = struct
    class EPermissionDeniedAdapter : u2.a_2<EPermissionDenied, Builder> {
        override fun read(protocol: f_2): EPermissionDenied = read(protocol, Builder())

        /**
         * The nested struct is written and read through PermissionDescription.ADAPTER, so its
         * field layout is defined there, not here.
         */
        override fun write(protocol: f_2, struct: EPermissionDenied) {
            protocol.K()
            if (struct.permissionDescription != null) {
                protocol.w(12, 1)
                PermissionDescription.ADAPTER.write(protocol, struct.permissionDescription)
                protocol.x()
            }
            protocol.y()
            protocol.L()
        }

        override fun read(protocol: f_2, builder: Builder): EPermissionDenied {
            var _field: v2.a_2
            protocol.s()
            while (true) {
                _field = protocol.d()
                if (_field.a == 0.toByte()) {
                    break
                }
                when (_field.b.toInt()) {
                    1 -> {
                        // If field 1 arrives with a type id other than 12, it goes to i_2.x0 and
                        // permissionDescription stays null.
                        if (_field.a == 12.toByte()) {
                            builder.permissionDescription(PermissionDescription.ADAPTER.read(protocol))
                        } else {
                            i_2.x0(protocol, _field.a)
                        }
                    }
                    else -> {
                        i_2.x0(protocol, _field.a)
                    }
                }
                protocol.e()
            }
            protocol.t()
            return builder.build()
        }
    }

    class Builder() : c<EPermissionDenied> {
        private var permissionDescription: PermissionDescription? = null

        /**
         * Keeps the source's PermissionDescription reference rather than duplicating it.
         */
        constructor(source: EPermissionDenied) : this() {
            this.permissionDescription = source.permissionDescription
        }

        fun permissionDescription(permissionDescription: PermissionDescription?): Builder = apply {
            this.permissionDescription = permissionDescription
        }

        override fun build(): EPermissionDenied = EPermissionDenied(permissionDescription =
                permissionDescription)

        override fun reset() {
            permissionDescription = null
        }
    }

    override fun toString(): String = "EPermissionDenied(permissionDescription=$permissionDescription)"
}
