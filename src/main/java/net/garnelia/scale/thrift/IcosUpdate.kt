package net.garnelia.scale.thrift

import a0.e_2

import androidx.constraintlayout.widget.i_2

import u2.a_2
import u2.b_2
import u2.c

import v2.f_2

/**
 * Every field is nullable because each one is optional. A field missing from the input stays null,
 * and a null field is left out when writing.
 */
data class IcosUpdate(
    val uuid: String?, 
    val description: String?, 
    val changeLog: String?, 
    val buildID: Long?, 
    val majorVersion: Int?, 
    val minorVersion: Int?, 
    val revision: Long?, 
    val timestamp: Long?
) : b_2 {
    override fun write(protocol: f_2) {
        ADAPTER.write(protocol, this)
    }

    companion object {
        @JvmField
        val ADAPTER: a_2<IcosUpdate, Builder> = IcosUpdateAdapter()
    }

    /**
     * Mutable holder that read() fills field by field. Each setter returns the builder so calls
     * can chain, and build() accepts any subset of fields, including none.
     */
    class Builder() : c<IcosUpdate> {
        private var uuid: String? = null

        private var description: String? = null

        private var changeLog: String? = null

        private var buildID: Long? = null

        private var majorVersion: Int? = null

        private var minorVersion: Int? = null

        private var revision: Long? = null

        private var timestamp: Long? = null

        /**
         * Copies all eight fields, so build() on an untouched copy gives an instance equal to
         * source.
         */
        constructor(source: IcosUpdate) : this() {
            this.uuid = source.uuid
            this.description = source.description
            this.changeLog = source.changeLog
            this.buildID = source.buildID
            this.majorVersion = source.majorVersion
            this.minorVersion = source.minorVersion
            this.revision = source.revision
            this.timestamp = source.timestamp
        }

        fun uuid(uuid: String?): Builder {
            this.uuid = uuid
            return this
        }

        fun description(description: String?): Builder {
            this.description = description
            return this
        }

        fun changeLog(changeLog: String?): Builder {
            this.changeLog = changeLog
            return this
        }

        fun buildID(buildID: Long?): Builder {
            this.buildID = buildID
            return this
        }

        fun majorVersion(majorVersion: Int?): Builder {
            this.majorVersion = majorVersion
            return this
        }

        fun minorVersion(minorVersion: Int?): Builder {
            this.minorVersion = minorVersion
            return this
        }

        fun revision(revision: Long?): Builder {
            this.revision = revision
            return this
        }

        fun timestamp(timestamp: Long?): Builder {
            this.timestamp = timestamp
            return this
        }

        /**
         * Sets every field back to null so one builder can be reused without carrying values over
         * from the previous struct.
         */
        override fun reset() {
            this.uuid = null
            this.description = null
            this.changeLog = null
            this.buildID = null
            this.majorVersion = null
            this.minorVersion = null
            this.revision = null
            this.timestamp = null
        }

        override fun build(): IcosUpdate = IcosUpdate(
            uuid = this.uuid, 
            description = this.description, 
            changeLog = this.changeLog, 
            buildID = this.buildID, 
            majorVersion = this.majorVersion, 
            minorVersion = this.minorVersion, 
            revision = this.revision, 
            timestamp = this.timestamp
        )
    }

    // Thrift type ids: 0 stop, 8 i32, 10 i64, 11 string
    class IcosUpdateAdapter : a_2<IcosUpdate, Builder> {
        override fun write(protocol: f_2, struct: IcosUpdate) {
            // Each block below runs only when its field is non-null. The numbers passed to w
            // (11/10/8 and 1 to 8) must match the type checks and field cases in read(). Changing
            // only one side makes the reader stop recognising that field.
            protocol.K()
            if (struct.uuid != null) {
                protocol.w(11, 1)
                protocol.J(struct.uuid)
                protocol.x()
            }
            if (struct.description != null) {
                protocol.w(11, 2)
                protocol.J(struct.description)
                protocol.x()
            }
            if (struct.changeLog != null) {
                protocol.w(11, 3)
                protocol.J(struct.changeLog)
                protocol.x()
            }
            if (struct.buildID != null) {
                protocol.w(10, 4)
                e_2.x(struct.buildID, protocol)
            }
            if (struct.majorVersion != null) {
                protocol.w(8, 5)
                e_2.w(struct.majorVersion, protocol)
            }
            if (struct.minorVersion != null) {
                protocol.w(8, 6)
                e_2.w(struct.minorVersion, protocol)
            }
            if (struct.revision != null) {
                protocol.w(10, 7)
                e_2.x(struct.revision, protocol)
            }
            if (struct.timestamp != null) {
                protocol.w(10, 8)
                e_2.x(struct.timestamp, protocol)
            }
            protocol.y()
            protocol.L()
        }

        override fun read(protocol: f_2): IcosUpdate = read(protocol, Builder())

        /**
         * A field absent from the stream keeps whatever the supplied builder already holds, so
         * pass a fresh or reset builder for a clean result. A repeated field id overwrites the
         * earlier value.
         */
        override fun read(protocol: f_2, builder: Builder): IcosUpdate {
            protocol.s()
            while (true) {
                val _field = protocol.d()
                // Type id 0 is the stop marker that ends the field loop.
                if (_field.a == 0.toByte()) {
                    break
                }
                when (_field.b.toInt()) {
                    // A known field id that arrives with an unexpected type goes to i_2.x0, the
                    // same as an unknown id, and the builder field stays unchanged.
                    1 -> if (_field.a == 11.toByte()) {
                        builder.uuid(protocol.r())
                    } else {
                        i_2.x0(protocol, _field.a)
                    }
                    2 -> if (_field.a == 11.toByte()) {
                        builder.description(protocol.r())
                    } else {
                        i_2.x0(protocol, _field.a)
                    }
                    3 -> if (_field.a == 11.toByte()) {
                        builder.changeLog(protocol.r())
                    } else {
                        i_2.x0(protocol, _field.a)
                    }
                    4 -> if (_field.a == 10.toByte()) {
                        builder.buildID(protocol.i())
                    } else {
                        i_2.x0(protocol, _field.a)
                    }
                    5 -> if (_field.a == 8.toByte()) {
                        builder.majorVersion(protocol.g())
                    } else {
                        i_2.x0(protocol, _field.a)
                    }
                    6 -> if (_field.a == 8.toByte()) {
                        builder.minorVersion(protocol.g())
                    } else {
                        i_2.x0(protocol, _field.a)
                    }
                    7 -> if (_field.a == 10.toByte()) {
                        builder.revision(protocol.i())
                    } else {
                        i_2.x0(protocol, _field.a)
                    }
                    8 -> if (_field.a == 10.toByte()) {
                        builder.timestamp(protocol.i())
                    } else {
                        i_2.x0(protocol, _field.a)
                    }
                    else -> i_2.x0(protocol, _field.a)
                }
                protocol.e()
            }
            protocol.t()
            // Nothing here rejects missing fields. An empty struct builds an IcosUpdate with all
            // eight values null.
            return builder.build()
        }
    }
}
