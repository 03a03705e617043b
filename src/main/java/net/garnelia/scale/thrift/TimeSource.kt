/*
 * Describes a time source as a uuid and host with an optional nested TaskTagStatus, and serializes
 * it as a Thrift struct. Builder collects the values. TimeSourceAdapter reads and writes fields 1
 * to 3, handing the nested status to TaskTagStatus.ADAPTER in both directions. A null property is
 * an absent field on both paths.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.protocol.FieldMetadata
import com.microsoft.thrifty.util.ProtocolUtil

/**
 * Field ids follow declaration order: uuid 1, host 2, latestTaskTag 3.
 */
data class TimeSource(
        @JvmField val uuid: String?,
        @JvmField val host: String?,
        @JvmField val latestTaskTag: TaskTagStatus?
) : Struct {


    class Builder() : StructBuilder<TimeSource> {
        private var uuid: String? = null
        private var host: String? = null
        private var latestTaskTag: TaskTagStatus? = null

        /**
         * The nested TaskTagStatus is shared by reference; its own properties are vals.
         */
        constructor(source: TimeSource) : this() {
            this.uuid = source.uuid
            this.host = source.host
            this.latestTaskTag = source.latestTaskTag
        }

        fun host(host: String?): Builder {
            this.host = host
            return this
        }

        fun latestTaskTag(latestTaskTag: TaskTagStatus?): Builder {
            this.latestTaskTag = latestTaskTag
            return this
        }

        /**
         * Clears all three fields so a reused Builder does not carry values into the next read.
         */
        override fun reset() {
            this.uuid = null
            this.host = null
            this.latestTaskTag = null
        }

        fun uuid(uuid: String?): Builder {
            this.uuid = uuid
            return this
        }

        override fun build(): TimeSource {
            return TimeSource(this.uuid, this.host,
                    this.latestTaskTag)
        }
    }

    companion object {
        @JvmField
        val ADAPTER: Adapter<TimeSource, Builder> = TimeSourceAdapter()
    }

    class TimeSourceAdapter : Adapter<TimeSource, Builder> {
        /**
         * A fresh Builder, so any field missing from the message stays null.
         */
        override fun read(protocol: Protocol): TimeSource {
            return read(protocol, Builder())
        }

        // Thrift type codes: 0 stop, 11 string, 12 struct
        override fun read(protocol: Protocol, builder: Builder): TimeSource {
            // The loop follows the same rules as TaskTagStatus: it ends on type 0, the last
            // duplicate wins, and a mismatched type goes to ProtocolUtil.skip.
            protocol.readStructBegin()
            while (true) {
                val field: FieldMetadata = protocol.readFieldBegin()
                if (field.typeId == 0.toByte()) break
                when (field.fieldId.toInt()) {
                    1 -> if (field.typeId == 11.toByte()) {
                        builder.uuid(protocol.readString())
                    } else {
                        ProtocolUtil.skip(protocol, field.typeId)
                    }
                    2 -> if (field.typeId == 11.toByte()) {
                        builder.host(protocol.readString())
                    } else {
                        ProtocolUtil.skip(protocol, field.typeId)
                    }
                    3 -> if (field.typeId == 12.toByte()) {
                        // The nested adapter consumes the inner struct's begin, fields, stop
                        // marker and end before this loop calls readFieldEnd. A ThriftException it
                        // raises for an undefined TaskState aborts this outer read too.
                        builder.latestTaskTag(TaskTagStatus.ADAPTER.read(protocol))
                    } else {
                        ProtocolUtil.skip(protocol, field.typeId)
                    }
                    // unknown field ids are skipped
                    else -> ProtocolUtil.skip(protocol, field.typeId)
                }
                protocol.readFieldEnd()
            }
            protocol.readStructEnd()
            return builder.build()
        }

        /**
         * Writes ids 1 to 3 in order and skips nulls, then writes the stop marker the reader
         * breaks on.
         */
        override fun write(protocol: Protocol, struct: TimeSource) {
            protocol.writeStructBegin("TimeSource")
            if (struct.uuid != null) {
                protocol.writeFieldBegin("uuid", 1, TType.STRING)
                protocol.writeString(struct.uuid)
                protocol.writeFieldEnd()
            }
            if (struct.host != null) {
                protocol.writeFieldBegin("host", 2, TType.STRING)
                protocol.writeString(struct.host)
                protocol.writeFieldEnd()
            }
            if (struct.latestTaskTag != null) {
                protocol.writeFieldBegin("latestTaskTag", 3, TType.STRUCT)
                // Emits the inner struct's begin, fields, stop and end between this field's begin
                // and end, matching what the nested read consumes.
                TaskTagStatus.ADAPTER.write(protocol, struct.latestTaskTag)
                protocol.writeFieldEnd()
            }
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }
    }

    /**
     * Delegates to the shared ADAPTER, like TaskTagStatus.write.
     */
    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }
}
