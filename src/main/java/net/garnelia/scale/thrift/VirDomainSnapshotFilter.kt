/*
 * Holds a snapshot query filter and its Thrift encoding through the thrifty library. The filter
 * has two string ids, two boolean flags and a 64-bit limit, all nullable. ADAPTER writes each
 * non-null field under its id: uuid 1, virDomainUUID 2, excludeUnavailable 3, limit 4 and
 * includeOrphaned 5. It then ends with a stop field. On reading, it dispatches first on the wire
 * type and then on the id, filling a Builder until the stop field. Every Builder field starts as
 * null, so a field that was left out on writing reads back as null, matching what was written.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

/**
 * No parameter has a default, unlike VirDomainSnapshotBlockDeviceCreateOptions, so every caller
 * passes all five values, null included.
 */
data class VirDomainSnapshotFilter(
  val uuid: String?,
  val virDomainUUID: String?,
  val excludeUnavailable: Boolean?,
  val limit: Long?,
  val includeOrphaned: Boolean?,
) : Struct {

  companion object {
    @JvmField
    val ADAPTER: Adapter<VirDomainSnapshotFilter, Builder> = VirDomainSnapshotFilterAdapter()
  }

  override fun toString(): String =
    "VirDomainSnapshotFilter(uuid=$uuid, virDomainUUID=$virDomainUUID, excludeUnavailable=$excludeUnavailable, limit=$limit, includeOrphaned=$includeOrphaned)"

  class VirDomainSnapshotFilterAdapter : Adapter<VirDomainSnapshotFilter, Builder> {
    override fun write(protocol: Protocol, struct: VirDomainSnapshotFilter) {
      protocol.writeStructBegin("VirDomainSnapshotFilter")
      if (struct.uuid != null) {
        protocol.writeFieldBegin("uuid", 1, TType.STRING)
        protocol.writeString(struct.uuid)
        protocol.writeFieldEnd()
      }
      if (struct.virDomainUUID != null) {
        protocol.writeFieldBegin("virDomainUUID", 2, TType.STRING)
        protocol.writeString(struct.virDomainUUID)
        protocol.writeFieldEnd()
      }
      if (struct.excludeUnavailable != null) {
        protocol.writeFieldBegin("excludeUnavailable", 3, TType.BOOL)
        protocol.writeBool(struct.excludeUnavailable)
        protocol.writeFieldEnd()
      }
      // The limit is written as given; zero and negative values are not checked here.
      if (struct.limit != null) {
        protocol.writeFieldBegin("limit", 4, TType.I64)
        protocol.writeI64(struct.limit)
        protocol.writeFieldEnd()
      }
      if (struct.includeOrphaned != null) {
        protocol.writeFieldBegin("includeOrphaned", 5, TType.BOOL)
        protocol.writeBool(struct.includeOrphaned)
        protocol.writeFieldEnd()
      }
      // The stop field, read as type 0, is what ends the read loop.
      protocol.writeFieldStop()
      protocol.writeStructEnd()
    }

    override fun read(protocol: Protocol, builder: Builder): VirDomainSnapshotFilter {
      protocol.readStructBegin()
      while (true) {
        val header = protocol.readFieldBegin()
        // Field type 0 ends the struct; 11 is a string, 2 a bool, 10 a 64-bit integer
        when (header.typeId.toInt()) {
          0 -> break
          11 -> when (header.fieldId.toInt()) {
            1 -> builder.uuid(protocol.readString())
            2 -> builder.virDomainUUID(protocol.readString())
            else -> ProtocolUtil.skip(protocol, header.typeId)
          }
          2 -> when (header.fieldId.toInt()) {
            // Ids 3 and 5 share the bool branch; id 4 is absent here because limit arrives as type
            // 10.
            3 -> builder.excludeUnavailable(protocol.readBool())
            5 -> builder.includeOrphaned(protocol.readBool())
            else -> ProtocolUtil.skip(protocol, header.typeId)
          }
          10 -> when (header.fieldId.toInt()) {
            4 -> builder.limit(protocol.readI64())
            else -> ProtocolUtil.skip(protocol, header.typeId)
          }
          else -> ProtocolUtil.skip(protocol, header.typeId)
        }
        protocol.readFieldEnd()
      }
      protocol.readStructEnd()
      return builder.build()
    }

    /**
     * Starts from an all-null Builder, so only the fields present in the input get set.
     */
    override fun read(protocol: Protocol): VirDomainSnapshotFilter = read(protocol, Builder())
  }

  override fun write(protocol: Protocol) {
    ADAPTER.write(protocol, this)
  }

  class Builder : StructBuilder<VirDomainSnapshotFilter> {
    private var uuid: String? = null

    private var virDomainUUID: String? = null

    private var excludeUnavailable: Boolean? = null

    private var limit: Long? = null

    private var includeOrphaned: Boolean? = null

    constructor()

    /**
     * Copies all five values as they are, nulls included, so a filter can be changed field by
     * field.
     */
    constructor(source: VirDomainSnapshotFilter) {
      this.uuid = source.uuid
      this.virDomainUUID = source.virDomainUUID
      this.excludeUnavailable = source.excludeUnavailable
      this.limit = source.limit
      this.includeOrphaned = source.includeOrphaned
    }

    fun uuid(uuid: String?): Builder {
      this.uuid = uuid
      return this
    }

    fun virDomainUUID(virDomainUUID: String?): Builder {
      this.virDomainUUID = virDomainUUID
      return this
    }

    fun excludeUnavailable(excludeUnavailable: Boolean?): Builder {
      this.excludeUnavailable = excludeUnavailable
      return this
    }

    fun limit(limit: Long?): Builder {
      this.limit = limit
      return this
    }

    fun includeOrphaned(includeOrphaned: Boolean?): Builder {
      this.includeOrphaned = includeOrphaned
      return this
    }

    /**
     * Clears all five fields back to null, the same state as a new builder, so a reused builder
     * carries nothing over from an earlier struct.
     */
    override fun reset() {
      this.uuid = null
      this.virDomainUUID = null
      this.excludeUnavailable = null
      this.limit = null
      this.includeOrphaned = null
    }

    /**
     * No field is required here, so an all-null filter builds without error.
     */
    override fun build(): VirDomainSnapshotFilter {
      return VirDomainSnapshotFilter(uuid, virDomainUUID, excludeUnavailable, limit, includeOrphaned)
    }
  }

}
