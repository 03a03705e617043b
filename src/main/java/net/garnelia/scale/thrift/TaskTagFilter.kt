/*
 * Holds a query filter over tasks with six optional fields and converts it to and from a Thrift
 * Protocol stream. Its flow matches the other structs here: write sends each non-null field
 * through the shared adapter, and read loops over fields into a Builder until the stop marker,
 * then builds.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

/**
 * Every property is nullable, and null means the field is not written and reads back as null.
 */
data class TaskTagFilter (
	@JvmField val taskTag: String?,
	@JvmField val isActive: Boolean?,
	@JvmField val limitStart: Int?,
	@JvmField val limitSize: Int?,
	@JvmField val isRefresh: Boolean?,
	@JvmField val descendingOrder: Boolean?

) : Struct {

	override fun write(protocol: Protocol) {
		ADAPTER.write(protocol, this)
	}

	// Field type ids: 0 stop, 2 bool, 8 i32, 11 string
	class TaskTagFilterAdapter : Adapter<TaskTagFilter, Builder> {

		/**
		 * The builder is not cleared first, so a prefilled builder keeps its values for fields the
		 * stream omits or sends with the wrong type. A repeated field id overwrites the earlier
		 * value.
		 */
		override fun read(protocol: Protocol, builder: Builder): TaskTagFilter = with(protocol) {
			readStructBegin()
			while (true) {
				val tag = readFieldBegin()
				val fieldTypeId = tag.typeId
				if (fieldTypeId == 0.toByte()) {
					break
				} else {
					// Unknown ids and known ids with the wrong type go to ProtocolUtil.skip without touching
					// the builder.
					when (tag.fieldId.toInt()) {
						1 -> {
							if (fieldTypeId == 11.toByte()) {
								builder.taskTag(readString())
							} else {
								ProtocolUtil.skip(protocol, fieldTypeId)
							}
						}
						2 -> {
							if (fieldTypeId == 2.toByte()) {
								builder.isActive(readBool())
							} else {
								ProtocolUtil.skip(protocol, fieldTypeId)
							}
						}
						3 -> {
							if (fieldTypeId == 8.toByte()) {
								builder.limitStart(readI32())
							} else {
								ProtocolUtil.skip(protocol, fieldTypeId)
							}
						}
						4 -> {
							if (fieldTypeId == 8.toByte()) {
								builder.limitSize(readI32())
							} else {
								ProtocolUtil.skip(protocol, fieldTypeId)
							}
						}
						5 -> {
							if (fieldTypeId == 2.toByte()) {
								builder.isRefresh(readBool())
							} else {
								ProtocolUtil.skip(protocol, fieldTypeId)
							}
						}
						6 -> {
							if (fieldTypeId == 2.toByte()) {
								builder.descendingOrder(readBool())
							} else {
								ProtocolUtil.skip(protocol, fieldTypeId)
							}
						}
						else -> {
							ProtocolUtil.skip(protocol, fieldTypeId)
						}
					}
				}
				readFieldEnd()
			}
			readStructEnd()
			return builder.build()
		}

		/**
		 * Starts from an empty builder, so any field missing from the stream is null in the
		 * result.
		 */
		override fun read(protocol: Protocol): TaskTagFilter = read(protocol, Builder())

		/**
		 * Non-null fields are written in id order, followed by the stop marker that read relies
		 * on. The limit values are written exactly as held, with no range check, so a negative
		 * limitSize is sent as is.
		 */
		override fun write(protocol: Protocol, struct: TaskTagFilter) = with(protocol) {
			writeStructBegin("TaskTagFilter")
			if (struct.taskTag != null) {
				writeFieldBegin("taskTag", 1, TType.STRING)
				writeString(struct.taskTag)
				writeFieldEnd()
			}
			if (struct.isActive != null) {
				writeFieldBegin("isActive", 2, TType.BOOL)
				writeBool(struct.isActive)
				writeFieldEnd()
			}
			if (struct.limitStart != null) {
				writeFieldBegin("limitStart", 3, TType.I32)
				writeI32(struct.limitStart)
				writeFieldEnd()
			}
			if (struct.limitSize != null) {
				writeFieldBegin("limitSize", 4, TType.I32)
				writeI32(struct.limitSize)
				writeFieldEnd()
			}
			if (struct.isRefresh != null) {
				writeFieldBegin("isRefresh", 5, TType.BOOL)
				writeBool(struct.isRefresh)
				writeFieldEnd()
			}
			if (struct.descendingOrder != null) {
				writeFieldBegin("descendingOrder", 6, TType.BOOL)
				writeBool(struct.descendingOrder)
				writeFieldEnd()
			}
			writeFieldStop()
			writeStructEnd()
		}

	}

	companion object {
		/**
		 * One shared adapter instance is used for all reads and writes.
		 */
		@JvmField
		val ADAPTER: Adapter<TaskTagFilter, Builder> =
				TaskTagFilterAdapter()
	}

	class Builder : StructBuilder<TaskTagFilter> {
		private var taskTag: String?
		private var isActive: Boolean?
		private var limitStart: Int?
		private var limitSize: Int?
		private var isRefresh: Boolean?
		private var descendingOrder: Boolean?

		constructor() {
			this.taskTag = null
			this.isActive = null
			this.limitStart = null
			this.limitSize = null
			this.isRefresh = null
			this.descendingOrder = null
		}

		/**
		 * Every field type here (String, Boolean, Int) is immutable, so this copy shares no
		 * mutable state with source.
		 */
		constructor(source: TaskTagFilter) {
			this.taskTag = source.taskTag
			this.isActive = source.isActive
			this.limitStart = source.limitStart
			this.limitSize = source.limitSize
			this.isRefresh = source.isRefresh
			this.descendingOrder = source.descendingOrder
		}

		fun taskTag(taskTag: String?): Builder = apply {
			this.taskTag = taskTag
		}

		fun isActive(isActive: Boolean?): Builder = apply {
			this.isActive = isActive
		}

		fun limitStart(limitStart: Int?): Builder = apply {
			this.limitStart = limitStart
		}

		fun limitSize(limitSize: Int?): Builder = apply {
			this.limitSize = limitSize
		}

		fun isRefresh(isRefresh: Boolean?): Builder = apply {
			this.isRefresh = isRefresh
		}

		fun descendingOrder(descendingOrder: Boolean?): Builder = apply {
			this.descendingOrder = descendingOrder
		}

		/**
		 * Clears every field back to null so the builder can be reused for another read.
		 */
		override fun reset() {
			this.taskTag = null
			this.isActive = null
			this.limitStart = null
			this.limitSize = null
			this.isRefresh = null
			this.descendingOrder = null
		}

		/**
		 * No field is validated, so an all-null filter builds successfully.
		 */
		override fun build(): TaskTagFilter = TaskTagFilter(
				taskTag, isActive, limitStart, limitSize, isRefresh, descendingOrder)
	}
}
