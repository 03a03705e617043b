/*
 * Holds two optional strings, a task tag and a created UUID, as a Thrift struct and converts it to
 * and from a protocol stream. The adapter reads fields 1 and 2 into a Builder until the stop
 * marker and then builds the result. Write emits each non-null string in id order and then a stop
 * marker, so a null field is absent on the wire and reads back as null.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

/**
 * Both fields are nullable and have no defaults, so Result(null, null) is valid and writes only
 * the stop marker.
 */
data class Result(
    @JvmField val taskTag: String?,
    @JvmField val createdUUID: String?,
) : Struct {
    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }

    override fun toString(): String =
        "Result(taskTag=$taskTag, createdUUID=$createdUUID)"

    class ResultAdapter : Adapter<Result, Builder> {
        override fun read(protocol: Protocol): Result = read(protocol, Builder())

        /**
         * The builder is not reset first, so values it already holds survive when the stream lacks
         * that field; a repeated field id keeps the last string read.
         */
        override fun read(protocol: Protocol, builder: Builder): Result {
            protocol.readStructBegin()
            while (true) {
                val field = protocol.readFieldBegin()
                // A type id of 0 ends the struct
                if (field.typeId.toInt() == 0) {
                    protocol.readStructEnd()
                    return builder.build()
                }
                // Unknown fields and fields of an unexpected type are skipped
                when (field.fieldId.toInt()) {
                    1 -> {
                        // Type id 11 is Thrift's STRING; a field 1 sent with another type is
                        // skipped.
                        if (field.typeId.toInt() == 11) {
                            builder.taskTag(protocol.readString())
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId)
                        }
                    }
                    2 -> {
                        if (field.typeId.toInt() == 11) {
                            builder.createdUUID(protocol.readString())
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId)
                        }
                    }
                    else -> ProtocolUtil.skip(protocol, field.typeId)
                }
                protocol.readFieldEnd()
            }
        }

        override fun write(protocol: Protocol, struct: Result) {
            protocol.writeStructBegin("Result")
            if (struct.taskTag != null) {
                protocol.writeFieldBegin("taskTag", 1, TType.STRING)
                protocol.writeString(struct.taskTag)
                protocol.writeFieldEnd()
            }
            if (struct.createdUUID != null) {
                protocol.writeFieldBegin("createdUUID", 2, TType.STRING)
                protocol.writeString(struct.createdUUID)
                protocol.writeFieldEnd()
            }
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }
    }

    /**
     * Unlike the secure port builder, this builder starts every field at null and resets every
     * field to null.
     */
    class Builder() : StructBuilder<Result> {
        private var taskTag: String? = null
        private var createdUUID: String? = null

        /**
         * Copies an existing Result, so one field can be replaced before build().
         */
        constructor(source: Result) : this() {
            taskTag = source.taskTag
            createdUUID = source.createdUUID
        }

        fun taskTag(taskTag: String?) = apply {
            this.taskTag = taskTag
        }

        fun createdUUID(createdUUID: String?) = apply {
            this.createdUUID = createdUUID
        }

        override fun build(): Result = Result(
            taskTag = taskTag,
            createdUUID = createdUUID
        )

        override fun reset() {
            taskTag = null
            createdUUID = null
        }
    }

    /**
     * Shared adapter instance, used by write() and by readers.
     */
    companion object {
        @JvmField
        val ADAPTER: Adapter<Result, Builder> = ResultAdapter()
    }
}
