/*
 * Holds one event record as a Thrift struct of nine optional fields: ids, a string map of
 * parameters, a SeverityLevel, a string set of sources, user, timestamp and description. Values
 * are gathered in Builder, and the single shared ADAPTER converts between the struct and a
 * Protocol stream. write() emits each non-null field with its id and then a stop field, and read()
 * loops over incoming fields, filling a Builder until that stop field. level is sent as its
 * integer value and mapped back through SeverityLevel.findByValue, which makes it the one field
 * whose value read() checks beyond its type.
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
 * read() requires none of the fields, so a struct that holds only the stop field decodes to an
 * Event with every field null.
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
	 * A null field adds 0 through Kotlin's null-safe hashCode() extension, so two Events that
	 * equals() finds equal also hash alike.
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

	override fun write(protocol: Protocol) = ADAPTER.write(protocol, this)

	companion object {
		@JvmField
		val ADAPTER: Adapter<Event, Builder> = EventAdapter()
	}

	class Builder : StructBuilder<Event> {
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
		 * The parameter named source shadows the field source: this.source is the builder's field
		 * and source.source is the Event's set. The references are copied, so parameters and
		 * source stay the same collection objects as in the Event.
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

		/**
		 * Nulls all nine fields so that one Builder can be reused; read() does not call this
		 * itself.
		 */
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

	class EventAdapter : Adapter<Event, Builder> {
		/**
		 * Values are set on the passed builder as they arrive. Anything it held before stays for
		 * ids missing from the stream, and an id sent twice keeps the later value. Unknown ids are
		 * skipped, so a sender with extra fields still decodes.
		 */
		override fun read(protocol: Protocol, builder: Builder): Event {
			protocol.readStructBegin()
			while (true) {
				val field = protocol.readFieldBegin()
				when (field.typeId) {
					// A field of type 0 marks the end of the struct
					0.toByte() -> {
						protocol.readStructEnd()
						return builder.build()
					}
					else -> when (field.fieldId.toInt()) {
						1 -> when (field.typeId) {
							10.toByte() -> builder.instanceID(protocol.readI64()
							)
							else -> ProtocolUtil.skip(protocol, field.typeId)
						}
						2 -> when (field.typeId) {
							11.toByte() -> builder.eventID(protocol.readString()
							)
							else -> ProtocolUtil.skip(protocol, field.typeId)
						}
						3 -> when (field.typeId) {
							13.toByte() -> {
								// The count in the header drives the loop, and each entry is a key
								// string followed by a value string. A key that repeats in the
								// stream keeps its first position in the LinkedHashMap but takes
								// the later value.
								val mapMetadata = protocol.readMapBegin()
								val map = LinkedHashMap<String, String>(mapMetadata.size)
								for (i in 0 until mapMetadata.size) {
									val key0 = protocol.readString()
									val val0 = protocol.readString()
									map[key0] = val0
								}
								protocol.readMapEnd()
								builder.parameters(map)
							}
							else -> ProtocolUtil.skip(protocol, field.typeId)
						}
						4 -> when (field.typeId) {
							8.toByte() -> {
								val value = protocol.readI32()
								// An unknown number fails the whole read with
								// ThriftException instead of leaving level null. By then
								// the i32 has already been consumed.
								val level = SeverityLevel.findByValue(value)
									  ?: throw ThriftException(ThriftException.Kind.PROTOCOL_ERROR, "Unexpected value for enum type SeverityLevel: $value")
								builder.level(level)
							}
							else -> ProtocolUtil.skip(protocol, field.typeId)
						}
						5 -> when (field.typeId) {
							11.toByte() -> builder.subsystem(protocol.readString()
							)
							else -> ProtocolUtil.skip(protocol, field.typeId)
						}
						6 -> when (field.typeId) {
							14.toByte() -> {
								val setMetadata = protocol.readSetBegin()
								// LinkedHashSet keeps the strings in arrival order and drops
								// repeats. A set sent as a, b, a is read as [a, b] with size 2,
								// even though its header said 3.
								val set = LinkedHashSet<String>(setMetadata.size)
								for (i in 0 until setMetadata.size) {
									set.add(protocol.readString())
								}
								protocol.readSetEnd()
								builder.source(set)
							}
							else -> ProtocolUtil.skip(protocol, field.typeId)
						}
						7 -> when (field.typeId) {
							11.toByte() -> builder.user(protocol.readString()
							)
							else -> ProtocolUtil.skip(protocol, field.typeId)
						}
						8 -> when (field.typeId) {
							10.toByte() -> builder.timestamp(protocol.readI64()
							)
							else -> ProtocolUtil.skip(protocol, field.typeId)
						}
						9 -> when (field.typeId) {
							11.toByte() -> builder.description(protocol.readString()
							)
							else -> ProtocolUtil.skip(protocol, field.typeId)
						}
						else -> ProtocolUtil.skip(protocol, field.typeId)
					}
				}
				protocol.readFieldEnd()
			}
		}

		/**
		 * Writes fields in id order 1 to 9, leaves out nulls, and ends with writeFieldStop(),
		 * which read() recognizes as the type-0 end marker.
		 */
		override fun write(protocol: Protocol, struct: Event) {
			protocol.writeStructBegin("Event")
			if (struct.instanceID != null) {
				protocol.writeFieldBegin("instanceID", 1, TType.I64)
				protocol.writeI64(
					struct.instanceID)
				protocol.writeFieldEnd()
			}
			if (struct.eventID != null) {
				protocol.writeFieldBegin("eventID", 2, TType.STRING)
				protocol.writeString(
					struct.eventID)
				protocol.writeFieldEnd()
			}
			if (struct.parameters != null) {
				protocol.writeFieldBegin("parameters", 3, TType.MAP)
				// Key and value types are both declared as strings, which matches what read()
				// expects under id 3. Entries go out in the map's own iteration order.
				protocol.writeMapBegin(TType.STRING, TType.STRING, struct.parameters.size)
				for ((key, value) in struct.parameters) {
					protocol.writeString(key)
					protocol.writeString(value)
				}
				protocol.writeMapEnd()
				protocol.writeFieldEnd()
			}
			if (struct.level != null) {
				protocol.writeFieldBegin("level", 4, TType.I32)
				// Sends level.value as an i32, and read() turns it back into a SeverityLevel with
				// findByValue.
				protocol.writeI32(
					struct.level.value)
				protocol.writeFieldEnd()
			}
			if (struct.subsystem != null) {
				protocol.writeFieldBegin("subsystem", 5, TType.STRING)
				protocol.writeString(
					struct.subsystem)
				protocol.writeFieldEnd()
			}
			if (struct.source != null) {
				protocol.writeFieldBegin("source", 6, TType.SET)
				// The set's size goes in the header ahead of the elements, which follow in the
				// set's iteration order.
				protocol.writeSetBegin(TType.STRING, struct.source.size)
				for (item in struct.source) {
					protocol.writeString(item)
				}
				protocol.writeSetEnd()
				protocol.writeFieldEnd()
			}
			if (struct.user != null) {
				protocol.writeFieldBegin("user", 7, TType.STRING)
				protocol.writeString(
					struct.user)
				protocol.writeFieldEnd()
			}
			if (struct.timestamp != null) {
				protocol.writeFieldBegin("timestamp", 8, TType.I64)
				protocol.writeI64(
					struct.timestamp)
				protocol.writeFieldEnd()
			}
			if (struct.description != null) {
				protocol.writeFieldBegin("description", 9, TType.STRING)
				protocol.writeString(
					struct.description)
				protocol.writeFieldEnd()
			}
			protocol.writeFieldStop()
			protocol.writeStructEnd()
		}

		/**
		 * Starts from a fresh Builder, so any field missing from the stream comes out null.
		 */
		override fun read(protocol: Protocol): Event = read(protocol, Builder())
	}
}
