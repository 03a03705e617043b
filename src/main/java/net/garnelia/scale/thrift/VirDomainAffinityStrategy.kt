/*
 * Holds an affinity setting, made of a strict flag plus preferred and backup node ids, with a
 * mutable Builder and a Thrift adapter; the class is also java.io.Serializable. The adapter reads
 * field headers in a loop, stores matching ids 1 to 3 in a Builder, skips everything else, and
 * builds at the stop marker. Writing emits only the non-null fields, in id order, before the stop.
 * The adapter applies no value checks of its own, so any bool and any strings are accepted as
 * read.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

import java.io.Serializable



/**
 * The nullable Boolean gives strictAffinity three states: true, false and absent. The writer omits
 * a null field, so absence survives a round trip.
 */
data class VirDomainAffinityStrategy(
    @JvmField val strictAffinity: Boolean?,
    @JvmField val preferredNodeUUID: String?,
    @JvmField val backupNodeUUID: String?
) : Struct, Serializable {

    /**
     * Prints, for example, VirDomainAffinityStrategy(strictAffinity=true, preferredNodeUUID=null,
     * backupNodeUUID=null).
     */
    override fun toString() : String {
        val sb = StringBuilder("VirDomainAffinityStrategy(")
        sb.append("strictAffinity=").append(strictAffinity)
        sb.append(", ").append("preferredNodeUUID=").append(preferredNodeUUID)
        sb.append(", ").append("backupNodeUUID=").append(backupNodeUUID)
        sb.append(')')
        return sb.toString()
    }

    override fun write(protocol: Protocol) = ADAPTER.write(protocol, this)

    /**
     * Setters assign and return the builder for chaining, and build() creates a new instance from
     * whatever values are current.
     */
    class Builder : StructBuilder<VirDomainAffinityStrategy> {
        private var strictAffinity: Boolean? = null
        private var preferredNodeUUID: String? = null
        private var backupNodeUUID: String? = null

        constructor() {
            this.strictAffinity = null
            this.preferredNodeUUID = null
            this.backupNodeUUID = null
        }

        // Copies all three values from an existing instance, so a single field can be changed
        // before rebuilding.
        constructor(source: VirDomainAffinityStrategy) {
            this.strictAffinity = source.strictAffinity
            this.preferredNodeUUID = source.preferredNodeUUID
            this.backupNodeUUID = source.backupNodeUUID
        }

        fun strictAffinity(strictAffinity: Boolean?) = apply {
            this.strictAffinity = strictAffinity
        }

        fun preferredNodeUUID(preferredNodeUUID: String?) = apply {
            this.preferredNodeUUID = preferredNodeUUID
        }

        fun backupNodeUUID(backupNodeUUID: String?) = apply {
            this.backupNodeUUID = backupNodeUUID
        }

        // Clears all three fields back to null, the same state as the no-argument constructor.
        override fun reset() {
            this.strictAffinity = null
            this.preferredNodeUUID = null
            this.backupNodeUUID = null
        }

        override fun build() = VirDomainAffinityStrategy(strictAffinity, preferredNodeUUID, backupNodeUUID)
    }

    // Thrift type ids: 0 = stop, 2 = bool, 11 = string
    class VirDomainAffinityStrategyAdapter : Adapter<VirDomainAffinityStrategy, Builder> {
        /**
         * Uses a fresh Builder, so any field missing from the stream comes out null.
         */
        override fun read(protocol: Protocol) = read(protocol, Builder())

        /**
         * Fields may arrive in any order, because each header is dispatched by id. The stop header
         * returns before readFieldEnd, which mirrors the writer.
         */
        override fun read(protocol: Protocol, builder: Builder): VirDomainAffinityStrategy {
            protocol.readStructBegin()
            while (true) {
                protocol.readFieldBegin().let {
                    if (it.typeId == 0.toByte()) {
                        protocol.readStructEnd()
                        return builder.build()
                    }
                    when (it.fieldId) {
                        1.toShort() -> when (it.typeId) {
                            // The value is read only when the header type is bool (2). A string
                            // sent under id 1 is skipped rather than converted, which leaves
                            // strictAffinity as the builder had it.
                            2.toByte() -> builder.strictAffinity(protocol.readBool())
                            else -> ProtocolUtil.skip(protocol, it.typeId)
                        }
                        2.toShort() -> when (it.typeId) {
                            11.toByte() -> builder.preferredNodeUUID(protocol.readString())
                            else -> ProtocolUtil.skip(protocol, it.typeId)
                        }
                        3.toShort() -> when (it.typeId) {
                            11.toByte() -> builder.backupNodeUUID(protocol.readString())
                            else -> ProtocolUtil.skip(protocol, it.typeId)
                        }
                        else -> ProtocolUtil.skip(protocol, it.typeId)
                    }
                }
                // Closes each field, whether read or skipped, before the next header.
                protocol.readFieldEnd()
            }
        }

        /**
         * A struct with only preferredNodeUUID set produces a single field, id 2 of type string,
         * followed by the stop.
         */
        override fun write(protocol: Protocol, struct: VirDomainAffinityStrategy) {
            protocol.writeStructBegin("VirDomainAffinityStrategy")
            struct.strictAffinity?.let {
                protocol.writeFieldBegin("strictAffinity", 1, TType.BOOL)
                protocol.writeBool(it)
                protocol.writeFieldEnd()
            }
            struct.preferredNodeUUID?.let {
                protocol.writeFieldBegin("preferredNodeUUID", 2, TType.STRING)
                protocol.writeString(it)
                protocol.writeFieldEnd()
            }
            struct.backupNodeUUID?.let {
                protocol.writeFieldBegin("backupNodeUUID", 3, TType.STRING)
                protocol.writeString(it)
                protocol.writeFieldEnd()
            }
            // The stop marker ends the struct; the read loop depends on it to return.
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }
    }

    companion object {
        /**
         * A single shared adapter instance, used by write() and available to callers for reading.
         */
        @JvmField val ADAPTER: Adapter<VirDomainAffinityStrategy, Builder> = VirDomainAffinityStrategyAdapter()
    }
}
