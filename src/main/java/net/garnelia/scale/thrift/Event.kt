package net.garnelia.scale.thrift

import androidx.constraintlayout.widget.i_2
import errors.MissingResultException
import thriftcore.Adapter2
import thriftcore.MessageBuilder
import thriftcore.Struct
import thriftprotocol.Protocol

/**
 * Thrift event record. Every field is optional and build() never rejects a missing one. A struct
 * holding only the stop field reads as an Event with all nulls.
 */
data class Event(
	  val instanceID: Long?,
	  val eventID: String?,
	  val parameters: Map<String, String>?,
	  val level: SeverityLevel?,
	  val subsystem: String?,
	  val source: Set<String>?,
	  val user: String?,
	  val timestamp: Long?,
	  val description: String?) : Struct {

	override fun toString(): String = buildString {
			append("Event(")
			append("instanceID=").append(instanceID).append(", ")
			append("eventID=").append(eventID).append(", ")
			append("parameters=").append(parameters).append(", ")
			append("level=").append(level).append(", ")
			append("subsystem=").append(subsystem).append(", ")
			append("source=").append(source).append(", ")
			append("user=").append(user).append(", ")
			append("timestamp=").append(timestamp).append(", ")
			append("description=").append(description)
			append(')')
		}

	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other !is Event) return false

		if (instanceID != other.instanceID) return false
		if (eventID != other.eventID) return false
		if (parameters != other.parameters) return false
		if (level != other.level) return false
		if (subsystem != other.subsystem) return false
		if (source != other.source) return false
		if (user != other.user) return false
		if (timestamp != other.timestamp) return false
		if (description != other.description) return false
		return true
	}

	/**
	 * Null fields each add 0, so an Event with every field null hashes to 0.
	 */
	override fun hashCode(): Int {
		var result = instanceID.hashCode()
		result = 31 * result + eventID.hashCode()
		result = 31 * result + parameters.hashCode()
		result = 31 * result + level.hashCode()
		result = 31 * result + subsystem.hashCode()
		result = 31 * result + source.hashCode()
		result = 31 * result + user.hashCode()
		result = 31 * result + timestamp.hashCode()
		result = 31 * result + description.hashCode()
		return result
	}

	fun write(protocol: Protocol) = ADAPTER.write(protocol, this)

	companion object {
		@JvmField
		val ADAPTER: Adapter2<Event, Builder> = EventAdapter()
	}

	class Builder : MessageBuilder<Event> {
		private var instanceID: Long? = null
		private var eventID: String? = null
		private var parameters: Map<String, String>? = null
		private var level: SeverityLevel? = null
		private var subsystem: String? = null
		private var source: Set<String>? = null
		private var user: String? = null
		private var timestamp: Long? = null
		private var description: String? = null

		constructor()

		/**
		 * The new builder shares the source's parameters map and source set rather than copying
		 * them.
		 */
		constructor(source: Event) {
			this.instanceID = source.instanceID
			this.eventID = source.eventID
			this.parameters = source.parameters
			this.level = source.level
			this.subsystem = source.subsystem
			this.source = source.source
			this.user = source.user
			this.timestamp = source.timestamp
			this.description = source.description
		}

		fun instanceID(instanceID: Long?) = apply {
			this.instanceID = instanceID
		}

		fun eventID(eventID: String?) = apply {
			this.eventID = eventID
		}

		fun parameters(parameters: Map<String, String>?) = apply {
			this.parameters = parameters
		}

		fun level(level: SeverityLevel?) = apply {
			this.level = level
		}

		fun subsystem(subsystem: String?) = apply {
			this.subsystem = subsystem
		}

		fun source(source: Set<String>?) = apply {
			this.source = source
		}

		fun user(user: String?) = apply {
			this.user = user
		}

		fun timestamp(timestamp: Long?) = apply {
			this.timestamp = timestamp
		}

		fun description(description: String?) = apply {
			this.description = description
		}

		override fun build(): Event {
			return Event(
				  instanceID,
				  eventID,
				  parameters,
				  level,
				  subsystem,
				  source,
				  user,
				  timestamp,
				  description)
		}

		override fun reset() {
			this.instanceID = null
			this.eventID = null
			this.parameters = null
			this.level = null
			this.subsystem = null
			this.source = null
			this.user = null
			this.timestamp = null
			this.description = null
		}
	}

	class EventAdapter : Adapter2<Event, Builder> {
		/**
		 * The builder is not reset here. Fields absent from the stream keep whatever a reused
		 * builder already held. Each id is matched on its own, so wire order does not matter, and
		 * a repeated id overwrites the earlier value.
		 */
		override fun read(protocol: Protocol, builder: Builder): Event {
			protocol.readStructBegin()
			while (true) {
				val field = protocol.readFieldBegin()
				when (field.type) {
					// A field of type 0 marks the end of the struct
					0.toByte() -> {
						protocol.readStructEnd()
						return builder.build()
					}
					else -> when (field.id.toInt()) {
						1 -> when (field.type) {
							10.toByte() -> builder.instanceID(protocol.readI64()
							)
							else -> i_2.x0(protocol, field.type)
						}
						2 -> when (field.type) {
							11.toByte() -> builder.eventID(protocol.readString()
							)
							else -> i_2.x0(protocol, field.type)
						}
						3 -> when (field.type) {
							13.toByte() -> {
								val mapMetadata = protocol.readMapBegin()
								// Keeps entries in wire order. A repeated key keeps only its last
								// value, so the map can end up smaller than the declared size. A
								// negative size makes the constructor throw.
								val map = LinkedHashMap<String, String>(mapMetadata.size)
								for (i in 0 until mapMetadata.size) {
									val key0 = protocol.readString()
									val val0 = protocol.readString()
									map[key0] = val0
								}
								protocol.readMapEnd()
								builder.parameters(map)
							}
							else -> i_2.x0(protocol, field.type)
						}
						4 -> when (field.type) {
							8.toByte() -> {
								val value = protocol.readI32()
								// An unknown number fails the whole read with
								// MissingResultException instead of leaving level null. By then
								// the i32 has already been consumed.
								val level = SeverityLevel.findByValue(value)
									  ?: throw MissingResultException("Unexpected value for enum type SeverityLevel: $value")
								builder.level(level)
							}
							else -> i_2.x0(protocol, field.type)
						}
						5 -> when (field.type) {
							11.toByte() -> builder.subsystem(protocol.readString()
							)
							else -> i_2.x0(protocol, field.type)
						}
						6 -> when (field.type) {
							14.toByte() -> {
								val setMetadata = protocol.readSetBegin()
								// Duplicate elements collapse, so the set may hold fewer items
								// than declared. Insertion order follows the wire.
								val set = LinkedHashSet<String>(setMetadata.size)
								for (i in 0 until setMetadata.size) {
									set.add(protocol.readString())
								}
								protocol.readSetEnd()
								builder.source(set)
							}
							else -> i_2.x0(protocol, field.type)
						}
						7 -> when (field.type) {
							11.toByte() -> builder.user(protocol.readString()
							)
							else -> i_2.x0(protocol, field.type)
						}
						8 -> when (field.type) {
							10.toByte() -> builder.timestamp(protocol.readI64()
							)
							else -> i_2.x0(protocol, field.type)
						}
						9 -> when (field.type) {
							11.toByte() -> builder.description(protocol.readString()
							)
							else -> i_2.x0(protocol, field.type)
						}
						else -> i_2.x0(protocol, field.type)
					}
				}
				protocol.readFieldEnd()
			}
		}

		/**
		 * Fields go out in ascending id order, and null ones are skipped. An empty map or set is
		 * still written and reads back empty, not null.
		 */
		override fun write(protocol: Protocol, struct: Event) {
			protocol.writeStructBegin()
			if (struct.instanceID != null) {
				protocol.writeFieldBegin(
					10.toByte(), 1)
				protocol.writeI64(
					struct.instanceID)
				protocol.writeFieldEnd()
			}
			if (struct.eventID != null) {
				protocol.writeFieldBegin(
					11.toByte(), 2)
				protocol.writeString(
					struct.eventID)
				protocol.writeFieldEnd()
			}
			if (struct.parameters != null) {
				protocol.writeFieldBegin(
					13.toByte(), 3)
				protocol.writeMapBegin(11.toByte(), struct.parameters.size)
				// Key then value for each entry, the same order read() consumes them.
				for ((key, value) in struct.parameters) {
					protocol.writeString(key)
					protocol.writeString(value)
				}
				protocol.writeMapEnd()
				protocol.writeFieldEnd()
			}
			if (struct.level != null) {
				protocol.writeFieldBegin(
					8.toByte(), 4)
				// Only the number goes on the wire. It reads back only if
				// SeverityLevel.findByValue maps it to a constant; otherwise the read throws.
				protocol.writeI32(
					struct.level.value)
				protocol.writeFieldEnd()
			}
			if (struct.subsystem != null) {
				protocol.writeFieldBegin(
					11.toByte(), 5)
				protocol.writeString(
					struct.subsystem)
				protocol.writeFieldEnd()
			}
			if (struct.source != null) {
				protocol.writeFieldBegin(
					14.toByte(), 6)
				protocol.writeSetBegin(struct.source.size)
				for (item in struct.source) {
					protocol.writeString(item)
				}
				protocol.writeSetEnd()
				protocol.writeFieldEnd()
			}
			if (struct.user != null) {
				protocol.writeFieldBegin(
					11.toByte(), 7)
				protocol.writeString(
					struct.user)
				protocol.writeFieldEnd()
			}
			if (struct.timestamp != null) {
				protocol.writeFieldBegin(
					10.toByte(), 8)
				protocol.writeI64(
					struct.timestamp)
				protocol.writeFieldEnd()
			}
			if (struct.description != null) {
				protocol.writeFieldBegin(
					11.toByte(), 9)
				protocol.writeString(
					struct.description)
				protocol.writeFieldEnd()
			}
			protocol.writeFieldStop()
			protocol.writeStructEnd()
		}

		/**
		 * Always starts from a fresh Builder, so nothing carries over between reads.
		 */
		override fun read(protocol: Protocol): Event = read(protocol, Builder())
	}
}
