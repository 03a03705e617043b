package net.garnelia.scale.thrift

import a0.MenuItemToggler
import androidx.constraintlayout.widget.i_2
import u2.a_2
import u2.b_2
import u2.c
import v2.f_2

/**
 * All fields are nullable. A null field is omitted on write and reads back as null when a fresh
 * builder is used.
 */
data class VirDomainReplicationSnapshotListInfo(
  @JvmField val virDomainUUID: String?,
  @JvmField val snapshotListSerialNumber: Long?,
  @JvmField val latestSnapshotSerialNumber: Long?
) : b_2 {

    override fun write(protocol: f_2) =ADAPTER.write(protocol, this)

    class Builder() : c<VirDomainReplicationSnapshotListInfo> {
        private var virDomainUUID: String? = null
        private var snapshotListSerialNumber: Long? = null
        private var latestSnapshotSerialNumber: Long? = null

        // Starts from an existing instance so individual fields can be changed before build.
        constructor(source: VirDomainReplicationSnapshotListInfo) : this() {
            this.virDomainUUID = source.virDomainUUID
            this.snapshotListSerialNumber = source.snapshotListSerialNumber
            this.latestSnapshotSerialNumber = source.latestSnapshotSerialNumber


        }

        fun virDomainUUID(virDomainUUID: String?) = apply { this.virDomainUUID = virDomainUUID }
        
        fun snapshotListSerialNumber(snapshotListSerialNumber: Long?) = apply { this.snapshotListSerialNumber = snapshotListSerialNumber }
        
        fun latestSnapshotSerialNumber(latestSnapshotSerialNumber: Long?) = apply { this.latestSnapshotSerialNumber = latestSnapshotSerialNumber }
        // Clears all three fields so the builder can be reused for the next read.
        override fun reset() {
            this.virDomainUUID = null
            this.snapshotListSerialNumber = null
            this.latestSnapshotSerialNumber = null
        }

        // Nothing is checked. The UUID string is not validated, and either serial number may be
        // null.
        override fun build() = VirDomainReplicationSnapshotListInfo(
            virDomainUUID = virDomainUUID,
            snapshotListSerialNumber = snapshotListSerialNumber,
            latestSnapshotSerialNumber = latestSnapshotSerialNumber
        )
    }

    class VirDomainReplicationSnapshotListInfoAdapter : a_2<VirDomainReplicationSnapshotListInfo, Builder> {

        // Thrift type ids: 0 = stop, 10 = i64, 11 = string
        override fun write(protocol: f_2, struct: VirDomainReplicationSnapshotListInfo) {
            protocol.K()
            if (struct.virDomainUUID != null) {
                protocol.w(11.toByte(), 1)
                protocol.J(struct.virDomainUUID)
                protocol.x()
            }
            if (struct.snapshotListSerialNumber != null) {
                protocol.w(10.toByte(), 2)
                MenuItemToggler.writeI64Field(struct.snapshotListSerialNumber, protocol)
            }
            if (struct.latestSnapshotSerialNumber != null) {
                protocol.w(10.toByte(), 3)
                MenuItemToggler.writeI64Field(struct.latestSnapshotSerialNumber, protocol)
            }
            protocol.y()
            protocol.L()
        }

        override fun read(protocol: f_2):VirDomainReplicationSnapshotListInfo = read(protocol, Builder())

        /**
         * Fields missing from the stream keep the builder's prior values, and a repeated id
         * overwrites the earlier one. A pair whose type id and field id do not both match is not
         * stored.
         */
        override fun read(protocol: f_2, builder: Builder): VirDomainReplicationSnapshotListInfo {
            protocol.s()
            while (true) {
                val schemeField = protocol.d()
                when (schemeField.a) {
                    0.toByte() -> {
                        protocol.t()
                        return builder.build()
                    }
                    11.toByte() -> when (schemeField.b) {
                        1.toShort() -> {
                            builder.virDomainUUID(protocol.r())
                        }
                        else -> i_2.x0(protocol, schemeField.a)
                    }
                    10.toByte() -> when (schemeField.b) {
                        2.toShort() -> {
                            builder.snapshotListSerialNumber(protocol.i())
                        }
                        3.toShort() -> {
                            builder.latestSnapshotSerialNumber(protocol.i())
                        }
                        else -> i_2.x0(protocol, schemeField.a)
                    }
                    else -> i_2.x0(protocol, schemeField.a)
                }
                // Runs after each field but not after the stop marker.
                protocol.e()
            }
        }
    }

    companion object {

        @JvmField
        val ADAPTER:a_2<VirDomainReplicationSnapshotListInfo, Builder> = VirDomainReplicationSnapshotListInfoAdapter()
    }

}
