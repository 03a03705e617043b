package net.garnelia.scale.thrift

import androidx.constraintlayout.widget.i_2
import l3.MissingResultException
import u2.Adapter2
import u2.MessageBuilder
import u2.Struct
import v2.Protocol

/**
 * Every field is nullable. Write leaves out null fields, and read leaves fields missing from the
 * input as null, so a null comes back as "not sent" rather than as a default value.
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

	override fun write(protocol: Protocol) {
		ADAPTER.write(protocol, this)
	}

	// Field type ids: 0 stop, 8 i32, 10 i64, 11 string, 15 list
	class TaskStatusAdapter : Adapter2<TaskStatus, Builder> {

		/**
		 * Fills the builder that is passed in. A field missing from the input keeps whatever the
		 * builder already held, so pass a fresh or reset builder for a clean result. If an id
		 * appears twice, the later value wins.
		 */
		override fun read(protocol: Protocol, builder: Builder): TaskStatus = with(protocol) {
			readStructBegin()
			while (true) {
				val tag = readFieldBegin()
				val fieldTypeId = tag.type
				// The stop marker ends the struct before readFieldEnd is called, matching write,
				// which emits the stop with no field end.
				if (fieldTypeId == 0.toByte()) {
					break
				} else {
					// An unknown id, or a known id with an unexpected type, goes to i_2.x0 and no
					// setter is called, so that field keeps the builder's earlier value.
					when (tag.id.toInt()) {
						1 -> {
							if (fieldTypeId == 11.toByte()) {
								builder.taskID(readString())
							} else {
								i_2.x0(protocol, fieldTypeId)
							}
						}
						2 -> {
							if (fieldTypeId == 11.toByte()) {
								builder.taskTag(readString())
							} else {
								i_2.x0(protocol, fieldTypeId)
							}
						}
						3 -> {
							if (fieldTypeId == 8.toByte()) {
								builder.opcode(readI32())
							} else {
								i_2.x0(protocol, fieldTypeId)
							}
						}
						4 -> {
							if (fieldTypeId == 8.toByte()) {
								val value = readI32()
								// An unknown enum number fails the whole read with
								// MissingResultException instead of leaving state null.
								val state = TaskState.findByValue(value)
										?: throw MissingResultException("Unexpected value for enum type TaskState: $value")
								builder.state(state)
							} else {
								i_2.x0(protocol, fieldTypeId)
							}
						}
						5 -> {
							if (fieldTypeId == 11.toByte()) {
								builder.formattedDescription(readString())
							} else {
								i_2.x0(protocol, fieldTypeId)
							}
						}
						6 -> {
							if (fieldTypeId == 15.toByte()) {
								val descriptionList = readListBegin()
								// Elements are read in order, one for each entry in the declared
								// size. A size of 0 gives an empty list, not null.
								builder.descriptionParameters(MutableList(descriptionList.size) { readString() })
								readListEnd()
							} else {
								i_2.x0(protocol, fieldTypeId)
							}
						}
						7 -> {
							if (fieldTypeId == 11.toByte()) {
								builder.formattedMessage(readString())
							} else {
								i_2.x0(protocol, fieldTypeId)
							}
						}
						8 -> {
							if (fieldTypeId == 15.toByte()) {
								val messageList = readListBegin()
								builder.messageParameters(MutableList(messageList.size) { readString() })
								readListEnd()
							} else {
								i_2.x0(protocol, fieldTypeId)
							}
						}
						9 -> {
							if (fieldTypeId == 10.toByte()) {
								builder.created(readI64())
							} else {
								i_2.x0(protocol, fieldTypeId)
							}
						}
						10 -> {
							if (fieldTypeId == 10.toByte()) {
								builder.modified(readI64())
							} else {
								i_2.x0(protocol, fieldTypeId)
							}
						}
						11 -> {
							if (fieldTypeId == 10.toByte()) {
								builder.completed(readI64())
							} else {
								i_2.x0(protocol, fieldTypeId)
							}
						}
						else -> {
							i_2.x0(protocol, fieldTypeId)
						}
					}
				}
				// Runs after every field, including those handed to i_2.x0.
				readFieldEnd()
			}
			readStructEnd()
			return builder.build()
		}

		/**
		 * Uses a new builder on each call, so no values carry over between reads.
		 */
		override fun read(protocol: Protocol): TaskStatus = read(protocol, Builder())

		/**
		 * writeFieldBegin takes the type id first and the field id second, so (11, 1) is string
		 * field 1. Each pair here must match a branch in read.
		 */
		override fun write(protocol: Protocol, struct: TaskStatus) = with(protocol) {
			writeStructBegin()
			if (struct.taskID != null) {
				writeFieldBegin(11, 1)
				writeString(struct.taskID)
				writeFieldEnd()
			}
			if (struct.taskTag != null) {
				writeFieldBegin(11, 2)
				writeString(struct.taskTag)
				writeFieldEnd()
			}
			if (struct.opcode != null) {
				writeFieldBegin(8, 3)
				writeI32(struct.opcode)
				writeFieldEnd()
			}
			if (struct.state != null) {
				writeFieldBegin(8, 4)
				writeI32(struct.state.value)
				writeFieldEnd()
			}
			if (struct.formattedDescription != null) {
				writeFieldBegin(11, 5)
				writeString(struct.formattedDescription)
				writeFieldEnd()
			}
			if (struct.descriptionParameters != null) {
				writeFieldBegin(15, 6)
				// Element type 11 is string. The count is taken before the loop, so the list must
				// not change while it is being written.
				writeListBegin(11, struct.descriptionParameters.size)
				for (parameter in struct.descriptionParameters) {
					writeString(parameter)
				}
				writeListEnd()
				writeFieldEnd()
			}
			if (struct.formattedMessage != null) {
				writeFieldBegin(11, 7)
				writeString(struct.formattedMessage)
				writeFieldEnd()
			}
			if (struct.messageParameters != null) {
				writeFieldBegin(15, 8)
				writeListBegin(11, struct.messageParameters.size)
				for (parameter in struct.messageParameters) {
					writeString(parameter)
				}
				writeListEnd()
				writeFieldEnd()
			}
			if (struct.created != null) {
				writeFieldBegin(10, 9)
				writeI64(struct.created)
				writeFieldEnd()
			}
			if (struct.modified != null) {
				writeFieldBegin(10, 10)
				writeI64(struct.modified)
				writeFieldEnd()
			}
			if (struct.completed != null) {
				writeFieldBegin(10, 11)
				writeI64(struct.completed)
				writeFieldEnd()
			}
			writeFieldStop()
			writeStructEnd()
		}

	}

	/**
	 * The adapter holds no state, so one shared instance serves every read and write.
	 */
	companion object {
		@JvmField
		val ADAPTER: Adapter2<TaskStatus, Builder> =
				TaskStatusAdapter()
	}

	class Builder : MessageBuilder<TaskStatus> {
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
		 * Lists are assigned by reference, so the builder and anything it builds share them with
		 * source.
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
		 * build does not clear the builder. Call reset before using it for another struct.
		 */
		override fun build(): TaskStatus = TaskStatus(
				taskID, taskTag, opcode, state, formattedDescription, descriptionParameters, formattedMessage, messageParameters, created, modified, completed)
	}
}
