package net.garnelia.scale.thrift

import androidx.constraintlayout.widget.i_2
import u2.a_2
import u2.b_2
import u2.c
import v2.f_2

/**
 * @brief Filter criteria for a remote cluster connection.
 */
data class RemoteClusterConnectionFilter(
        /**
         * @brief Specifies the UUID associated with the connection.
         */
        val uuid: String?) : b_2 {

    /**
     * Serialization always goes through the shared ADAPTER, so the struct is written the same way
     * in every caller.
     */
    public override fun write(protocol: f_2) {
        ADAPTER.write(protocol, this)
    }

    class Builder : c<RemoteClusterConnectionFilter> {
        private var uuid: String? = null

        public constructor() {}

        public constructor(source: RemoteClusterConnectionFilter) {
            this.uuid = source.uuid
        }

        public override fun build(): RemoteClusterConnectionFilter {
            return RemoteClusterConnectionFilter(
                    uuid)
        }

        public override fun reset() {
            this.uuid = null
        }

        /**
         * @brief Specifies the UUID associated with the connection.
         */
        fun uuid(uuid: String?): Builder {
            this.uuid = uuid
            return this
        }
    }

    class RemoteClusterConnectionFilterAdapter : a_2<RemoteClusterConnectionFilter, Builder> {

        public override fun read(protocol: f_2): RemoteClusterConnectionFilter {
            // A fresh Builder means no value can carry over from an earlier read.
            return read(protocol, Builder())
        }

        /**
         * Fields are matched by id, not by position. An unknown id, or a known id with an
         * unexpected type, goes to i_2.x0 and not to the builder. An absent uuid keeps whatever
         * the builder already holds.
         */
        public override fun read(protocol: f_2, builder: Builder): RemoteClusterConnectionFilter {
            protocol.s()
            while (true) {
                val field_begin = protocol.d()
                // type 0 marks the end of the struct
                if (field_begin.a == 0.toByte()) {
                    break
                }
                when (field_begin.b.toInt()) {
                    // 11 is the Thrift string type id. Field 1 is stored only when it is tagged as
                    // a string.
                    1 -> if (field_begin.a == 11.toByte()) {
                        builder.uuid(
                                protocol.r())
                    } else {
                        i_2.x0(protocol, field_begin.a)
                    }
                    else -> i_2.x0(protocol, field_begin.a)
                }
                protocol.e()
            }
            protocol.t()
            return builder.build()
        }

        public override fun write(protocol: f_2, struct: RemoteClusterConnectionFilter) {
            protocol.K()
            // A null uuid is left out entirely, so reading it back gives null again.
            if (struct.uuid != null) {
                protocol.w(11.toByte(), 1)
                protocol.J(
                        struct.uuid)
                protocol.x()
            }
            protocol.y()
            protocol.L()
        }
    }

    companion object {
        @JvmField
        val ADAPTER: a_2<RemoteClusterConnectionFilter, Builder> = RemoteClusterConnectionFilterAdapter()
    }

}
