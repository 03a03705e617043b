package net.garnelia.scale.thrift

import androidx.constraintlayout.widget.i_2
import serialization.Adapter
import serialization.MessageBuilder
import serialization.Struct
import wire.FieldMetadata
import wire.Protocol

/**
 * Null fields are omitted on write and stay null on read when absent.
 */
data class TimeSource(
        @JvmField val uuid: String?,
        @JvmField val host: String?,
        @JvmField val latestTaskTag: TaskTagStatus?
) : Struct {


    /**
     * reset() clears all three fields. The copy constructor shares the source's TaskTagStatus
     * instance rather than copying it.
     */
    class Builder() : MessageBuilder<TimeSource> {
        private var uuid: String? = null
        private var host: String? = null
        private var latestTaskTag: TaskTagStatus? = null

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
        override fun read(protocol: Protocol): TimeSource {
            return read(protocol, Builder())
        }

        // Thrift type codes: 0 stop, 11 string, 12 struct
        override fun read(protocol: Protocol, builder: Builder): TimeSource {
            // The loop follows the same rules as TaskTagStatus: it ends on type 0, the last
            // duplicate wins, and a mismatched type goes to i_2.x0.
            protocol.readStructBegin()
            while (true) {
                val field: FieldMetadata = protocol.readFieldBegin()
                if (field.type == 0.toByte()) break
                when (field.id.toInt()) {
                    1 -> if (field.type == 11.toByte()) {
                        builder.uuid(protocol.readString())
                    } else {
                        i_2.x0(protocol, field.type)
                    }
                    2 -> if (field.type == 11.toByte()) {
                        builder.host(protocol.readString())
                    } else {
                        i_2.x0(protocol, field.type)
                    }
                    // Type 12 is a nested struct. The nested adapter consumes everything up to and
                    // including its own stop field before readFieldEnd runs here.
                    3 -> if (field.type == 12.toByte()) {
                        // The nested struct is read with a fresh Builder, so a latestTaskTag
                        // already in the outer builder is replaced whole, not merged field by
                        // field.
                        builder.latestTaskTag(TaskTagStatus.ADAPTER.read(protocol))
                    } else {
                        i_2.x0(protocol, field.type)
                    }
                    // unknown field ids are skipped
                    else -> i_2.x0(protocol, field.type)
                }
                protocol.readFieldEnd()
            }
            protocol.readStructEnd()
            return builder.build()
        }

        override fun write(protocol: Protocol, struct: TimeSource) {
            protocol.writeStructBegin()
            if (struct.uuid != null) {
                protocol.writeFieldBegin(11, 1)
                protocol.writeString(struct.uuid)
                protocol.writeFieldEnd()
            }
            if (struct.host != null) {
                protocol.writeFieldBegin(11, 2)
                protocol.writeString(struct.host)
                protocol.writeFieldEnd()
            }
            if (struct.latestTaskTag != null) {
                protocol.writeFieldBegin(12, 3)
                // The nested write emits its own stop field and struct end before this field is
                // closed.
                TaskTagStatus.ADAPTER.write(protocol, struct.latestTaskTag)
                protocol.writeFieldEnd()
            }
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }
    }

    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }
}
