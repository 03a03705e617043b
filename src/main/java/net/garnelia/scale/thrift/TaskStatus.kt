/*
 * Holds a task's status record of eleven optional fields and converts it to and from a Thrift
 * Protocol stream. Writing goes from TaskStatus.write to the shared ADAPTER, which emits each
 * non-null field in ascending field-id order and then a stop marker. Reading runs the adapter's
 * loop, which feeds each recognised field into a Builder until it reaches the stop marker, and
 * then calls build. Builder is the only mutable holder of values; it can start empty, be copied
 * from an existing TaskStatus, or be reset and reused. A null field means the field is absent on
 * the wire, so an absent field reads back as null.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.ThriftException
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

/**
 * Every property is nullable, and null stands for "not sent". Because this is a data class, equals
 * and hashCode compare the two parameter lists by content, not by identity.
 */
data class TaskStatus (
	@JvmField val taskID: String?,
	@JvmField val taskTag: String?,
	@JvmField val opcode: Int?,
	@JvmField val state: TaskState?,
	@JvmField val formattedDescription: String?,
	@JvmField val descriptionParameters: MutableList<String>?,
	@JvmField val formattedMessage: String?,
	@JvmField val messageParameters: MutableList<String>?,
	@JvmField val created: Long?,
	@JvmField val modified: Long?,
	@JvmField val completed: Long?

) : Struct {

	/**
	 * Delegates to the shared ADAPTER, so writing the struct directly and writing it through the
	 * adapter give identical bytes.
	 */
	override fun write(protocol: Protocol) {
		ADAPTER.write(protocol, this)
	}

	// Field type ids: 0 stop, 8 i32, 10 i64, 11 string, 15 list
	class TaskStatusAdapter : Adapter<TaskStatus, Builder> {

		/**
		 * The builder is not reset before reading, so values already in it survive for any field
		 * the stream leaves out. For example, Builder(existing) followed by a stream that holds
		 * only field 3 yields a copy of existing with just opcode replaced. If a field id appears
		 * twice, the later value overwrites the earlier one.
		 */
		override fun read(protocol: Protocol, builder: Builder): TaskStatus = with(protocol) {
			readStructBegin()
			while (true) {
				val tag = readFieldBegin()
				val fieldTypeId = tag.typeId
				if (fieldTypeId == 0.toByte()) {
					break
				} else {
					// An unknown id, or a known id with an unexpected type, goes to ProtocolUtil.skip and no
					// setter is called, so that field keeps the builder's earlier value.
					when (tag.fieldId.toInt()) {
						1 -> {
							if (fieldTypeId == 11.toByte()) {
								builder.taskID(readString())
							} else {
								ProtocolUtil.skip(protocol, fieldTypeId)
							}
						}
						2 -> {
							if (fieldTypeId == 11.toByte()) {
								builder.taskTag(readString())
							} else {
								ProtocolUtil.skip(protocol, fieldTypeId)
							}
						}
						3 -> {
							if (fieldTypeId == 8.toByte()) {
								builder.opcode(readI32())
							} else {
								ProtocolUtil.skip(protocol, fieldTypeId)
							}
						}
						4 -> {
							if (fieldTypeId == 8.toByte()) {
								val value = readI32()
								// An unknown enum number fails the whole read with
								// ThriftException instead of leaving state null.
								val state = TaskState.findByValue(value)
										?: throw ThriftException(ThriftException.Kind.PROTOCOL_ERROR, "Unexpected value for enum type TaskState: $value")
								builder.state(state)
							} else {
								ProtocolUtil.skip(protocol, fieldTypeId)
							}
						}
						5 -> {
							if (fieldTypeId == 11.toByte()) {
								builder.formattedDescription(readString())
							} else {
								ProtocolUtil.skip(protocol, fieldTypeId)
							}
						}
						6 -> {
							if (fieldTypeId == 15.toByte()) {
								// Only the size from the list header is used, and exactly that
								// many elements are read as strings. A size of 0 gives an empty,
								// non-null list, which differs from an absent field that leaves
								// the value null.
								val descriptionList = readListBegin()
								builder.descriptionParameters(MutableList(descriptionList.size) { readString() })
								readListEnd()
							} else {
								ProtocolUtil.skip(protocol, fieldTypeId)
							}
						}
						7 -> {
							if (fieldTypeId == 11.toByte()) {
								builder.formattedMessage(readString())
							} else {
								ProtocolUtil.skip(protocol, fieldTypeId)
							}
						}
						8 -> {
							if (fieldTypeId == 15.toByte()) {
								val messageList = readListBegin()
								builder.messageParameters(MutableList(messageList.size) { readString() })
								readListEnd()
							} else {
								ProtocolUtil.skip(protocol, fieldTypeId)
							}
						}
						9 -> {
							if (fieldTypeId == 10.toByte()) {
								builder.created(readI64())
							} else {
								ProtocolUtil.skip(protocol, fieldTypeId)
							}
						}
						10 -> {
							if (fieldTypeId == 10.toByte()) {
								builder.modified(readI64())
							} else {
								ProtocolUtil.skip(protocol, fieldTypeId)
							}
						}
						11 -> {
							if (fieldTypeId == 10.toByte()) {
								builder.completed(readI64())
							} else {
								ProtocolUtil.skip(protocol, fieldTypeId)
							}
						}
						else -> {
							ProtocolUtil.skip(protocol, fieldTypeId)
						}
					}
				}
				// Runs after every field, including those handed to ProtocolUtil.skip.
				readFieldEnd()
			}
			readStructEnd()
			// No field is checked for presence, so any mix of nulls builds successfully.
			return builder.build()
		}

		/**
		 * Starts from an empty builder, so every field missing from the stream comes back null.
		 */
		override fun read(protocol: Protocol): TaskStatus = read(protocol, Builder())

		/**
		 * Fields are written in ascending id order, and null fields are omitted. state goes out as
		 * its numeric value and comes back through TaskState.findByValue in read, so a round trip
		 * through read gives an equal TaskStatus.
		 */
		override fun write(protocol: Protocol, struct: TaskStatus) = with(protocol) {
			writeStructBegin("TaskStatus")
			if (struct.taskID != null) {
				writeFieldBegin("taskID", 1, TType.STRING)
				writeString(struct.taskID)
				writeFieldEnd()
			}
			if (struct.taskTag != null) {
				writeFieldBegin("taskTag", 2, TType.STRING)
				writeString(struct.taskTag)
				writeFieldEnd()
			}
			if (struct.opcode != null) {
				writeFieldBegin("opcode", 3, TType.I32)
				writeI32(struct.opcode)
				writeFieldEnd()
			}
			if (struct.state != null) {
				writeFieldBegin("state", 4, TType.I32)
				writeI32(struct.state.value)
				writeFieldEnd()
			}
			if (struct.formattedDescription != null) {
				writeFieldBegin("formattedDescription", 5, TType.STRING)
				writeString(struct.formattedDescription)
				writeFieldEnd()
			}
			if (struct.descriptionParameters != null) {
				writeFieldBegin("descriptionParameters", 6, TType.LIST)
				// Element type 11 (string) matches the readString calls on the read side. The size
				// is written before the elements, so ["a", "b"] writes a header of (11, 2)
				// followed by two strings.
				writeListBegin(11, struct.descriptionParameters.size)
				for (parameter in struct.descriptionParameters) {
					writeString(parameter)
				}
				writeListEnd()
				writeFieldEnd()
			}
			if (struct.formattedMessage != null) {
				writeFieldBegin("formattedMessage", 7, TType.STRING)
				writeString(struct.formattedMessage)
				writeFieldEnd()
			}
			if (struct.messageParameters != null) {
				writeFieldBegin("messageParameters", 8, TType.LIST)
				writeListBegin(11, struct.messageParameters.size)
				for (parameter in struct.messageParameters) {
					writeString(parameter)
				}
				writeListEnd()
				writeFieldEnd()
			}
			if (struct.created != null) {
				writeFieldBegin("created", 9, TType.I64)
				writeI64(struct.created)
				writeFieldEnd()
			}
			if (struct.modified != null) {
				writeFieldBegin("modified", 10, TType.I64)
				writeI64(struct.modified)
				writeFieldEnd()
			}
			if (struct.completed != null) {
				writeFieldBegin("completed", 11, TType.I64)
				writeI64(struct.completed)
				writeFieldEnd()
			}
			// The stop marker is type id 0, which is the value that ends read's loop.
			writeFieldStop()
			writeStructEnd()
		}

	}

	companion object {
		/**
		 * A single adapter instance serves all callers. The adapter class declares no fields, so
		 * calls do not share per-read state through it.
		 */
		@JvmField
		val ADAPTER: Adapter<TaskStatus, Builder> =
				TaskStatusAdapter()
	}

	/**
	 * Each setter accepts null to clear its field and returns this builder so calls can be
	 * chained.
	 */
	class Builder : StructBuilder<TaskStatus> {
		private var taskID: String?
		private var taskTag: String?
		private var opcode: Int?
		private var state: TaskState?
		private var formattedDescription: String?
		private var descriptionParameters: MutableList<String>?
		private var formattedMessage: String?
		private var messageParameters: MutableList<String>?
		private var created: Long?
		private var modified: Long?
		private var completed: Long?

		constructor() {
			this.taskID = null
			this.taskTag = null
			this.opcode = null
			this.state = null
			this.formattedDescription = null
			this.descriptionParameters = null
			this.formattedMessage = null
			this.messageParameters = null
			this.created = null
			this.modified = null
			this.completed = null
		}

		/**
		 * Only references are copied, so descriptionParameters and messageParameters are the same
		 * MutableList objects as in source. A change made through one is visible in the other and
		 * in anything built from it.
		 */
		constructor(source: TaskStatus) {
			this.taskID = source.taskID
			this.taskTag = source.taskTag
			this.opcode = source.opcode
			this.state = source.state
			this.formattedDescription = source.formattedDescription
			this.descriptionParameters = source.descriptionParameters
			this.formattedMessage = source.formattedMessage
			this.messageParameters = source.messageParameters
			this.created = source.created
			this.modified = source.modified
			this.completed = source.completed
		}

		fun taskID(taskID: String?): Builder = apply {
			this.taskID = taskID
		}

		fun taskTag(taskTag: String?): Builder = apply {
			this.taskTag = taskTag
		}

		fun opcode(opcode: Int?): Builder = apply {
			this.opcode = opcode
		}

		fun state(state: TaskState?): Builder = apply {
			this.state = state
		}

		fun formattedDescription(formattedDescription: String?): Builder = apply {
			this.formattedDescription = formattedDescription
		}

		fun descriptionParameters(descriptionParameters: MutableList<String>?): Builder = apply {
			this.descriptionParameters = descriptionParameters
		}

		fun formattedMessage(formattedMessage: String?): Builder = apply {
			this.formattedMessage = formattedMessage
		}

		fun messageParameters(messageParameters: MutableList<String>?): Builder = apply {
			this.messageParameters = messageParameters
		}

		fun created(created: Long?): Builder = apply {
			this.created = created
		}

		fun modified(modified: Long?): Builder = apply {
			this.modified = modified
		}

		fun completed(completed: Long?): Builder = apply {
			this.completed = completed
		}

		/**
		 * Returns the builder to the same all-null state as the no-argument constructor, so it can
		 * be reused with read(protocol, builder) without carrying over earlier values.
		 */
		override fun reset() {
			this.taskID = null
			this.taskTag = null
			this.opcode = null
			this.state = null
			this.formattedDescription = null
			this.descriptionParameters = null
			this.formattedMessage = null
			this.messageParameters = null
			this.created = null
			this.modified = null
			this.completed = null
		}

		/**
		 * Arguments follow the constructor order. Each call returns a new TaskStatus, but its
		 * lists are the same objects the builder holds.
		 */
		override fun build(): TaskStatus = TaskStatus(
				taskID, taskTag, opcode, state, formattedDescription, descriptionParameters, formattedMessage, messageParameters, created, modified, completed)
	}
}
