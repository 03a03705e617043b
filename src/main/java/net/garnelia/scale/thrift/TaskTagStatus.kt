/*
 * Holds one task tag's status record and moves it to and from a Thrift protocol through thrifty's
 * Struct and Adapter types. Decoding runs through TaskTagStatusAdapter.read, which walks the field
 * stream and feeds each recognised value into a Builder; build() then produces the immutable data
 * class. Encoding goes the other way: write() on the struct hands itself to the shared ADAPTER,
 * which emits each non-null property under a fixed field id and type, then a stop marker. Every
 * property is nullable, and null means the field is absent on the wire. The ids and type codes in
 * read and write must stay paired for values to survive a round trip.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.ThriftException
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.protocol.FieldMetadata
import com.microsoft.thrifty.util.ProtocolUtil
import java.io.Serializable

data class TaskTagStatus(
        @JvmField val taskTag: String?,
        @JvmField val progressPercent: Int?,
        @JvmField val state: TaskState?,
        @JvmField val formattedDescription: String?,
        @JvmField val descriptionParameters: List<String>?,
        @JvmField val formattedMessage: String?,
        @JvmField val messageParameters: List<String>?,
        @JvmField val objectUUID: String?,
        @JvmField val created: Long?,
        @JvmField val modified: Long?,
        @JvmField val completed: Long?,
        @JvmField val userID: String?,
        @JvmField val nodeUUIDs: List<String>?
) : Struct, Serializable {


    /**
     * A mutable staging area with no validation, so build() accepts any mix of nulls, including
     * all thirteen.
     */
    class Builder() : StructBuilder<TaskTagStatus> {
        private var taskTag: String? = null
        private var progressPercent: Int? = null
        private var state: TaskState? = null
        private var formattedDescription: String? = null
        private var descriptionParameters: List<String>? = null
        private var formattedMessage: String? = null
        private var messageParameters: List<String>? = null
        private var objectUUID: String? = null
        private var created: Long? = null
        private var modified: Long? = null
        private var completed: Long? = null
        private var userID: String? = null
        private var nodeUUIDs: List<String>? = null

        /**
         * Assigns references, so the three lists are the same objects the source holds, not
         * copies.
         */
        constructor(source: TaskTagStatus) : this() {
            this.taskTag = source.taskTag
            this.progressPercent = source.progressPercent
            this.state = source.state
            this.formattedDescription = source.formattedDescription
            this.descriptionParameters = source.descriptionParameters
            this.formattedMessage = source.formattedMessage
            this.messageParameters = source.messageParameters
            this.objectUUID = source.objectUUID
            this.created = source.created
            this.modified = source.modified
            this.completed = source.completed
            this.userID = source.userID
            this.nodeUUIDs = source.nodeUUIDs
        }

        /**
         * Each setter stores its argument and returns this so calls can chain; passing null clears
         * that field, which write later omits.
         */
        fun completed(completed: Long?): Builder {
            this.completed = completed
            return this
        }

        fun created(created: Long?): Builder {
            this.created = created
            return this
        }

        fun descriptionParameters(descriptionParameters: List<String>?): Builder {
            this.descriptionParameters = descriptionParameters
            return this
        }

        fun formattedDescription(formattedDescription: String?): Builder {
            this.formattedDescription = formattedDescription
            return this
        }

        fun formattedMessage(formattedMessage: String?): Builder {
            this.formattedMessage = formattedMessage
            return this
        }

        fun messageParameters(messageParameters: List<String>?): Builder {
            this.messageParameters = messageParameters
            return this
        }

        fun modified(modified: Long?): Builder {
            this.modified = modified
            return this
        }

        fun nodeUUIDs(nodeUUIDs: List<String>?): Builder {
            this.nodeUUIDs = nodeUUIDs
            return this
        }

        fun objectUUID(objectUUID: String?): Builder {
            this.objectUUID = objectUUID
            return this
        }

        fun progressPercent(progressPercent: Int?): Builder {
            this.progressPercent = progressPercent
            return this
        }

        /**
         * Returns all thirteen fields to null. A Builder reused for read(protocol, builder)
         * without this keeps old values for any field the next message lacks.
         */
        override fun reset() {
            this.taskTag = null
            this.progressPercent = null
            this.state = null
            this.formattedDescription = null
            this.descriptionParameters = null
            this.formattedMessage = null
            this.messageParameters = null
            this.objectUUID = null
            this.created = null
            this.modified = null
            this.completed = null
            this.userID = null
            this.nodeUUIDs = null
        }

        fun state(state: TaskState?): Builder {
            this.state = state
            return this
        }

        fun taskTag(taskTag: String?): Builder {
            this.taskTag = taskTag
            return this
        }

        fun userID(userID: String?): Builder {
            this.userID = userID
            return this
        }

        /**
         * Arguments are positional, and created, modified and completed are all Long?, so a
         * reordering here would compile and silently swap timestamps.
         */
        override fun build(): TaskTagStatus {
            return TaskTagStatus(this.taskTag, this.progressPercent,
                    this.state, this.formattedDescription, this.descriptionParameters,
                    this.formattedMessage, this.messageParameters, this.objectUUID, this.created,
                    this.modified, this.completed, this.userID, this.nodeUUIDs)
        }
    }

    companion object {
        /**
         * One adapter instance serves every call; TaskTagStatusAdapter has no fields, so calls
         * share no state through it.
         */
        @JvmField
        val ADAPTER: Adapter<TaskTagStatus, Builder> = TaskTagStatusAdapter()
    }

    class TaskTagStatusAdapter : Adapter<TaskTagStatus, Builder> {
        /**
         * A fresh Builder means the result holds only fields present in this message; every other
         * property is null.
         */
        override fun read(protocol: Protocol): TaskTagStatus {
            return read(protocol, Builder())
        }

        // Thrift type codes: 0 stop, 8 i32, 10 i64, 11 string, 15 list
        override fun read(protocol: Protocol, builder: Builder): TaskTagStatus {
            // readStructBegin here and readStructEnd after the loop bracket the struct. A
            // caller-supplied builder keeps whatever it already held for fields the message does
            // not carry.
            protocol.readStructBegin()
            while (true) {
                val field: FieldMetadata = protocol.readFieldBegin()
                // The check is on the type, not the id: a header of type 0 ends the struct
                // whatever id it carries.
                if (field.typeId == 0.toByte()) break
                // A repeated field id overwrites the earlier value, so the last occurrence wins. A
                // known id with an unexpected type goes to ProtocolUtil.skip instead of being read, and that
                // builder field is left unchanged.
                when (field.fieldId.toInt()) {
                    1 -> if (field.typeId == 11.toByte()) {
                        builder.taskTag(protocol.readString())
                    } else {
                        ProtocolUtil.skip(protocol, field.typeId)
                    }
                    // Read as a raw 32-bit integer with no range check, so values above 100 or
                    // below 0 come through unchanged.
                    2 -> if (field.typeId == 8.toByte()) {
                        builder.progressPercent(protocol.readI32())
                    } else {
                        ProtocolUtil.skip(protocol, field.typeId)
                    }
                    3 -> if (field.typeId == 8.toByte()) {
                        // The raw wire integer, which TaskState.findByValue maps to an enum
                        // constant.
                        var temp = protocol.readI32()
                        // An enum value that TaskState does not define aborts the whole read with
                        // ThriftException rather than leaving state null.
                        builder.state(TaskState.findByValue(temp) ?: throw ThriftException(ThriftException.Kind.PROTOCOL_ERROR, "Unexpected value for enum type TaskState: $temp"))
                    } else {
                        ProtocolUtil.skip(protocol, field.typeId)
                    }
                    4 -> if (field.typeId == 11.toByte()) {
                        builder.formattedDescription(protocol.readString())
                    } else {
                        ProtocolUtil.skip(protocol, field.typeId)
                    }
                    5 -> if (field.typeId == 15.toByte()) {
                        // Capacity comes from the declared size, and each element is read as a
                        // string. A list of size 0 yields an empty, non-null list, unlike a
                        // missing field, which leaves the property null.
                        val listMetadata = protocol.readListBegin()
                        val temp = ArrayList<String>(listMetadata.size)
                        for (index in 0 until listMetadata.size) {
                            temp.add(protocol.readString())
                        }
                        protocol.readListEnd()
                        builder.descriptionParameters(temp)
                    } else {
                        ProtocolUtil.skip(protocol, field.typeId)
                    }
                    6 -> if (field.typeId == 11.toByte()) {
                        builder.formattedMessage(protocol.readString())
                    } else {
                        ProtocolUtil.skip(protocol, field.typeId)
                    }
                    7 -> if (field.typeId == 15.toByte()) {
                        val listMetadata = protocol.readListBegin()
                        val temp = ArrayList<String>(listMetadata.size)
                        for (index in 0 until listMetadata.size) {
                            temp.add(protocol.readString())
                        }
                        protocol.readListEnd()
                        builder.messageParameters(temp)
                    } else {
                        ProtocolUtil.skip(protocol, field.typeId)
                    }
                    8 -> if (field.typeId == 11.toByte()) {
                        builder.objectUUID(protocol.readString())
                    } else {
                        ProtocolUtil.skip(protocol, field.typeId)
                    }
                    // The three timestamps, ids 9 to 11, are taken as raw 64-bit values with no
                    // unit conversion.
                    9 -> if (field.typeId == 10.toByte()) {
                        builder.created(protocol.readI64())
                    } else {
                        ProtocolUtil.skip(protocol, field.typeId)
                    }
                    10 -> if (field.typeId == 10.toByte()) {
                        builder.modified(protocol.readI64())
                    } else {
                        ProtocolUtil.skip(protocol, field.typeId)
                    }
                    11 -> if (field.typeId == 10.toByte()) {
                        builder.completed(protocol.readI64())
                    } else {
                        ProtocolUtil.skip(protocol, field.typeId)
                    }
                    12 -> if (field.typeId == 11.toByte()) {
                        builder.userID(protocol.readString())
                    } else {
                        ProtocolUtil.skip(protocol, field.typeId)
                    }
                    13 -> if (field.typeId == 15.toByte()) {
                        val listMetadata = protocol.readListBegin()
                        val temp = ArrayList<String>(listMetadata.size)
                        for (index in 0 until listMetadata.size) {
                            temp.add(protocol.readString())
                        }
                        protocol.readListEnd()
                        builder.nodeUUIDs(temp)
                    } else {
                        ProtocolUtil.skip(protocol, field.typeId)
                    }
                    // unknown field ids are skipped
                    else -> ProtocolUtil.skip(protocol, field.typeId)
                }
                // This runs after every field, including those handed to ProtocolUtil.skip, so each
                // readFieldBegin is paired with an end.
                protocol.readFieldEnd()
            }
            protocol.readStructEnd()
            return builder.build()
        }

        /**
         * Fields go out in id order 1 to 13, and a null property writes nothing at all, not even a
         * header, so the reader leaves it null.
         */
        override fun write(protocol: Protocol, struct: TaskTagStatus) {
            protocol.writeStructBegin("TaskTagStatus")
            if (struct.taskTag != null) {
                protocol.writeFieldBegin("taskTag", 1, TType.STRING)
                protocol.writeString(struct.taskTag)
                protocol.writeFieldEnd()
            }
            if (struct.progressPercent != null) {
                protocol.writeFieldBegin("progressPercent", 2, TType.I32)
                protocol.writeI32(struct.progressPercent)
                protocol.writeFieldEnd()
            }
            if (struct.state != null) {
                protocol.writeFieldBegin("state", 3, TType.I32)
                // Only the enum's numeric value is sent; read turns it back into a constant
                // through findByValue and throws if that number is undefined.
                protocol.writeI32(struct.state.value)
                protocol.writeFieldEnd()
            }
            if (struct.formattedDescription != null) {
                protocol.writeFieldBegin("formattedDescription", 4, TType.STRING)
                protocol.writeString(struct.formattedDescription)
                protocol.writeFieldEnd()
            }
            if (struct.descriptionParameters != null) {
                protocol.writeFieldBegin("descriptionParameters", 5, TType.LIST)
                // The header carries element type 11 (string) and the count; the count must equal
                // the number of writeString calls that follow. An empty list writes a header with
                // size 0 and reads back as an empty list.
                protocol.writeListBegin(11, struct.descriptionParameters.size)
                for (item in struct.descriptionParameters) {
                    protocol.writeString(item)

                }
                protocol.writeListEnd()
                protocol.writeFieldEnd()
            }
            if (struct.formattedMessage != null) {
                protocol.writeFieldBegin("formattedMessage", 6, TType.STRING)
                protocol.writeString(struct.formattedMessage)
                protocol.writeFieldEnd()
            }
            if (struct.messageParameters != null) {
                protocol.writeFieldBegin("messageParameters", 7, TType.LIST)
                protocol.writeListBegin(11, struct.messageParameters.size)
                for (item in struct.messageParameters) {
                    protocol.writeString(item)

                }
                protocol.writeListEnd()
                protocol.writeFieldEnd()
            }
            if (struct.objectUUID != null) {
                protocol.writeFieldBegin("objectUUID", 8, TType.STRING)
                protocol.writeString(struct.objectUUID)
                protocol.writeFieldEnd()
            }
            if (struct.created != null) {
                protocol.writeFieldBegin("created", 9, TType.I64)
                protocol.writeI64(struct.created)
                protocol.writeFieldEnd()
            }
            if (struct.modified != null) {
                protocol.writeFieldBegin("modified", 10, TType.I64)
                protocol.writeI64(struct.modified)
                protocol.writeFieldEnd()
            }
            if (struct.completed != null) {
                protocol.writeFieldBegin("completed", 11, TType.I64)
                protocol.writeI64(struct.completed)
                protocol.writeFieldEnd()
            }
            if (struct.userID != null) {
                protocol.writeFieldBegin("userID", 12, TType.STRING)
                protocol.writeString(struct.userID)
                protocol.writeFieldEnd()
            }
            if (struct.nodeUUIDs != null) {
                protocol.writeFieldBegin("nodeUUIDs", 13, TType.LIST)
                protocol.writeListBegin(11, struct.nodeUUIDs.size)
                for (item in struct.nodeUUIDs) {
                    protocol.writeString(item)

                }
                protocol.writeListEnd()
                protocol.writeFieldEnd()
            }
            // The stop marker is what the read loop breaks on. Without it a reader would go on
            // consuming whatever bytes follow as field headers.
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }
    }

    /**
     * Delegates to the shared ADAPTER, so encoding rules live in one place for both entry points.
     */
    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }
}
