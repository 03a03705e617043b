package net.garnelia.scale.thrift

import a0.MenuItemToggler
import androidx.constraintlayout.widget.i_2
import u2.a_2
import u2.b_2
import u2.c
import v2.f_2

/**
 * Every field is nullable. A null field is left out on write, and after a read into a fresh
 * builder a null means the field was absent on the wire.
 */
data class VirDomainReplicationProgress(
  @JvmField val valid: Long?,
  @JvmField val snapshotFrom: VirDomainSnapshot?,
  @JvmField val snapshotTo: VirDomainSnapshot?,
  @JvmField val blockCountDiff: Long?,
  @JvmField val blockCountSent: Long?,
  @JvmField val percentComplete: Long?
) : b_2 {

    override fun write(protocol: f_2) =ADAPTER.write(protocol, this)

    class Builder() : c<VirDomainReplicationProgress> {
        private var valid: Long? = null
        private var snapshotFrom: VirDomainSnapshot? = null
        private var snapshotTo: VirDomainSnapshot? = null
        private var blockCountDiff: Long? = null
        private var blockCountSent: Long? = null
        private var percentComplete: Long? = null

        // Copies references only, so the snapshot objects are shared with the source rather than
        // duplicated.
        constructor(source: VirDomainReplicationProgress) : this() {
            this.valid = source.valid
            this.snapshotFrom = source.snapshotFrom
            this.snapshotTo = source.snapshotTo
            this.blockCountDiff = source.blockCountDiff
            this.blockCountSent = source.blockCountSent
            this.percentComplete = source.percentComplete


        }

        fun valid(valid: Long?) = apply { this.valid = valid }
        
        fun snapshotFrom(snapshotFrom: VirDomainSnapshot?) = apply { this.snapshotFrom = snapshotFrom }
        
        fun snapshotTo(snapshotTo: VirDomainSnapshot?) = apply { this.snapshotTo = snapshotTo }
        
        fun blockCountDiff(blockCountDiff: Long?) = apply { this.blockCountDiff = blockCountDiff }
        
        fun blockCountSent(blockCountSent: Long?) = apply { this.blockCountSent = blockCountSent }
        
        fun percentComplete(percentComplete: Long?) = apply { this.percentComplete = percentComplete }
        // Clears every field so one builder can be reused across reads without earlier values
        // carrying over.
        override fun reset() {
            this.valid = null
            this.snapshotFrom = null
            this.snapshotTo = null
            this.blockCountDiff = null
            this.blockCountSent = null
            this.percentComplete = null
        }

        // No field is required and nothing is range-checked. An all-null builder yields an
        // all-null struct, and a percentComplete of 150 passes through unchanged.
        override fun build() = VirDomainReplicationProgress(
            valid = valid,
            snapshotFrom = snapshotFrom,
            snapshotTo = snapshotTo,
            blockCountDiff = blockCountDiff,
            blockCountSent = blockCountSent,
            percentComplete = percentComplete
        )
    }

    class VirDomainReplicationProgressAdapter : a_2<VirDomainReplicationProgress, Builder> {

        // Thrift type ids: 0 = stop, 10 = i64, 12 = struct
        override fun write(protocol: f_2, struct: VirDomainReplicationProgress) {
            protocol.K()
            if (struct.valid != null) {
                protocol.w(10.toByte(), 1)
                MenuItemToggler.writeI64Field(struct.valid, protocol)
            }
            if (struct.snapshotFrom != null) {
                protocol.w(12.toByte(), 2)
                VirDomainSnapshot.ADAPTER.write(protocol, struct.snapshotFrom)
                protocol.x()
            }
            if (struct.snapshotTo != null) {
                protocol.w(12.toByte(), 3)
                VirDomainSnapshot.ADAPTER.write(protocol, struct.snapshotTo)
                protocol.x()
            }
            if (struct.blockCountDiff != null) {
                protocol.w(10.toByte(), 4)
                MenuItemToggler.writeI64Field(struct.blockCountDiff, protocol)
            }
            if (struct.blockCountSent != null) {
                protocol.w(10.toByte(), 5)
                MenuItemToggler.writeI64Field(struct.blockCountSent, protocol)
            }
            if (struct.percentComplete != null) {
                protocol.w(10.toByte(), 6)
                MenuItemToggler.writeI64Field(struct.percentComplete, protocol)
            }
            protocol.y()
            protocol.L()
        }

        override fun read(protocol: f_2):VirDomainReplicationProgress = read(protocol, Builder())

        /**
         * Fields absent from the stream keep whatever the given builder already holds, so pass a
         * reset or new builder to get nulls for them. A repeated field id overwrites the earlier
         * value.
         */
        override fun read(protocol: f_2, builder: Builder): VirDomainReplicationProgress {
            protocol.s()
            while (true) {
                val schemeField = protocol.d()
                // Fields may arrive in any order. A field is stored only when both its type id and
                // field id match, so a known id sent with a different type is not kept.
                when (schemeField.a) {
                    0.toByte() -> {
                        protocol.t()
                        return builder.build()
                    }
                    10.toByte() -> when (schemeField.b) {
                        1.toShort() -> {
                            builder.valid(protocol.i())
                        }
                        4.toShort() -> {
                            builder.blockCountDiff(protocol.i())
                        }
                        5.toShort() -> {
                            builder.blockCountSent(protocol.i())
                        }
                        6.toShort() -> {
                            builder.percentComplete(protocol.i())
                        }
                        else -> i_2.x0(protocol, schemeField.a)
                    }
                    12.toByte() -> when (schemeField.b) {
                        2.toShort() -> {
                            builder.snapshotFrom(VirDomainSnapshot.ADAPTER.read(protocol))
                        }
                        3.toShort() -> {
                            builder.snapshotTo(VirDomainSnapshot.ADAPTER.read(protocol))
                        }
                        else -> i_2.x0(protocol, schemeField.a)
                    }
                    else -> i_2.x0(protocol, schemeField.a)
                }
                // Runs after every field, matched or not, but not after the stop marker, which
                // returns first.
                protocol.e()
            }
        }
    }

    /**
     * The adapter holds no state, so this single instance serves all reads and writes.
     */
    companion object {

        @JvmField
        val ADAPTER:a_2<VirDomainReplicationProgress, Builder> = VirDomainReplicationProgressAdapter()
    }

}
