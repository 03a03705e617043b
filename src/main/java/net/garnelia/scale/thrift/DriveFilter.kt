package net.garnelia.scale.thrift

import androidx.constraintlayout.widget.i_2
import u2.a_2
import u2.b_2
import u2.c
import v2.f_2

/**
 * All three fields are optional and written independently. Any subset can be set, and null ones
 * are left out of the output.
 */
data class DriveFilter (
    @JvmField val nodeUUID: String?,
    @JvmField val driveUUID: String?,
    @JvmField val slot: String?,
) : b_2 {

    fun write(protocol: f_2) {
        ADAPTER.write(protocol, this)
    }
    companion object {
        @JvmField
        val ADAPTER: a_2<DriveFilter, Builder> = DriveFilterAdapter()
    }

    class Builder : c<DriveFilter>
    {
        private var nodeUUID: String? = null
        private var driveUUID: String? = null
        private var slot: String? = null

        constructor() {
        }

        /**
         * Copies all three fields, so build() on an untouched copy returns an equal DriveFilter.
         */
        constructor(source: DriveFilter) {
            nodeUUID = source.nodeUUID
            driveUUID = source.driveUUID
            slot = source.slot
        }

        fun nodeUUID(nodeUUID: String?): Builder {
            this.nodeUUID = nodeUUID

            return this
        }

        fun driveUUID(driveUUID: String?): Builder {
            this.driveUUID = driveUUID

            return this
        }

        fun slot(slot: String?): Builder {
            this.slot = slot

            return this
        }

        override fun reset() {
            this.nodeUUID = null
            this.driveUUID = null
            this.slot = null
        }

        /**
         * Nothing is validated here, so a filter with all fields null is valid.
         */
        override fun build(): DriveFilter {
            return DriveFilter(
                nodeUUID,
                driveUUID,
                slot,
            )
        }
    }

    private class DriveFilterAdapter : a_2<DriveFilter, Builder> {
        override fun read(protocol: f_2): DriveFilter {
            return read(protocol, Builder())
        }

        /**
         * Fields absent from the input keep this builder's prior values, so a builder reused
         * without reset() can carry over an old nodeUUID, driveUUID or slot.
         */
        override fun read(protocol: f_2, builder: Builder): DriveFilter {
            protocol.s()

            while (true) {
                val fieldBegin = protocol.d()
                val ftype = fieldBegin.a
                if (ftype == 0.toByte()) {
                    break
                }

                // Dispatch is by field id, so input order doesn't matter. A repeated id overwrites
                // the earlier value.
                when (fieldBegin.b) {
                    1.toShort() -> {
                        // nodeUUID
                        if (ftype == 11.toByte()) {
                            builder.nodeUUID(protocol.r())
                        } else {
                            i_2.x0(protocol, ftype)
                        }
                    }
                    2.toShort() -> {
                        // driveUUID
                        if (ftype == 11.toByte()) {
                            builder.driveUUID(protocol.r())
                        } else {
                            i_2.x0(protocol, ftype)
                        }
                    }
                    3.toShort() -> {
                        // slot
                        if (ftype == 11.toByte()) {
                            builder.slot(protocol.r())
                        } else {
                            i_2.x0(protocol, ftype)
                        }
                    }
                    else -> {
                        // Ids other than 1–3 never reach the builder.
                        i_2.x0(protocol, ftype)
                    }
                }

                protocol.e()
            }

            protocol.t()

            return builder.build()
        }

        /**
         * Ids 1–3 here must stay in step with the when branches in read, or written fields will
         * not be read back.
         */
        override fun write(protocol: f_2, struct: DriveFilter) {
            protocol.K()
            if (struct.nodeUUID != null) {
                protocol.w(11.toByte(), 1)
                protocol.J(struct.nodeUUID)
                protocol.x()
            }
            if (struct.driveUUID != null) {
                protocol.w(11.toByte(), 2)
                protocol.J(struct.driveUUID)
                protocol.x()
            }
            if (struct.slot != null) {
                protocol.w(11.toByte(), 3)
                protocol.J(struct.slot)
                protocol.x()
            }
            protocol.y()
            protocol.L()
        }
    }
}
