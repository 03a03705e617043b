package net.garnelia.scale.thrift

import androidx.constraintlayout.widget.i_2
import u2.a_2
import u2.b_2
import u2.c
import v2.f_2

/**
 * Both fields are optional. A null username or password is not written, and it reads back as null.
 */
data class CHAPCredential(
        @JvmField val username: String?,
        @JvmField val password: String?
) : b_2 {

    companion object {
        @JvmField val ADAPTER: a_2<CHAPCredential, Builder> = CHAPCredentialAdapter()
    }

    override fun toString() : String {
        return "CHAPCredential(" +
            "username=" + username +
            ", password=" + password +
            ")"
    }

    override fun write(protocol: f_2) {
        ADAPTER.write(protocol, this)
    }


    /** Builder for [CHAPCredential]. */
    class Builder : c<CHAPCredential> {
        private var username: String?
        private var password: String?

        constructor() {
            username = null
            password = null
        }

        /**
         * This copies both fields from source, so editing the builder leaves source unchanged.
         */
        constructor(source: CHAPCredential) {
            username = source.username
            password = source.password
        }

        override fun reset() {
            username = null
            password = null
        }

        fun username(username: String?): Builder {
            this.username = username
            return this
        }

        fun password(password: String?): Builder {
            this.password = password
            return this
        }

        override fun build(): CHAPCredential {
            return CHAPCredential(
                    username = username,
                    password = password
            )
        }
    }

    /**
     * The ids and type codes here must match read(). Username is field 1 and password is field 2,
     * both with code 11.
     */
    class CHAPCredentialAdapter : a_2<CHAPCredential, Builder> {
        override fun write(protocol: f_2, struct: CHAPCredential) {
            protocol.K()
            if (struct.username != null) {
                protocol.w(11, 1)
                protocol.J(struct.username)
                protocol.x()
            }
            if (struct.password != null) {
                protocol.w(11, 2)
                protocol.J(struct.password)
                protocol.x()
            }
            protocol.y()
            protocol.L()
        }

        override fun read(protocol: f_2): CHAPCredential {
            return read(protocol, Builder())
        }

        override fun read(protocol: f_2, builder: Builder): CHAPCredential {
            protocol.s()
            while (true) {
                val field = protocol.d()
                val ftype = field.a
                // Type code 0 ends the loop. protocol.t() is then called once, after the loop,
                // before building.
                if (ftype == 0.toByte()) { break }
                val fid = field.b.toInt()
                // An id other than 1 or 2, or a type code other than 11, goes to i_2.x0, and that
                // field is not set.
                when (fid) {
                    1 -> if (ftype == 11.toByte()) {
                        val username = protocol.r()
                        builder.username(username)
                    } else {
                        i_2.x0(protocol, ftype)
                    }
                    2 -> if (ftype == 11.toByte()) {
                        val password = protocol.r()
                        builder.password(password)
                    } else {
                        i_2.x0(protocol, ftype)
                    }
                    else -> i_2.x0(protocol, ftype)
                }
                // protocol.e() runs after every field, including those handed to i_2.x0.
                protocol.e()
            }
            protocol.t()
            return builder.build()
        }
    }
}
