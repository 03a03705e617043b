package net.garnelia.scale.thrift

import u2.a_2
import u2.b_2
import u2.c
import v2.f_2

/**
 * Both fields are optional. With both null, write() emits no fields at all.
 */
data class UserFilter (
    @JvmField val uuid: String?,
    @JvmField val username: String?
) : b_2 {
    override fun write(protocol: f_2) {
        ADAPTER.write(protocol, this)
    }

    /**
     * The copy constructor lets an existing filter be changed field by field. Each build() call
     * returns a new UserFilter.
     */
    class Builder() : c<UserFilter> {
        private var uuid: String? = null
        private var username: String? = null

        constructor(source: UserFilter): this() {
            uuid = source.uuid
            username = source.username
        }

        override fun reset() {
            uuid = null
            username = null
        }

        fun uuid(uuid: String?) = apply { this.uuid = uuid }
        fun username(username: String?) = apply { this.username = username }

        override fun build(): UserFilter {
            return UserFilter(uuid, username)
        }
    }

    internal class UserFilterAdapter : a_2<UserFilter, Builder> {
        override fun read(protocol: f_2): UserFilter {
            return read(protocol, Builder())
        }

        /**
         * The builder is not reset here, so a field absent from the input keeps the builder's
         * prior value. An unknown id, or id 1 or 2 with a type other than 11, goes to x0 and
         * leaves the field unset.
         */
        override fun read(protocol: f_2, builder: Builder): UserFilter {
            protocol.s()
            while (true) {
                val field = protocol.d()
                // Field type ids: 0 ends the struct, 11 = string
                when (field.a) {
                    0.toByte() -> {
                        protocol.t()
                        return builder.build()
                    }
                    else -> when (field.b.toInt()) {
                        1 -> when (field.a) {
                            11.toByte() -> builder.uuid(protocol.r())
                            else -> androidx.constraintlayout.widget.i_2.x0(protocol, field.a)
                        }
                        2 -> when (field.a) {
                            11.toByte() -> builder.username(protocol.r())
                            else -> androidx.constraintlayout.widget.i_2.x0(protocol, field.a)
                        }
                        else -> androidx.constraintlayout.widget.i_2.x0(protocol, field.a)
                    }
                }
                protocol.e()
            }
        }

        /**
         * uuid is id 1 and username is id 2, both type 11. These must stay in step with the ids
         * and types read() accepts.
         */
        override fun write(protocol: f_2, struct: UserFilter) {
            protocol.K()
            if (struct.uuid != null) {
                protocol.w(11, 1)
                protocol.J(struct.uuid)
                protocol.x()
            }
            if (struct.username != null) {
                protocol.w(11, 2)
                protocol.J(struct.username)
                protocol.x()
            }
            protocol.y()
            protocol.L()
        }
    }

    companion object {
        @JvmField
        val ADAPTER: a_2<UserFilter, Builder> = UserFilterAdapter()
    }
}
