package net.garnelia.scale.thrift

import l3.MissingResultException
import u2.a_2
import u2.b_2
import u2.c
import v2.f_2

/**
 * Wire struct with three optional fields. A null field is left out when writing, and a field
 * absent from the input reads back as null.
 */
data class TimelineSource (
    @JvmField val type: TimelineSourceType?,
    @JvmField val objectUUID: String?,
    @JvmField val nodeUUID: String?
) : b_2 {
    override fun write(protocol: f_2) {
        ADAPTER.write(protocol, this)
    }

    class Builder() : c<TimelineSource> {
        private var type: TimelineSourceType? = null
        private var objectUUID: String? = null
        private var nodeUUID: String? = null

        constructor(source: TimelineSource): this() {
            type = source.type
            objectUUID = source.objectUUID
            nodeUUID = source.nodeUUID
        }

        override fun reset() {
            type = null
            objectUUID = null
            nodeUUID = null
        }

        fun type(type: TimelineSourceType?) = apply { this.type = type }
        fun objectUUID(objectUUID: String?) = apply { this.objectUUID = objectUUID }
        fun nodeUUID(nodeUUID: String?) = apply { this.nodeUUID = nodeUUID }

        override fun build(): TimelineSource {
            return TimelineSource(type, objectUUID, nodeUUID)
        }
    }

    internal class TimelineSourceAdapter : a_2<TimelineSource, Builder> {
        override fun read(protocol: f_2): TimelineSource {
            return read(protocol, Builder())
        }

        /**
         * The builder passed in is not reset first, so a field missing from the input keeps
         * whatever value that builder already held. A repeated field id calls the setter again,
         * and the later value wins.
         */
        override fun read(protocol: f_2, builder: Builder): TimelineSource {
            protocol.s()
            while (true) {
                val field = protocol.d()
                // Field type ids: 0 ends the struct, 8 = i32, 11 = string
                when (field.a) {
                    0.toByte() -> {
                        protocol.t()
                        return builder.build()
                    }
                    else -> when (field.b.toInt()) {
                        1 -> when (field.a) {
                            8.toByte() -> {
                                val intValue = protocol.g()
                                // An i32 with no matching constant (e.g. 31) fails the whole read
                                // rather than leaving type null.
                                builder.type(TimelineSourceType.findByValue(intValue) ?: throw MissingResultException("Unexpected value for enum type TimelineSourceType: $intValue"))
                            }
                            else -> androidx.constraintlayout.widget.i_2.x0(protocol, field.a)
                        }
                        2 -> when (field.a) {
                            11.toByte() -> builder.objectUUID(protocol.r())
                            else -> androidx.constraintlayout.widget.i_2.x0(protocol, field.a)
                        }
                        3 -> when (field.a) {
                            11.toByte() -> builder.nodeUUID(protocol.r())
                            else -> androidx.constraintlayout.widget.i_2.x0(protocol, field.a)
                        }
                        else -> androidx.constraintlayout.widget.i_2.x0(protocol, field.a)
                    }
                }
                protocol.e()
            }
        }

        /**
         * Each id/type pair here must match what read() checks. For example, type goes out as type
         * 8 with id 1.
         */
        override fun write(protocol: f_2, struct: TimelineSource) {
            protocol.K()
            if (struct.type != null) {
                protocol.w(8, 1)
                protocol.z(struct.type.value)
                protocol.x()
            }
            if (struct.objectUUID != null) {
                protocol.w(11, 2)
                protocol.J(struct.objectUUID)
                protocol.x()
            }
            if (struct.nodeUUID != null) {
                protocol.w(11, 3)
                protocol.J(struct.nodeUUID)
                protocol.x()
            }
            protocol.y()
            protocol.L()
        }
    }

    /**
     * The adapter has no fields, so this one instance serves every read and write.
     */
    companion object {
        @JvmField
        val ADAPTER: a_2<TimelineSource, Builder> = TimelineSourceAdapter()
    }
}
