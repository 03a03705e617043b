package net.garnelia.scale.thrift

import a0.e_2

import androidx.constraintlayout.widget.i_2

import l3.d_2

import u2.a_2
import u2.b_2
import u2.c

import v2.f_2

/**
 * Every field is nullable and none is required, so a decoded Condition can lack any of them.
 * Equality and copy() cover all 21 fields, including the derived-looking flags such as isOK and
 * isExpired.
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
) : b_2 {
    /**
     * Mutable collector that the adapter fills while reading. Setters return the same Builder, so
     * calls chain, and nothing is checked before build().
     */
    class Builder() : c<Condition> {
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
         * Starts from an existing Condition's values so a caller can change a few fields and build
         * a new instance. References are shared, not deep-copied.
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
         * Passing null clears a field. After write, that field is left out of the output.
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
         * Puts every field back to null. Read never calls this, so a reused Builder must be reset
         * first or old values leak into the next decode.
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
         * Builds a new Condition from whatever is set, unset fields being null. The Builder keeps
         * its state, so calling build twice gives two equal instances.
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
     * Field ids 1 to 21 and their type codes must match in read and write. Changing either one
     * alone breaks decoding of data written by the other side.
     */
    internal class ConditionAdapter : a_2<Condition, Builder> {
        // Field type codes: 0 = stop, 2 = bool, 8 = i32, 10 = i64, 11 = string
        override fun read(protocol: f_2, builder: Builder): Condition {
          protocol.s()
          // Fields may arrive in any order. If an id repeats, the last value wins, because each
          // setter simply overwrites.
          while(true) {
            val thriftField__value__ = protocol.d()
            val thriftField__type__ = thriftField__value__.a
            // Type code 0 is the only exit from the loop. A field id is not read for it.
            if(thriftField__type__ == 0.toByte()) {
              break
            }
            // Ids other than 1 to 21 fall through to the else branch, so data from a newer layout
            // with extra fields still decodes.
            when(thriftField__value__.b) {
              1 -> {
                // A known id that arrives with an unexpected type code is not read as that field.
                // It goes to i_2.x0 with its type code, and the builder value stays unchanged.
                if(thriftField__type__ == 11.toByte()) {
                  builder.name(protocol.r())
                } else {
                  i_2.x0(protocol, thriftField__type__)
                }
              }
              2 -> {
                if(thriftField__type__ == 11.toByte()) {
                  builder.description(protocol.r())
                } else {
                  i_2.x0(protocol, thriftField__type__)
                }
              }
              3 -> {
                if(thriftField__type__ == 2.toByte()) {
                  builder.value(protocol.a())
                } else {
                  i_2.x0(protocol, thriftField__type__)
                }
              }
              4 -> {
                if(thriftField__type__ == 11.toByte()) {
                  builder.nodeUUID(protocol.r())
                } else {
                  i_2.x0(protocol, thriftField__type__)
                }
              }
              5 -> {
                if(thriftField__type__ == 11.toByte()) {
                  builder.nodeLANIP(protocol.r())
                } else {
                  i_2.x0(protocol, thriftField__type__)
                }
              }
              6 -> {
                if(thriftField__type__ == 10.toByte()) {
                  builder.modified(protocol.i())
                } else {
                  i_2.x0(protocol, thriftField__type__)
                }
              }
              7 -> {
                if(thriftField__type__ == 2.toByte()) {
                  builder.userVisible(protocol.a())
                } else {
                  i_2.x0(protocol, thriftField__type__)
                }
              }
              8 -> {
                if(thriftField__type__ == 11.toByte()) {
                  builder.techNotes(protocol.r())
                } else {
                  i_2.x0(protocol, thriftField__type__)
                }
              }
              9 -> {
                if(thriftField__type__ == 10.toByte()) {
                  builder.pollInterval(protocol.i())
                } else {
                  i_2.x0(protocol, thriftField__type__)
                }
              }
              10 -> {
                if(thriftField__type__ == 10.toByte()) {
                  builder.expirationInterval(protocol.i())
                } else {
                  i_2.x0(protocol, thriftField__type__)
                }
              }
              11 -> {
                if(thriftField__type__ == 10.toByte()) {
                  builder.setDelay(protocol.i())
                } else {
                  i_2.x0(protocol, thriftField__type__)
                }
              }
              12 -> {
                if(thriftField__type__ == 10.toByte()) {
                  builder.clearDelay(protocol.i())
                } else {
                  i_2.x0(protocol, thriftField__type__)
                }
              }
              13 -> {
                if(thriftField__type__ == 10.toByte()) {
                  builder.lastSetTime(protocol.i())
                } else {
                  i_2.x0(protocol, thriftField__type__)
                }
              }
              14 -> {
                if(thriftField__type__ == 10.toByte()) {
                  builder.lastClearTime(protocol.i())
                } else {
                  i_2.x0(protocol, thriftField__type__)
                }
              }
              15 -> {
                if(thriftField__type__ == 10.toByte()) {
                  builder.guaranteedValidTime(protocol.i())
                } else {
                  i_2.x0(protocol, thriftField__type__)
                }
              }
              16 -> {
                if(thriftField__type__ == 2.toByte()) {
                  builder.isExpired(protocol.a())
                } else {
                  i_2.x0(protocol, thriftField__type__)
                }
              }
              17 -> {
                if(thriftField__type__ == 2.toByte()) {
                  builder.lastPollFailed(protocol.a())
                } else {
                  i_2.x0(protocol, thriftField__type__)
                }
              }
              18 -> {
                if(thriftField__type__ == 2.toByte()) {
                  builder.isInitialized(protocol.a())
                } else {
                  i_2.x0(protocol, thriftField__type__)
                }
              }
              19 -> {
                if(thriftField__type__ == 2.toByte()) {
                  builder.isOK(protocol.a())
                } else {
                  i_2.x0(protocol, thriftField__type__)
                }
              }
              20 -> {
                if(thriftField__type__ == 11.toByte()) {
                  builder.nodeBackplaneIP(protocol.r())
                } else {
                  i_2.x0(protocol, thriftField__type__)
                }
              }
              21 -> {
                if(thriftField__type__ == 8.toByte()) {
                  val severity = protocol.g()
                  // An i32 that matches no SeverityLevel value aborts the whole read with d_2. The
                  // caller's builder keeps the fields already set before this one.
                  builder.severity(SeverityLevel.findByValue(severity) ?: throw d_2("Unexpected value for enum type SeverityLevel: $severity"))
                } else {
                  i_2.x0(protocol, thriftField__type__)
                }
              }
              else -> {
                i_2.x0(protocol, thriftField__type__)
              }
            }
            // Called once after every field, whether it was read or passed to i_2.x0, so the field
            // framing stays balanced.
            protocol.e()
          }
          protocol.t()
          // Fields never seen in the input keep whatever the builder already held. With a fresh
          // Builder that is null.
          return builder.build()
        }

        /**
         * Writes only non-null fields, in ascending id order from 1 to 21, then closes the struct.
         * A Condition with every field null writes just the struct framing.
         */
        override fun write(protocol: f_2, struct: Condition)  {
          protocol.K()
          if(struct.name != null) {
            protocol.w(11, 1)
            protocol.J(struct.name)
            protocol.x()
          }
          if(struct.description != null) {
            protocol.w(11, 2)
            protocol.J(struct.description)
            protocol.x()
          }
          // Booleans and i64 values are written through e_2 helpers instead of inline calls.
          // Unlike the string and enum branches, these branches do not call protocol.x() here.
          if(struct.value != null) {
            protocol.w(2, 3)
            e_2.v(struct.value, protocol)
          }
          if(struct.nodeUUID != null) {
            protocol.w(11, 4)
            protocol.J(struct.nodeUUID)
            protocol.x()
          }
          if(struct.nodeLANIP != null) {
            protocol.w(11, 5)
            protocol.J(struct.nodeLANIP)
            protocol.x()
          }
          if(struct.modified != null) {
            protocol.w(10, 6)
            e_2.x(struct.modified, protocol)
          }
          if(struct.userVisible != null) {
            protocol.w(2, 7)
            e_2.v(struct.userVisible, protocol)
          }
          if(struct.techNotes != null) {
            protocol.w(11, 8)
            protocol.J(struct.techNotes)
            protocol.x()
          }
          if(struct.pollInterval != null) {
            protocol.w(10, 9)
            e_2.x(struct.pollInterval, protocol)
          }
          if(struct.expirationInterval != null) {
            protocol.w(10, 10)
            e_2.x(struct.expirationInterval, protocol)
          }
          if(struct.setDelay != null) {
            protocol.w(10, 11)
            e_2.x(struct.setDelay, protocol)
          }
          if(struct.clearDelay != null) {
            protocol.w(10, 12)
            e_2.x(struct.clearDelay, protocol)
          }
          if(struct.lastSetTime != null) {
            protocol.w(10, 13)
            e_2.x(struct.lastSetTime, protocol)
          }
          if(struct.lastClearTime != null) {
            protocol.w(10, 14)
            e_2.x(struct.lastClearTime, protocol)
          }
          if(struct.guaranteedValidTime != null) {
            protocol.w(10, 15)
            e_2.x(struct.guaranteedValidTime, protocol)
          }
          if(struct.isExpired != null) {
            protocol.w(2, 16)
            e_2.v(struct.isExpired, protocol)
          }
          if(struct.lastPollFailed != null) {
            protocol.w(2, 17)
            e_2.v(struct.lastPollFailed, protocol)
          }
          if(struct.isInitialized != null) {
            protocol.w(2, 18)
            e_2.v(struct.isInitialized, protocol)
          }
          if(struct.isOK != null) {
            protocol.w(2, 19)
            e_2.v(struct.isOK, protocol)
          }
          if(struct.nodeBackplaneIP != null) {
            protocol.w(11, 20)
            protocol.J(struct.nodeBackplaneIP)
            protocol.x()
          }
          // The enum goes out as its numeric value with type code 8. Read maps it back with
          // SeverityLevel.findByValue, so the two must stay aligned.
          if(struct.severity != null) {
            protocol.w(8, 21)
            protocol.z(struct.severity.value)
            protocol.x()
          }
          protocol.y()
          protocol.L()
        }

        /**
         * Uses a fresh Builder, so no earlier state can leak into the result.
         */
        override fun read(protocol: f_2): Condition =
          read(protocol, Builder())
      }

    /**
     * Same encoding as ADAPTER.write. It lets a Condition serialize itself through the b_2
     * interface.
     */
    override fun write(protocol: f_2) {
        ADAPTER.write(protocol, this)
    }

    companion object {
        /**
         * Exposed as a plain static field for Java callers. It is one shared instance, and the
         * adapter itself holds no per-call state.
         */
        @JvmField
        val ADAPTER: a_2<Condition, Builder> = ConditionAdapter()
    }
}
