package net.garnelia.scale.thrift

import a0.e_2
import androidx.constraintlayout.widget.i_2
import u2.b_2
import u2.c
import v2.f_2

/**
 * Null fields are left out when written. updateOnlyIfLocal defaults to false rather than null, so
 * field 3 is written unless a caller passes null explicitly.
 */
data class DriveUpdateParams(
    val drive: Drive?,
    val cause: String?,
    val updateOnlyIfLocal: Boolean? = false
) : b_2 {
    override fun write(protocol: f_2) {
        ADAPTER.write(protocol, this)
    }

    companion object {
        @JvmField
        val ADAPTER: u2.a_2<DriveUpdateParams, Builder> = DriveUpdateParamsAdapter()
    }

    // Thrift type ids: 0 = stop, 2 = bool, 11 = string, 12 = struct
    class DriveUpdateParamsAdapter : u2.a_2<DriveUpdateParams, Builder> {
        /**
         * Each call starts from a fresh Builder, so no values carry over between reads.
         */
        override fun read(protocol: f_2): DriveUpdateParams = read(protocol, Builder())

        override fun write(protocol: f_2, struct: DriveUpdateParams) {
            protocol.K()
            if (struct.drive != null) {
                protocol.w(12, 1)
                Drive.ADAPTER.write(protocol, struct.drive)
                protocol.x()
            }
            if (struct.cause != null) {
                protocol.w(11, 2)
                protocol.J(struct.cause)
                protocol.x()
            }
            // If this is null, field 3 is left out, and reading that message back gives false (the
            // Builder default), not null.
            if (struct.updateOnlyIfLocal != null) {
                protocol.w(2, 3)
                e_2.v(struct.updateOnlyIfLocal, protocol)
            }
            protocol.y()
            protocol.L()
        }

        override fun read(protocol: f_2, builder: Builder): DriveUpdateParams {
            var _field: v2.a_2
            protocol.s()
            while (true) {
                _field = protocol.d()
                if (_field.a == 0.toByte()) {
                    break
                }
                // A field is stored only when both its id and its type id match. Otherwise it goes
                // to i_2.x0 and the Builder keeps its earlier value. Ids 1 to 3 must match the
                // ones write uses.
                when (_field.b.toInt()) {
                    1 -> {
                        if (_field.a == 12.toByte()) {
                            builder.drive(Drive.ADAPTER.read(protocol))
                        } else {
                            i_2.x0(protocol, _field.a)
                        }
                    }
                    2 -> {
                        if (_field.a == 11.toByte()) {
                            builder.cause(protocol.r())
                        } else {
                            i_2.x0(protocol, _field.a)
                        }
                    }
                    3 -> {
                        if (_field.a == 2.toByte()) {
                            builder.updateOnlyIfLocal(protocol.a())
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

    class Builder() : c<DriveUpdateParams> {
        private var drive: Drive? = null
        private var cause: String? = null
        private var updateOnlyIfLocal: Boolean? = false

        /**
         * Keeps the source's Drive reference; the Drive itself is not duplicated.
         */
        constructor(source: DriveUpdateParams) : this() {
            this.drive = source.drive
            this.cause = source.cause
            this.updateOnlyIfLocal = source.updateOnlyIfLocal
        }

        fun drive(drive: Drive?): Builder = apply {
            this.drive = drive
        }

        fun cause(cause: String?): Builder = apply {
            this.cause = cause
        }

        fun updateOnlyIfLocal(updateOnlyIfLocal: Boolean?): Builder = apply {
            this.updateOnlyIfLocal = updateOnlyIfLocal
        }

        override fun build(): DriveUpdateParams = DriveUpdateParams(
            drive = drive,
            cause = cause,
            updateOnlyIfLocal = updateOnlyIfLocal
        )

        /**
         * Restores the same defaults as a new Builder, including false for updateOnlyIfLocal.
         */
        override fun reset() {
            drive = null
            cause = null
            updateOnlyIfLocal = false
        }
    }

    override fun toString(): String =
        "DriveUpdateParams(drive=$drive, cause=$cause, updateOnlyIfLocal=$updateOnlyIfLocal)"
}
