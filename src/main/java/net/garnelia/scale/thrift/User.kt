package net.garnelia.scale.thrift

import java.io.Serializable
import u2.a_2
import u2.b_2
import u2.c
import v2.f_2

/**
 * Every field is optional on the wire, and write() omits nulls. password is the only var, so it
 * can change after construction, and equals and hashCode change with it.
 */
data class User (
    @JvmField val uuid: String?,
    @JvmField val username: String?,
    @JvmField var password: String?,
    @JvmField val fullName: String?,
    @JvmField val roleUUIDs: List<String>?
) : b_2, Serializable {
    override fun write(protocol: f_2) {
        ADAPTER.write(protocol, this)
    }

    class Builder() : c<User> {
        private var uuid: String? = null
        private var username: String? = null
        private var password: String? = null
        private var fullName: String? = null
        private var roleUUIDs: List<String>? = null

        /**
         * roleUUIDs is assigned by reference, so the builder and source share one list.
         */
        constructor(source: User): this() {
            uuid = source.uuid
            username = source.username
            password = source.password
            fullName = source.fullName
            roleUUIDs = source.roleUUIDs
        }

        override fun reset() {
            uuid = null
            username = null
            password = null
            fullName = null
            roleUUIDs = null
        }

        fun uuid(uuid: String?) = apply { this.uuid = uuid }
        fun username(username: String?) = apply { this.username = username }
        fun password(password: String?) = apply { this.password = password }
        fun fullName(fullName: String?) = apply { this.fullName = fullName }
        fun roleUUIDs(roleUUIDs: List<String>?) = apply { this.roleUUIDs = roleUUIDs }

        override fun build(): User {
            return User(uuid, username, password, fullName, roleUUIDs)
        }
    }

    internal class UserAdapter : a_2<User, Builder> {
        override fun read(protocol: f_2): User {
            return read(protocol, Builder())
        }

        /**
         * The passed builder is not reset, so absent fields keep its earlier values. Unknown ids
         * and mismatched types go to x0 and set nothing.
         */
        override fun read(protocol: f_2, builder: Builder): User {
            protocol.s()
            while (true) {
                val field = protocol.d()
                // Field type ids: 0 ends the struct, 11 = string, 15 = list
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
                        3 -> when (field.a) {
                            11.toByte() -> builder.password(protocol.r())
                            else -> androidx.constraintlayout.widget.i_2.x0(protocol, field.a)
                        }
                        4 -> when (field.a) {
                            11.toByte() -> builder.fullName(protocol.r())
                            else -> androidx.constraintlayout.widget.i_2.x0(protocol, field.a)
                        }
                        // listMetadata.b is the element count. It sizes the ArrayList and bounds
                        // the loop. A count of 0 gives an empty list, which stays distinct from an
                        // absent field (null). A negative count makes the ArrayList constructor
                        // throw.
                        5 -> when (field.a) {
                            15.toByte() -> {
                                val listMetadata = protocol.j()
                                val list = ArrayList<String>(listMetadata.b)
                                repeat (listMetadata.b) {
                                    list.add(protocol.r())
                                }
                                protocol.k()
                                builder.roleUUIDs(list)
                            }
                            else -> androidx.constraintlayout.widget.i_2.x0(protocol, field.a)
                        }
                        else -> androidx.constraintlayout.widget.i_2.x0(protocol, field.a)
                    }
                }
                protocol.e()
            }
        }

        /**
         * Fields go out with ids 1 to 5. read() dispatches on id, so their order is not relied on,
         * but each id/type pair must match read().
         */
        override fun write(protocol: f_2, struct: User) {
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
            if (struct.password != null) {
                protocol.w(11, 3)
                protocol.J(struct.password)
                protocol.x()
            }
            if (struct.fullName != null) {
                protocol.w(11, 4)
                protocol.J(struct.fullName)
                protocol.x()
            }
            // An empty list is still written, with a size of 0, so it reads back as empty rather
            // than null. read() takes the number of strings that follow from this size.
            if (struct.roleUUIDs != null) {
                protocol.w(15, 5)
                protocol.B(11, struct.roleUUIDs.size)
                struct.roleUUIDs.forEach {
                    protocol.J(it)
                }
                protocol.C()
                protocol.x()
            }
            protocol.y()
            protocol.L()
        }
    }

    companion object {
        @JvmField
        val ADAPTER: a_2<User, Builder> = UserAdapter()
    }
}
