package net.garnelia.scale.thrift

import a0.MenuItemToggler

import androidx.constraintlayout.widget.i_2

import java.io.Serializable

import u2.Adapter
import u2.MessageBuilder
import u2.Struct

import v2.Protocol

/**
 * This is both a Thrift struct and Serializable. Every field is nullable, and null fields are not
 * written.
 */
data class VirDomainAffinityStrategy(
    @JvmField val strictAffinity: Boolean?,
    @JvmField val preferredNodeUUID: String?,
    @JvmField val backupNodeUUID: String?
) : Struct, Serializable {

    override fun toString() : String {
        val sb = StringBuilder("VirDomainAffinityStrategy(")
        sb.append("strictAffinity=").append(strictAffinity)
        sb.append(", ").append("preferredNodeUUID=").append(preferredNodeUUID)
        sb.append(", ").append("backupNodeUUID=").append(backupNodeUUID)
        sb.append(')')
        return sb.toString()
    }

    override fun write(protocol: Protocol) = ADAPTER.write(protocol, this)

    class Builder : MessageBuilder<VirDomainAffinityStrategy> {
        private var strictAffinity: Boolean? = null
        private var preferredNodeUUID: String? = null
        private var backupNodeUUID: String? = null

        constructor() {
            this.strictAffinity = null
            this.preferredNodeUUID = null
            this.backupNodeUUID = null
        }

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
         * Starts from an empty builder. Passing a prefilled builder to the other overload keeps
         * its values for any field the input leaves out.
         */
        override fun read(protocol: Protocol) = read(protocol, Builder())

        override fun read(protocol: Protocol, builder: Builder): VirDomainAffinityStrategy {
            protocol.readStructBegin()
            while (true) {
                protocol.readFieldBegin().let {
                    // Stop marker: the struct ends here and is built from whatever fields arrived,
                    // with the rest left null.
                    if (it.type == 0.toByte()) {
                        protocol.readStructEnd()
                        return builder.build()
                    }
                    when (it.id) {
                        1.toShort() -> when (it.type) {
                            // If field 1 arrives with a type other than 2, strictAffinity is not
                            // set.
                            2.toByte() -> builder.strictAffinity(protocol.readBool())
                            else -> i_2.x0(protocol, it.type)
                        }
                        2.toShort() -> when (it.type) {
                            11.toByte() -> builder.preferredNodeUUID(protocol.readString())
                            else -> i_2.x0(protocol, it.type)
                        }
                        3.toShort() -> when (it.type) {
                            11.toByte() -> builder.backupNodeUUID(protocol.readString())
                            else -> i_2.x0(protocol, it.type)
                        }
                        else -> i_2.x0(protocol, it.type)
                    }
                }
                protocol.readFieldEnd()
            }
        }

        /**
         * Ids 1-3 with types 2, 11, 11 must match the cases in read.
         */
        override fun write(protocol: Protocol, struct: VirDomainAffinityStrategy) {
            protocol.writeStructBegin()
            // Only null is left out here. A false value is still written, so false and absent read
            // back differently.
            struct.strictAffinity?.let {
                protocol.writeFieldBegin(2, 1)
                MenuItemToggler.writeBool(it, protocol)
            }
            struct.preferredNodeUUID?.let {
                protocol.writeFieldBegin(11, 2)
                protocol.writeString(it)
                protocol.writeFieldEnd()
            }
            struct.backupNodeUUID?.let {
                protocol.writeFieldBegin(11, 3)
                protocol.writeString(it)
                protocol.writeFieldEnd()
            }
            // read keeps looping until it meets a field of type 0, so this marker is what lets it
            // finish the struct.
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }
    }

    companion object {
        @JvmField val ADAPTER: Adapter<VirDomainAffinityStrategy, Builder> = VirDomainAffinityStrategyAdapter()
    }
}
