/*
 * Defines a Thrift struct with 21 nullable fields. It also has a mutable builder for assembling
 * the struct and an adapter that moves it to and from a Thrifty Protocol. Reading runs through
 * ConditionAdapter.read, which pulls tagged fields off the protocol into a Builder until the stop
 * marker and then calls build. Writing walks the struct's non-null properties in field-id order
 * and emits each with its id and wire type. The ids and type codes on the read side must match
 * those on the write side for a Condition to survive a round trip. The shared ADAPTER instance is
 * the entry point for both directions.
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
 * Every property is nullable and has no default, so a direct constructor call must name all 21 of
 * them. A null property means the field is absent, and write leaves it off the wire. As a data
 * class, its equals, hashCode and copy take all 21 properties into account.
 */
data class Condition(
    val name: String?,
    val description: String?,
    val value: Boolean?,
    val nodeUUID: String?,
    val nodeLANIP: String?,
    val modified: Long?,
    val userVisible: Boolean?,
    val techNotes: String?,
    val pollInterval: Long?,
    val expirationInterval: Long?,
    val setDelay: Long?,
    val clearDelay: Long?,
    val lastSetTime: Long?,
    val lastClearTime: Long?,
    val guaranteedValidTime: Long?,
    val isExpired: Boolean?,
    val lastPollFailed: Boolean?,
    val isInitialized: Boolean?,
    val isOK: Boolean?,
    val nodeBackplaneIP: String?,
    val severity: SeverityLevel?
) : Struct {
    /**
     * Does no validation: build accepts any mix of set and unset fields, including none at all.
     * One builder can be reused across several reads, but it keeps its values until reset is
     * called.
     */
    class Builder() : StructBuilder<Condition> {
        /**
         * Each slot starts as null, so a field that is never given a value reaches the built
         * Condition as null.
         */
        private var name: String? = null
        private var description: String? = null
        private var value: Boolean? = null
        private var nodeUUID: String? = null
        private var nodeLANIP: String? = null
        private var modified: Long? = null
        private var userVisible: Boolean? = null
        private var techNotes: String? = null
        private var pollInterval: Long? = null
        private var expirationInterval: Long? = null
        private var setDelay: Long? = null
        private var clearDelay: Long? = null
        private var lastSetTime: Long? = null
        private var lastClearTime: Long? = null
        private var guaranteedValidTime: Long? = null
        private var isExpired: Boolean? = null
        private var lastPollFailed: Boolean? = null
        private var isInitialized: Boolean? = null
        private var isOK: Boolean? = null
        private var nodeBackplaneIP: String? = null
        private var severity: SeverityLevel? = null

        /**
         * Copies all 21 values from an existing Condition. Builder(old).x(newValue).build()
         * therefore yields a changed copy while the immutable source stays as it was.
         */
        constructor(source: Condition) : this() {
            this.name = source.name
            this.description = source.description
            this.value = source.value
            this.nodeUUID = source.nodeUUID
            this.nodeLANIP = source.nodeLANIP
            this.modified = source.modified
            this.userVisible = source.userVisible
            this.techNotes = source.techNotes
            this.pollInterval = source.pollInterval
            this.expirationInterval = source.expirationInterval
            this.setDelay = source.setDelay
            this.clearDelay = source.clearDelay
            this.lastSetTime = source.lastSetTime
            this.lastClearTime = source.lastClearTime
            this.guaranteedValidTime = source.guaranteedValidTime
            this.isExpired = source.isExpired
            this.lastPollFailed = source.lastPollFailed
            this.isInitialized = source.isInitialized
            this.isOK = source.isOK
            this.nodeBackplaneIP = source.nodeBackplaneIP
            this.severity = source.severity
        }

        /**
         * Each setter assigns one slot and returns this same builder, so calls chain. Passing null
         * clears that slot, and a second call for the same field replaces the first value.
         */
        fun name(name: String?): Condition.Builder = apply { this.name = name }
        fun description(description: String?): Condition.Builder = apply { this.description = description }
        fun value(value: Boolean?): Condition.Builder = apply { this.value = value }
        fun nodeUUID(nodeUUID: String?): Condition.Builder = apply { this.nodeUUID = nodeUUID }
        fun nodeLANIP(nodeLANIP: String?): Condition.Builder = apply { this.nodeLANIP = nodeLANIP }
        fun modified(modified: Long?): Condition.Builder = apply { this.modified = modified }
        fun userVisible(userVisible: Boolean?): Condition.Builder = apply { this.userVisible = userVisible }
        fun techNotes(techNotes: String?): Condition.Builder = apply { this.techNotes = techNotes }
        fun pollInterval(pollInterval: Long?): Condition.Builder = apply { this.pollInterval = pollInterval }
        fun expirationInterval(expirationInterval: Long?): Condition.Builder = apply { this.expirationInterval = expirationInterval }
        fun setDelay(setDelay: Long?): Condition.Builder = apply { this.setDelay = setDelay }
        fun clearDelay(clearDelay: Long?): Condition.Builder = apply { this.clearDelay = clearDelay }
        fun lastSetTime(lastSetTime: Long?): Condition.Builder = apply { this.lastSetTime = lastSetTime }
        fun lastClearTime(lastClearTime: Long?): Condition.Builder = apply { this.lastClearTime = lastClearTime }
        fun guaranteedValidTime(guaranteedValidTime: Long?): Condition.Builder = apply { this.guaranteedValidTime = guaranteedValidTime }
        fun isExpired(isExpired: Boolean?): Condition.Builder = apply { this.isExpired = isExpired }
        fun lastPollFailed(lastPollFailed: Boolean?): Condition.Builder = apply { this.lastPollFailed = lastPollFailed }
        fun isInitialized(isInitialized: Boolean?): Condition.Builder = apply { this.isInitialized = isInitialized }
        fun isOK(isOK: Boolean?): Condition.Builder = apply { this.isOK = isOK }
        fun nodeBackplaneIP(nodeBackplaneIP: String?): Condition.Builder = apply { this.nodeBackplaneIP = nodeBackplaneIP }
        fun severity(severity: SeverityLevel?): Condition.Builder = apply { this.severity = severity }

        /**
         * Returns every slot to null, giving the same state as a fresh Builder(). This is needed
         * before reusing a builder for another read, since read only overwrites the fields it
         * finds in the input.
         */
        override fun reset() {
            this.name = null
            this.description = null
            this.value = null
            this.nodeUUID = null
            this.nodeLANIP = null
            this.modified = null
            this.userVisible = null
            this.techNotes = null
            this.pollInterval = null
            this.expirationInterval = null
            this.setDelay = null
            this.clearDelay = null
            this.lastSetTime = null
            this.lastClearTime = null
            this.guaranteedValidTime = null
            this.isExpired = null
            this.lastPollFailed = null
            this.isInitialized = null
            this.isOK = null
            this.nodeBackplaneIP = null
            this.severity = null
        }

        /**
         * Makes a new Condition from the current slots without clearing them. Calling build twice
         * yields two equal Conditions, and later setter calls do not change a Condition already
         * built.
         */
        override fun build(): Condition = 
            Condition(
                name = this.name,
                description = this.description,
                value = this.value,
                nodeUUID = this.nodeUUID,
                nodeLANIP = this.nodeLANIP,
                modified = this.modified,
                userVisible = this.userVisible,
                techNotes = this.techNotes,
                pollInterval = this.pollInterval,
                expirationInterval = this.expirationInterval,
                setDelay = this.setDelay,
                clearDelay = this.clearDelay,
                lastSetTime = this.lastSetTime,
                lastClearTime = this.lastClearTime,
                guaranteedValidTime = this.guaranteedValidTime,
                isExpired = this.isExpired,
                lastPollFailed = this.lastPollFailed,
                isInitialized = this.isInitialized,
                isOK = this.isOK,
                nodeBackplaneIP = this.nodeBackplaneIP,
                severity = this.severity
            )
    }

    /**
     * Holds no fields of its own and works only on its arguments, which lets the single ADAPTER
     * instance serve every read and write.
     */
    internal class ConditionAdapter : Adapter<Condition, Builder> {
        // Field type codes: 0 = stop, 2 = bool, 8 = i32, 10 = i64, 11 = string
        override fun read(protocol: Protocol, builder: Builder): Condition {
          // Opens the struct frame, which is paired with readStructEnd after the loop; each field
          // inside is framed by readFieldBegin and readFieldEnd.
          protocol.readStructBegin()
          while(true) {
            // Each pass consumes one field header. Its id chooses the target slot, and its type
            // code says how to read or skip the payload.
            val thriftField__value__ = protocol.readFieldBegin()
            val thriftField__type__ = thriftField__value__.typeId
            // Type 0 is the stop marker emitted by writeFieldStop and carries no field data, so
            // the loop ends here without calling readFieldEnd for it.
            if(thriftField__type__ == 0.toByte()) {
              break
            }
            // Dispatch is by id only, so the order of fields in the input does not matter. If an
            // id appears twice, the later value overwrites the earlier one in the builder.
            when (thriftField__value__.fieldId.toInt()) {
              1 -> {
                // A known id that arrives with an unexpected type code is not read as that field.
                // It goes to ProtocolUtil.skip with its type code, and the builder value stays unchanged.
                if(thriftField__type__ == 11.toByte()) {
                  builder.name(protocol.readString())
                } else {
                  ProtocolUtil.skip(protocol, thriftField__type__)
                }
              }
              2 -> {
                // Ids 1, 2, 4, 5, 8 and 20 carry strings (type 11) and share this read-or-skip
                // shape.
                if(thriftField__type__ == 11.toByte()) {
                  builder.description(protocol.readString())
                } else {
                  ProtocolUtil.skip(protocol, thriftField__type__)
                }
              }
              3 -> {
                // Ids 3, 7, 16, 17, 18 and 19 are bools (type 2); any other type code under these
                // ids is skipped rather than converted.
                if(thriftField__type__ == 2.toByte()) {
                  builder.value(protocol.readBool())
                } else {
                  ProtocolUtil.skip(protocol, thriftField__type__)
                }
              }
              4 -> {
                if(thriftField__type__ == 11.toByte()) {
                  builder.nodeUUID(protocol.readString())
                } else {
                  ProtocolUtil.skip(protocol, thriftField__type__)
                }
              }
              5 -> {
                if(thriftField__type__ == 11.toByte()) {
                  builder.nodeLANIP(protocol.readString())
                } else {
                  ProtocolUtil.skip(protocol, thriftField__type__)
                }
              }
              // Ids 6 and 9 through 15 are i64 (type 10). A value such as 30000 is stored in the
              // Long slot exactly as sent, with no unit conversion or range check.
              6 -> {
                if(thriftField__type__ == 10.toByte()) {
                  builder.modified(protocol.readI64())
                } else {
                  ProtocolUtil.skip(protocol, thriftField__type__)
                }
              }
              7 -> {
                if(thriftField__type__ == 2.toByte()) {
                  builder.userVisible(protocol.readBool())
                } else {
                  ProtocolUtil.skip(protocol, thriftField__type__)
                }
              }
              8 -> {
                if(thriftField__type__ == 11.toByte()) {
                  builder.techNotes(protocol.readString())
                } else {
                  ProtocolUtil.skip(protocol, thriftField__type__)
                }
              }
              9 -> {
                if(thriftField__type__ == 10.toByte()) {
                  builder.pollInterval(protocol.readI64())
                } else {
                  ProtocolUtil.skip(protocol, thriftField__type__)
                }
              }
              10 -> {
                if(thriftField__type__ == 10.toByte()) {
                  builder.expirationInterval(protocol.readI64())
                } else {
                  ProtocolUtil.skip(protocol, thriftField__type__)
                }
              }
              11 -> {
                if(thriftField__type__ == 10.toByte()) {
                  builder.setDelay(protocol.readI64())
                } else {
                  ProtocolUtil.skip(protocol, thriftField__type__)
                }
              }
              12 -> {
                if(thriftField__type__ == 10.toByte()) {
                  builder.clearDelay(protocol.readI64())
                } else {
                  ProtocolUtil.skip(protocol, thriftField__type__)
                }
              }
              13 -> {
                if(thriftField__type__ == 10.toByte()) {
                  builder.lastSetTime(protocol.readI64())
                } else {
                  ProtocolUtil.skip(protocol, thriftField__type__)
                }
              }
              14 -> {
                if(thriftField__type__ == 10.toByte()) {
                  builder.lastClearTime(protocol.readI64())
                } else {
                  ProtocolUtil.skip(protocol, thriftField__type__)
                }
              }
              15 -> {
                if(thriftField__type__ == 10.toByte()) {
                  builder.guaranteedValidTime(protocol.readI64())
                } else {
                  ProtocolUtil.skip(protocol, thriftField__type__)
                }
              }
              16 -> {
                if(thriftField__type__ == 2.toByte()) {
                  builder.isExpired(protocol.readBool())
                } else {
                  ProtocolUtil.skip(protocol, thriftField__type__)
                }
              }
              17 -> {
                if(thriftField__type__ == 2.toByte()) {
                  builder.lastPollFailed(protocol.readBool())
                } else {
                  ProtocolUtil.skip(protocol, thriftField__type__)
                }
              }
              18 -> {
                if(thriftField__type__ == 2.toByte()) {
                  builder.isInitialized(protocol.readBool())
                } else {
                  ProtocolUtil.skip(protocol, thriftField__type__)
                }
              }
              19 -> {
                if(thriftField__type__ == 2.toByte()) {
                  builder.isOK(protocol.readBool())
                } else {
                  ProtocolUtil.skip(protocol, thriftField__type__)
                }
              }
              20 -> {
                if(thriftField__type__ == 11.toByte()) {
                  builder.nodeBackplaneIP(protocol.readString())
                } else {
                  ProtocolUtil.skip(protocol, thriftField__type__)
                }
              }
              21 -> {
                if(thriftField__type__ == 8.toByte()) {
                  // Read first as a raw i32 so the number can appear in the error message. The
                  // wire carries the enum's value property, the same number write emits through
                  // severity.value, and findByValue turns it back into a SeverityLevel.
                  val severity = protocol.readI32()
                  // An i32 that matches no SeverityLevel value aborts the whole read with ThriftException. The
                  // caller's builder keeps the fields already set before this one.
                  builder.severity(SeverityLevel.findByValue(severity) ?: throw ThriftException(ThriftException.Kind.PROTOCOL_ERROR, "Unexpected value for enum type SeverityLevel: $severity"))
                } else {
                  ProtocolUtil.skip(protocol, thriftField__type__)
                }
              }
              else -> {
                // Ids outside 1 to 21 are skipped by their type code, so input carrying extra ids
                // still parses and those values are dropped.
                ProtocolUtil.skip(protocol, thriftField__type__)
              }
            }
            // Called once after every field, whether it was read or passed to ProtocolUtil.skip, so the field
            // framing stays balanced.
            protocol.readFieldEnd()
          }
          protocol.readStructEnd()
          // Returns whatever the builder holds, including values it had before this call for ids
          // that did not appear. Input made of only a stop marker, read into a fresh builder,
          // yields a Condition whose properties are all null.
          return builder.build()
        }

        /**
         * Emits only the non-null fields, in ascending id order from 1 through 21. A Condition
         * with every property null is written as just the struct begin, a stop marker and the
         * struct end.
         */
        override fun write(protocol: Protocol, struct: Condition)  {
          protocol.writeStructBegin("Condition")
          // A null property writes nothing, not even a header, so its slot stays null on read. An
          // explicit null cannot be told apart from an absent field.
          if(struct.name != null) {
            // The id and type must agree with case 1 of read. Changing either here without
            // changing read would make the reader skip the value or put it into another slot.
            protocol.writeFieldBegin("name", 1, TType.STRING)
            protocol.writeString(struct.name)
            protocol.writeFieldEnd()
          }
          if(struct.description != null) {
            protocol.writeFieldBegin("description", 2, TType.STRING)
            protocol.writeString(struct.description)
            protocol.writeFieldEnd()
          }
          if(struct.value != null) {
            protocol.writeFieldBegin("value", 3, TType.BOOL)
            protocol.writeBool(struct.value)
            protocol.writeFieldEnd()
          }
          if(struct.nodeUUID != null) {
            protocol.writeFieldBegin("nodeUUID", 4, TType.STRING)
            protocol.writeString(struct.nodeUUID)
            protocol.writeFieldEnd()
          }
          if(struct.nodeLANIP != null) {
            protocol.writeFieldBegin("nodeLANIP", 5, TType.STRING)
            protocol.writeString(struct.nodeLANIP)
            protocol.writeFieldEnd()
          }
          if(struct.modified != null) {
            // Kotlin smart-casts the nullable Long to Long after the null check because the
            // property is a val of this class. That cast is what lets writeI64 take it directly.
            protocol.writeFieldBegin("modified", 6, TType.I64)
            protocol.writeI64(struct.modified)
            protocol.writeFieldEnd()
          }
          if(struct.userVisible != null) {
            protocol.writeFieldBegin("userVisible", 7, TType.BOOL)
            protocol.writeBool(struct.userVisible)
            protocol.writeFieldEnd()
          }
          if(struct.techNotes != null) {
            protocol.writeFieldBegin("techNotes", 8, TType.STRING)
            protocol.writeString(struct.techNotes)
            protocol.writeFieldEnd()
          }
          if(struct.pollInterval != null) {
            protocol.writeFieldBegin("pollInterval", 9, TType.I64)
            protocol.writeI64(struct.pollInterval)
            protocol.writeFieldEnd()
          }
          if(struct.expirationInterval != null) {
            protocol.writeFieldBegin("expirationInterval", 10, TType.I64)
            protocol.writeI64(struct.expirationInterval)
            protocol.writeFieldEnd()
          }
          if(struct.setDelay != null) {
            protocol.writeFieldBegin("setDelay", 11, TType.I64)
            protocol.writeI64(struct.setDelay)
            protocol.writeFieldEnd()
          }
          if(struct.clearDelay != null) {
            protocol.writeFieldBegin("clearDelay", 12, TType.I64)
            protocol.writeI64(struct.clearDelay)
            protocol.writeFieldEnd()
          }
          if(struct.lastSetTime != null) {
            protocol.writeFieldBegin("lastSetTime", 13, TType.I64)
            protocol.writeI64(struct.lastSetTime)
            protocol.writeFieldEnd()
          }
          if(struct.lastClearTime != null) {
            protocol.writeFieldBegin("lastClearTime", 14, TType.I64)
            protocol.writeI64(struct.lastClearTime)
            protocol.writeFieldEnd()
          }
          if(struct.guaranteedValidTime != null) {
            protocol.writeFieldBegin("guaranteedValidTime", 15, TType.I64)
            protocol.writeI64(struct.guaranteedValidTime)
            protocol.writeFieldEnd()
          }
          if(struct.isExpired != null) {
            protocol.writeFieldBegin("isExpired", 16, TType.BOOL)
            protocol.writeBool(struct.isExpired)
            protocol.writeFieldEnd()
          }
          if(struct.lastPollFailed != null) {
            protocol.writeFieldBegin("lastPollFailed", 17, TType.BOOL)
            protocol.writeBool(struct.lastPollFailed)
            protocol.writeFieldEnd()
          }
          if(struct.isInitialized != null) {
            protocol.writeFieldBegin("isInitialized", 18, TType.BOOL)
            protocol.writeBool(struct.isInitialized)
            protocol.writeFieldEnd()
          }
          if(struct.isOK != null) {
            protocol.writeFieldBegin("isOK", 19, TType.BOOL)
            protocol.writeBool(struct.isOK)
            protocol.writeFieldEnd()
          }
          if(struct.nodeBackplaneIP != null) {
            protocol.writeFieldBegin("nodeBackplaneIP", 20, TType.STRING)
            protocol.writeString(struct.nodeBackplaneIP)
            protocol.writeFieldEnd()
          }
          if(struct.severity != null) {
            protocol.writeFieldBegin("severity", 21, TType.I32)
            // Sends the enum's value number, not its ordinal or name. Read maps it back with
            // SeverityLevel.findByValue, so a number the receiver does not know fails that whole
            // read.
            protocol.writeI32(struct.severity.value)
            protocol.writeFieldEnd()
          }
          // The stop field is what ends the read loop on the other side. Without it, the reader
          // would treat whatever bytes follow as another field header.
          protocol.writeFieldStop()
          protocol.writeStructEnd()
        }

        /**
         * Starts from a fresh Builder, so unlike the two-argument overload, no earlier builder
         * values can leak into the result.
         */
        override fun read(protocol: Protocol): Condition =
          read(protocol, Builder())
      }

    /**
     * Same encoding as ADAPTER.write. It lets a Condition serialize itself through the Struct
     * interface.
     */
    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }

    companion object {
        @JvmField
        val ADAPTER: Adapter<Condition, Builder> = ConditionAdapter()
    }
}
