/*
 * Carries a domain UUID, a list of VirDomainSnapshot and a VirDomain as one Thrift struct, and all
 * three fields may be null. The adapter's read loop fills a Builder one field at a time from a
 * Protocol and then builds the immutable data class. Write goes the other way and emits only the
 * non-null fields, under ids 1 to 3. The companion's ADAPTER is the single shared instance that
 * write() delegates to, and nested values go through the VirDomainSnapshot and VirDomain adapters.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.protocol.FieldMetadata
import com.microsoft.thrifty.util.ProtocolUtil

data class VirDomainReplicationSnapshotUpdate(
        @JvmField val domainUUID: String?,
        @JvmField val vmSnapshots: List<VirDomainSnapshot>?,
        @JvmField val domain: VirDomain?
): Struct {
    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }

    /**
     * Mutable collector whose fields all start null, so build() with nothing set gives a struct
     * with all three fields null.
     */
    class Builder : StructBuilder<VirDomainReplicationSnapshotUpdate> {
        private var domainUUID: String? = null
        private var vmSnapshots: List<VirDomainSnapshot>? = null
        private var domain: VirDomain? = null

        constructor()
        /**
         * Copies references only, so the new builder and source share the same vmSnapshots list.
         */
        constructor(source: VirDomainReplicationSnapshotUpdate) {
            domainUUID = source.domainUUID
            vmSnapshots = source.vmSnapshots
            domain = source.domain
        }

        override fun build(): VirDomainReplicationSnapshotUpdate = VirDomainReplicationSnapshotUpdate(
                domainUUID,
                vmSnapshots,
                domain)

        fun domainUUID(domainUUID: String?): Builder {
            this.domainUUID = domainUUID
            return this
        }

        fun vmSnapshots(vmSnapshots: List<VirDomainSnapshot>?): Builder {
            this.vmSnapshots = vmSnapshots
            return this
        }

        fun domain(domain: VirDomain?): Builder {
            this.domain = domain
            return this
        }

        /**
         * Clears every field so one builder can be reused for another read or build.
         */
        override fun reset() {
            domainUUID = null
            vmSnapshots = null
            domain = null
        }
    }

    companion object {
        @JvmField val ADAPTER: Adapter<VirDomainReplicationSnapshotUpdate, Builder> =
                VirDomainReplicationSnapshotUpdateAdapter()
    }

    class VirDomainReplicationSnapshotUpdateAdapter : Adapter<VirDomainReplicationSnapshotUpdate, Builder> {
        /**
         * A fresh Builder ensures no values from an earlier read carry over.
         */
        override fun read(protocol: Protocol): VirDomainReplicationSnapshotUpdate = read(protocol, Builder())

        /**
         * Loops until a field header with type 0, the stop marker, arrives. Input field order does
         * not matter, and a repeated id overwrites the earlier value because each builder setter
         * simply assigns.
         */
        override fun read(protocol: Protocol, builder: Builder): VirDomainReplicationSnapshotUpdate {
            var fieldHeader: FieldMetadata
            protocol.readStructBegin()
            while (protocol.readFieldBegin().also { fieldHeader = it }.typeId != 0.toByte()) {
                when (fieldHeader.fieldId.toInt()) {
                    // A field is accepted only when its Thrift type matches (11 string, 15 list,
                    // 12 struct); any other id or type goes to ProtocolUtil.skip, so nothing is assigned for
                    // it.
                    1 -> if (fieldHeader.typeId == 11.toByte()) {
                        builder.domainUUID(protocol.readString())
                    } else ProtocolUtil.skip(protocol, fieldHeader.typeId)
                    2 -> if (fieldHeader.typeId == 15.toByte()) {
                        val _list = protocol.readListBegin()
                        // Pre-sized from the declared count, so a header declaring 3 gives exactly
                        // three element reads.
                        val list = ArrayList<VirDomainSnapshot>(_list.size)
                        for (i in 0 until _list.size) {
                            list.add(VirDomainSnapshot.ADAPTER.read(protocol))
                        }
                        protocol.readListEnd()
                        builder.vmSnapshots(list)
                    } else ProtocolUtil.skip(protocol, fieldHeader.typeId)
                    3 -> if (fieldHeader.typeId == 12.toByte()) {
                        builder.domain(VirDomain.ADAPTER.read(protocol))
                    } else ProtocolUtil.skip(protocol, fieldHeader.typeId)
                    else -> ProtocolUtil.skip(protocol, fieldHeader.typeId)
                }
                // Called for every field, whether it was read or skipped.
                protocol.readFieldEnd()
            }
            protocol.readStructEnd()
            // Fields that never appeared in the input keep the builder's value, which is null when
            // read starts from a fresh Builder.
            return builder.build()
        }

        /**
         * Null fields are left out entirely, so reading the output back yields null for them
         * again.
         */
        override fun write(protocol: Protocol, struct: VirDomainReplicationSnapshotUpdate) {
            protocol.writeStructBegin("VirDomainReplicationSnapshotUpdate")
            if (struct.domainUUID != null) {
                protocol.writeFieldBegin("domainUUID", 1, TType.STRING)
                protocol.writeString(struct.domainUUID)
                protocol.writeFieldEnd()
            }
            if (struct.vmSnapshots != null) {
                protocol.writeFieldBegin("vmSnapshots", 2, TType.LIST)
                // Type 12 marks struct elements, and the size written here is what read uses to
                // pre-size its list.
                protocol.writeListBegin(12.toByte(), struct.vmSnapshots.size)
                for (_elem in struct.vmSnapshots) {
                    VirDomainSnapshot.ADAPTER.write(protocol, _elem)
                }
                protocol.writeListEnd()
                protocol.writeFieldEnd()
            }
            if (struct.domain != null) {
                protocol.writeFieldBegin("domain", 3, TType.STRUCT)
                VirDomain.ADAPTER.write(protocol, struct.domain)
                protocol.writeFieldEnd()
            }
            // Writes the stop marker that ends the read loop.
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }
    }
}
