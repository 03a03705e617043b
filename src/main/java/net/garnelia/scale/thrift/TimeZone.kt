package net.garnelia.scale.thrift

import u2.a_2
import u2.b_2
import u2.c
import v2.f_2

/**
 * Every field is optional: uuid is id 1, timeZone is 2 and latestTaskTag is 3. A null one is not
 * written, so it reads back as null.
 */
data class TimeZone(
    val uuid: String?,
    val timeZone: String?,
    val latestTaskTag: TaskTagStatus?
) : b_2 {
    override fun write(protocol: f_2) {
        ADAPTER.write(protocol, this)
    }

    class Builder : c<TimeZone> {
        private var uuid: String? = null

        private var timeZone: String? = null

        private var latestTaskTag: TaskTagStatus? = null

        constructor()

        /**
         * Only references are copied, so latestTaskTag is the same instance as in source.
         */
        constructor(source: TimeZone) {
            this.uuid = source.uuid
            this.timeZone = source.timeZone
            this.latestTaskTag = source.latestTaskTag
        }

        fun uuid(uuid: String?) = apply { this.uuid = uuid }

        fun timeZone(timeZone: String?) = apply { this.timeZone = timeZone }

        fun latestTaskTag(latestTaskTag: TaskTagStatus?) = apply {
            this.latestTaskTag = latestTaskTag
        }

        override fun build() = TimeZone(
            uuid,
            timeZone,
            latestTaskTag
        )

        override fun reset() {
            this.uuid = null
            this.timeZone = null
            this.latestTaskTag = null
        }
    }

    companion object {
        @JvmField
        val ADAPTER: a_2<TimeZone, Builder> = TimeZoneAdapter()
    }

    class TimeZoneAdapter : a_2<TimeZone, Builder> {
        override fun write(protocol: f_2, struct: TimeZone) {
            protocol.K()
            // field types: 11 string, 12 struct
            struct.uuid?.let {
                protocol.w(11, 1)
                protocol.J(it)
                protocol.x()
            }
            struct.timeZone?.let {
                protocol.w(11, 2)
                protocol.J(it)
                protocol.x()
            }
            // The nested struct is written by its own adapter inside this field. The read side
            // must therefore hand the stream to TaskTagStatus.ADAPTER at the same point.
            struct.latestTaskTag?.let {
                protocol.w(12, 3)
                TaskTagStatus.ADAPTER.write(protocol, it)
                protocol.x()
            }
            protocol.y()
            protocol.L()
        }

        override fun read(protocol: f_2): TimeZone = read(protocol, Builder())

        override fun read(protocol: f_2, builder: Builder): TimeZone {
            protocol.s()
            while (true) {
                val fieldBegin = protocol.d()
                // field type 0 ends the struct; unknown fields are skipped
                when {
                    fieldBegin.a == 0.toByte() -> break
                    // Branches match id and type together, so fields may arrive in any order. A
                    // repeated id overwrites the earlier value.
                    fieldBegin.b.toInt() == 1 && fieldBegin.a == 11.toByte() -> builder.uuid(protocol.r())
                    fieldBegin.b.toInt() == 2 && fieldBegin.a == 11.toByte() -> builder.timeZone(protocol.r())
                    fieldBegin.b.toInt() == 3 && fieldBegin.a == 12.toByte() -> builder.latestTaskTag(TaskTagStatus.ADAPTER.read(protocol))
                    else -> androidx.constraintlayout.widget.i_2.x0(protocol, fieldBegin.a)
                }
                protocol.e()
            }
            protocol.t()
            return builder.build()
        }
    }
}
