/*
 * Carries a record of two optional strings (uuid, timeZone) and an optional nested TaskTagStatus,
 * and moves it to and from a Thrift protocol. The data class is the immutable value, Builder
 * collects fields while reading or editing, and TimeZoneAdapter does the wire work. Writing emits
 * the non-null fields in id order 1, 2, 3 and then the stop marker the reader's loop waits for.
 * The nested value's body is written and read by TaskTagStatus.ADAPTER inside this struct's field
 * 3 header.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

data class TimeZone(
    val uuid: String?,
    val timeZone: String?,
    val latestTaskTag: TaskTagStatus?
) : Struct {
    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }

    class Builder : StructBuilder<TimeZone> {
        private var uuid: String? = null

        private var timeZone: String? = null

        private var latestTaskTag: TaskTagStatus? = null

        constructor()

        /**
         * Copies all three fields, so a builder can start from an existing value and change only
         * some of them.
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

        /**
         * Never fails: every field may be null, so a builder with nothing set yields a value whose
         * three fields are all null.
         */
        override fun build() = TimeZone(
            uuid,
            timeZone,
            latestTaskTag
        )

        /**
         * Clears all three fields; without this a reused builder would carry values over from the
         * previous record.
         */
        override fun reset() {
            this.uuid = null
            this.timeZone = null
            this.latestTaskTag = null
        }
    }

    companion object {
        @JvmField
        val ADAPTER: Adapter<TimeZone, Builder> = TimeZoneAdapter()
    }

    class TimeZoneAdapter : Adapter<TimeZone, Builder> {
        override fun write(protocol: Protocol, struct: TimeZone) {
            protocol.writeStructBegin("TimeZone")
            // field types: 11 string, 12 struct
            struct.uuid?.let {
                // Each field is written only when non-null, so an absent value takes no bytes at
                // all and reads back as null.
                protocol.writeFieldBegin("uuid", 1, TType.STRING)
                protocol.writeString(it)
                protocol.writeFieldEnd()
            }
            struct.timeZone?.let {
                protocol.writeFieldBegin("timeZone", 2, TType.STRING)
                protocol.writeString(it)
                protocol.writeFieldEnd()
            }
            struct.latestTaskTag?.let {
                // The header marks field 3 as a struct, and the nested adapter writes the body
                // between this header and its end call.
                protocol.writeFieldBegin("latestTaskTag", 3, TType.STRUCT)
                TaskTagStatus.ADAPTER.write(protocol, it)
                protocol.writeFieldEnd()
            }
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }

        override fun read(protocol: Protocol): TimeZone = read(protocol, Builder())

        override fun read(protocol: Protocol, builder: Builder): TimeZone {
            protocol.readStructBegin()
            while (true) {
                val fieldBegin = protocol.readFieldBegin()
                // field type 0 ends the struct; unknown fields are skipped
                when {
                    fieldBegin.typeId == 0.toByte() -> break
                    // An id match alone is not enough: id 1, 2 or 3 with an unexpected type goes
                    // to the skip branch and the builder keeps its prior value.
                    fieldBegin.fieldId.toInt() == 1 && fieldBegin.typeId == 11.toByte() -> builder.uuid(protocol.readString())
                    fieldBegin.fieldId.toInt() == 2 && fieldBegin.typeId == 11.toByte() -> builder.timeZone(protocol.readString())
                    // Nested decoding is handed to TaskTagStatus.ADAPTER, which consumes the whole
                    // nested body before this loop reads the next field header.
                    fieldBegin.fieldId.toInt() == 3 && fieldBegin.typeId == 12.toByte() -> builder.latestTaskTag(TaskTagStatus.ADAPTER.read(protocol))
                    else -> ProtocolUtil.skip(protocol, fieldBegin.typeId)
                }
                protocol.readFieldEnd()
            }
            protocol.readStructEnd()
            return builder.build()
        }
    }
}
