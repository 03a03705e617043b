package net.garnelia.scale.thrift

import a0.MenuItemToggler
import l3.MissingResultException
import u2.Adapter2
import u2.MessageBuilder
import u2.Struct
import v2.Protocol

/**
 * Every property is nullable, and null means absent on the wire. The three defaulted properties
 * are non-null unless set to null explicitly, so a struct built without naming type, state or
 * blockCountDiffFromSerialNumber still writes fields 8, 12 and 15.
 */
data class VirDomainSnapshot(
    val uuid: String?,
    val domainUUID: String?,
    val timestamp: Long?,
    val label: String?,
    val domain: VirDomain?,
    val deviceSnapshots: List<VirDomainVSDSnapshot>?,
    val unavailable: Boolean?,
    val type: VirDomainSnapshotType? = VirDomainSnapshotType.USER,
    val blockCountDiff: Long?,
    val automatedTriggerTimestamp: Long?,
    val localRetainUntilTimestamp: Long?,
    val state: VirDomainSnapshotState? = VirDomainSnapshotState.CREATED,
    val quiesced: Boolean?,
    val remoteRetainUntilTimestamp: Long?,
    val blockCountDiffFromSerialNumber: Long? = -1,
) : Struct {
    /**
     * Delegates to the shared ADAPTER, so a struct and the adapter always produce the same
     * encoding.
     */
    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }

    class VirDomainSnapshotAdapter : Adapter2<VirDomainSnapshot, Builder> {
        // Thrift type ids: 2 bool, 8 i32, 10 i64, 11 string, 12 struct, 15 list
        override fun write(protocol: Protocol, struct: VirDomainSnapshot) {
            protocol.K()
            // A null field is left out of the output entirely. On read it then takes the builder
            // default, so a null type, state or blockCountDiffFromSerialNumber comes back as USER,
            // CREATED or -1 rather than null.
            if (struct.uuid != null) {
                // The first argument is the type id from the table above and the second is the
                // field id. Both must match the reader's branch for field 1, and field ids must
                // never be renumbered or reused.
                protocol.w(11, 1)
                protocol.J(struct.uuid)
                protocol.x()
            }
            if (struct.domainUUID != null) {
                protocol.w(11, 2)
                protocol.J(struct.domainUUID)
                protocol.x()
            }
            if (struct.timestamp != null) {
                protocol.w(10, 3)
                MenuItemToggler.writeI64Field(struct.timestamp, protocol)
            }
            if (struct.label != null) {
                protocol.w(11, 4)
                protocol.J(struct.label)
                protocol.x()
            }
            if (struct.domain != null) {
                protocol.w(12, 5)
                VirDomain.ADAPTER.write(protocol, struct.domain!!)
                protocol.x()
            }
            // An empty list is still written with a zero count and reads back as an empty list.
            // That is distinct from null, where the field is omitted.
            if (struct.deviceSnapshots != null) {
                protocol.w(15, 6)
                // Element type 12 and the size precede the elements, and the size must equal the
                // number of elements written after it.
                protocol.B(12, struct.deviceSnapshots!!.size)
                for (_item in struct.deviceSnapshots) {
                    VirDomainVSDSnapshot.ADAPTER.write(protocol, _item)
                }
                protocol.C()
                protocol.x()
            }
            if (struct.unavailable != null) {
                protocol.w(2, 7)
                MenuItemToggler.writeBoolField(struct.unavailable, protocol)
            }
            // The enum is written by its numeric value, which the reader maps back through
            // findByValue.
            if (struct.type != null) {
                protocol.w(8, 8)
                protocol.z(struct.type.value)
                protocol.x()
            }
            if (struct.blockCountDiff != null) {
                protocol.w(10, 9)
                MenuItemToggler.writeI64Field(struct.blockCountDiff, protocol)
            }
            if (struct.automatedTriggerTimestamp != null) {
                protocol.w(10, 10)
                MenuItemToggler.writeI64Field(struct.automatedTriggerTimestamp, protocol)
            }
            if (struct.localRetainUntilTimestamp != null) {
                protocol.w(10, 11)
                MenuItemToggler.writeI64Field(struct.localRetainUntilTimestamp, protocol)
            }
            if (struct.state != null) {
                protocol.w(8, 12)
                protocol.z(struct.state.value)
                protocol.x()
            }
            if (struct.quiesced != null) {
                protocol.w(2, 13)
                MenuItemToggler.writeBoolField(struct.quiesced, protocol)
            }
            if (struct.remoteRetainUntilTimestamp != null) {
                protocol.w(10, 14)
                MenuItemToggler.writeI64Field(struct.remoteRetainUntilTimestamp, protocol)
            }
            // Because this property defaults to -1, field 15 is written unless it was explicitly
            // set to null.
            if (struct.blockCountDiffFromSerialNumber != null) {
                protocol.w(10, 15)
                MenuItemToggler.writeI64Field(struct.blockCountDiffFromSerialNumber, protocol)
            }
            protocol.y()
            protocol.L()
        }

        /**
         * Starts from a fresh Builder, so no earlier values carry over.
         */
        override fun read(protocol: Protocol): VirDomainSnapshot {
            return read(protocol, Builder())
        }

        /**
         * Fields absent from the stream keep whatever this builder already holds, so a reused
         * builder must be reset first, or values from the previous message end up in the result. A
         * repeated field id overwrites the earlier value, and fields may arrive in any order.
         */
        override fun read(protocol: Protocol, builder: Builder): VirDomainSnapshot {
            protocol.s()
            while (true) {
                val field = protocol.d()
                // Type id 0 marks the end of the struct, so field.b is not consulted for it.
                if (field.a.toInt() == 0) {
                    protocol.t()
                    break
                }
                // Each field id accepts exactly one type id. The same id with another type goes to
                // the fallback, and the builder keeps its prior value.
                when (field.b) {
                    1 -> {
                        when (field.a.toInt()) {
                            11 -> builder.uuid(protocol.r())
                            else -> androidx.constraintlayout.widget.i_2.x0(protocol, field.a)
                        }
                    }
                    2 -> {
                        when (field.a.toInt()) {
                            11 -> builder.domainUUID(protocol.r())
                            else -> androidx.constraintlayout.widget.i_2.x0(protocol, field.a)
                        }
                    }
                    3 -> {
                        when (field.a.toInt()) {
                            10 -> builder.timestamp(protocol.i())
                            else -> androidx.constraintlayout.widget.i_2.x0(protocol, field.a)
                        }
                    }
                    4 -> {
                        when (field.a.toInt()) {
                            11 -> builder.label(protocol.r())
                            else -> androidx.constraintlayout.widget.i_2.x0(protocol, field.a)
                        }
                    }
                    5 -> {
                        when (field.a.toInt()) {
                            12 -> builder.domain(VirDomain.ADAPTER.read(protocol))
                            else -> androidx.constraintlayout.widget.i_2.x0(protocol, field.a)
                        }
                    }
                    6 -> {
                        when (field.a.toInt()) {
                            15 -> {
                                val _list = protocol.j()
                                // The element count from the stream also sizes the ArrayList up
                                // front.
                                val _elem = ArrayList<VirDomainVSDSnapshot>(_list.b)
                                for (_i in 0 until _list.b) {
                                    val _item = VirDomainVSDSnapshot.ADAPTER.read(protocol)
                                    _elem.add(_item)
                                }
                                protocol.k()
                                builder.deviceSnapshots(_elem)
                            }
                            else -> androidx.constraintlayout.widget.i_2.x0(protocol, field.a)
                        }
                    }
                    7 -> {
                        when (field.a.toInt()) {
                            2 -> builder.unavailable(protocol.a())
                            else -> androidx.constraintlayout.widget.i_2.x0(protocol, field.a)
                        }
                    }
                    8 -> {
                        when (field.a.toInt()) {
                            8 -> {
                                val _value = protocol.g()
                                // An enum number with no matching constant aborts the whole read
                                // with MissingResultException. An unknown field id or a mismatched
                                // type id only falls through without setting anything.
                                builder.type(VirDomainSnapshotType.findByValue(_value) ?: throw MissingResultException("Unexpected value for enum type VirDomainSnapshotType: $_value"))
                            }
                            else -> androidx.constraintlayout.widget.i_2.x0(protocol, field.a)
                        }
                    }
                    9 -> {
                        when (field.a.toInt()) {
                            10 -> builder.blockCountDiff(protocol.i())
                            else -> androidx.constraintlayout.widget.i_2.x0(protocol, field.a)
                        }
                    }
                    10 -> {
                        when (field.a.toInt()) {
                            10 -> builder.automatedTriggerTimestamp(protocol.i())
                            else -> androidx.constraintlayout.widget.i_2.x0(protocol, field.a)
                        }
                    }
                    11 -> {
                        when (field.a.toInt()) {
                            10 -> builder.localRetainUntilTimestamp(protocol.i())
                            else -> androidx.constraintlayout.widget.i_2.x0(protocol, field.a)
                        }
                    }
                    12 -> {
                        when (field.a.toInt()) {
                            8 -> {
                                val _value = protocol.g()
                                builder.state(VirDomainSnapshotState.findByValue(_value) ?: throw MissingResultException("Unexpected value for enum type VirDomainSnapshotState: $_value"))
                            }
                            else -> androidx.constraintlayout.widget.i_2.x0(protocol, field.a)
                        }
                    }
                    13 -> {
                        when (field.a.toInt()) {
                            2 -> builder.quiesced(protocol.a())
                            else -> androidx.constraintlayout.widget.i_2.x0(protocol, field.a)
                        }
                    }
                    14 -> {
                        when (field.a.toInt()) {
                            10 -> builder.remoteRetainUntilTimestamp(protocol.i())
                            else -> androidx.constraintlayout.widget.i_2.x0(protocol, field.a)
                        }
                    }
                    15 -> {
                        when (field.a.toInt()) {
                            10 -> builder.blockCountDiffFromSerialNumber(protocol.i())
                            else -> androidx.constraintlayout.widget.i_2.x0(protocol, field.a)
                        }
                    }
                    else -> androidx.constraintlayout.widget.i_2.x0(protocol, field.a)
                }
                protocol.e()
            }
            // build() does no validation. Any field never seen in the stream stays null or at its
            // default.
            return builder.build()
        }
    }

    class Builder() : MessageBuilder<VirDomainSnapshot> {
        private var uuid: String? = null
        private var domainUUID: String? = null
        private var timestamp: Long? = null
        private var label: String? = null
        private var domain: VirDomain? = null
        private var deviceSnapshots: List<VirDomainVSDSnapshot>? = null
        private var unavailable: Boolean? = null
        /**
         * These three defaults must stay equal to the data class defaults and to reset().
         * Otherwise a struct read from a stream without fields 8, 12 or 15 would differ from one
         * built directly.
         */
        private var type: VirDomainSnapshotType? = VirDomainSnapshotType.USER
        private var blockCountDiff: Long? = null
        private var automatedTriggerTimestamp: Long? = null
        private var localRetainUntilTimestamp: Long? = null
        private var state: VirDomainSnapshotState? = VirDomainSnapshotState.CREATED
        private var quiesced: Boolean? = null
        private var remoteRetainUntilTimestamp: Long? = null
        private var blockCountDiffFromSerialNumber: Long? = -1

        /**
         * Copies references, so the builder and the source share the same deviceSnapshots list and
         * domain instance.
         */
        constructor(
            source: VirDomainSnapshot,
        ) : this() {
            uuid = source.uuid
            domainUUID = source.domainUUID
            timestamp = source.timestamp
            label = source.label
            domain = source.domain
            deviceSnapshots = source.deviceSnapshots
            unavailable = source.unavailable
            type = source.type
            blockCountDiff = source.blockCountDiff
            automatedTriggerTimestamp = source.automatedTriggerTimestamp
            localRetainUntilTimestamp = source.localRetainUntilTimestamp
            state = source.state
            quiesced = source.quiesced
            remoteRetainUntilTimestamp = source.remoteRetainUntilTimestamp
            blockCountDiffFromSerialNumber = source.blockCountDiffFromSerialNumber
        }

        fun uuid(uuid: String?): Builder {
            this.uuid = uuid
            return this
        }

        fun domainUUID(domainUUID: String?): Builder {
            this.domainUUID = domainUUID
            return this
        }

        fun timestamp(timestamp: Long?): Builder {
            this.timestamp = timestamp
            return this
        }

        fun label(label: String?): Builder {
            this.label = label
            return this
        }

        fun domain(domain: VirDomain?): Builder {
            this.domain = domain
            return this
        }

        fun deviceSnapshots(deviceSnapshots: List<VirDomainVSDSnapshot>?): Builder {
            this.deviceSnapshots = deviceSnapshots
            return this
        }

        fun unavailable(unavailable: Boolean?): Builder {
            this.unavailable = unavailable
            return this
        }

        fun type(type: VirDomainSnapshotType?): Builder {
            this.type = type
            return this
        }

        fun blockCountDiff(blockCountDiff: Long?): Builder {
            this.blockCountDiff = blockCountDiff
            return this
        }

        fun automatedTriggerTimestamp(automatedTriggerTimestamp: Long?): Builder {
            this.automatedTriggerTimestamp = automatedTriggerTimestamp
            return this
        }

        fun localRetainUntilTimestamp(localRetainUntilTimestamp: Long?): Builder {
            this.localRetainUntilTimestamp = localRetainUntilTimestamp
            return this
        }

        fun state(state: VirDomainSnapshotState?): Builder {
            this.state = state
            return this
        }

        fun quiesced(quiesced: Boolean?): Builder {
            this.quiesced = quiesced
            return this
        }

        fun remoteRetainUntilTimestamp(remoteRetainUntilTimestamp: Long?): Builder {
            this.remoteRetainUntilTimestamp = remoteRetainUntilTimestamp
            return this
        }

        fun blockCountDiffFromSerialNumber(blockCountDiffFromSerialNumber: Long?): Builder {
            this.blockCountDiffFromSerialNumber = blockCountDiffFromSerialNumber
            return this
        }

        /**
         * Restores the same defaults as a new Builder, including USER, CREATED and -1 rather than
         * null.
         */
        override fun reset() {
            uuid = null
            domainUUID = null
            timestamp = null
            label = null
            domain = null
            deviceSnapshots = null
            unavailable = null
            type = VirDomainSnapshotType.USER
            blockCountDiff = null
            automatedTriggerTimestamp = null
            localRetainUntilTimestamp = null
            state = VirDomainSnapshotState.CREATED
            quiesced = null
            remoteRetainUntilTimestamp = null
            blockCountDiffFromSerialNumber = -1
        }

        override fun build(): VirDomainSnapshot = VirDomainSnapshot(
            uuid = uuid,
            domainUUID = domainUUID,
            timestamp = timestamp,
            label = label,
            domain = domain,
            deviceSnapshots = deviceSnapshots,
            unavailable = unavailable,
            type = type,
            blockCountDiff = blockCountDiff,
            automatedTriggerTimestamp = automatedTriggerTimestamp,
            localRetainUntilTimestamp = localRetainUntilTimestamp,
            state = state,
            quiesced = quiesced,
            remoteRetainUntilTimestamp = remoteRetainUntilTimestamp,
            blockCountDiffFromSerialNumber = blockCountDiffFromSerialNumber
    )
    }

    companion object {
        @JvmField
        val ADAPTER: Adapter2<VirDomainSnapshot, Builder> = VirDomainSnapshotAdapter()
    }
}
