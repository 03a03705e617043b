/*
 * Carries one SCSILUN record of fifteen optional fields and converts it to and from Thrift wire
 * form through the Thrifty library. Reading goes field by field from a Protocol into a Builder,
 * choosing each step by field id and wire type, and then builds the immutable SCSILUN. Writing
 * walks the same ids in order and emits only non-null values. Four fields, lunID, readOnly, active
 * and state, start from non-null defaults in both the constructor and the Builder, so they go on
 * the wire unless set to null explicitly. The state enum is mapped through VolumeState, and the
 * nested task tag is handled by TaskTagStatus.ADAPTER.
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
 * Kotlin callers can leave out these defaulted parameters only by using named arguments, because
 * the parameters that follow them have no default.
 */
data class SCSILUN(
  @JvmField val uuid: String?,
  @JvmField val targetUUID: String?,
  @JvmField val lunID: Int? = -1,
  @JvmField val size: Long?,
  @JvmField val used: Long?,
  @JvmField val name: String?,
  @JvmField val scsiUSN: String?,
  @JvmField val filePath: String?,
  @JvmField val readOnly: Boolean? = false,
  @JvmField val active: Boolean? = true,
  @JvmField val created: Long?,
  @JvmField val modified: Long?,
  @JvmField val replicationScheduleUUIDs: List<String>?,
  @JvmField val state: VolumeState? = VolumeState.NOT_APPLICABLE,
  @JvmField val latestTaskTag: TaskTagStatus?,
) : Struct {
  class SCSILUNAdapter : Adapter<SCSILUN, Builder> {
    override fun read(protocol: Protocol): SCSILUN {
      val builder = Builder()
      return read(protocol, builder)
    }

    // Unknown fields and fields of an unexpected type are skipped.
    override fun read(protocol: Protocol, builder: Builder): SCSILUN {
      protocol.readStructBegin()
      while (true) {
        val field = protocol.readFieldBegin()
        // Type id 0 is the end marker written by writeFieldStop. Field ids are not checked for
        // duplicates, so a repeated id simply overwrites the earlier value in the builder.
        if (field.typeId == 0.toByte()) {
          break;
        }
        when (field.fieldId.toInt()) {
          1 ->
            when (field.typeId) {
              11.toByte() -> builder.uuid(protocol.readString())
              else -> ProtocolUtil.skip(protocol, field.typeId)
            }
          2 ->
            when (field.typeId) {
              11.toByte() -> builder.targetUUID(protocol.readString())
              else -> ProtocolUtil.skip(protocol, field.typeId)
            }
          3 ->
            when (field.typeId) {
              // readI32 pairs with id 8, the id that write emits as TType.I32. If field 3 is
              // missing, lunID keeps the builder default of -1 rather than becoming null.
              8.toByte() -> builder.lunID(protocol.readI32())
              else -> ProtocolUtil.skip(protocol, field.typeId)
            }
          4 ->
            when (field.typeId) {
              10.toByte() -> builder.size(protocol.readI64())
              else -> ProtocolUtil.skip(protocol, field.typeId)
            }
          5 ->
            when (field.typeId) {
              10.toByte() -> builder.used(protocol.readI64())
              else -> ProtocolUtil.skip(protocol, field.typeId)
            }
          6 ->
            when (field.typeId) {
              11.toByte() -> builder.name(protocol.readString())
              else -> ProtocolUtil.skip(protocol, field.typeId)
            }
          7 ->
            when (field.typeId) {
              11.toByte() -> builder.scsiUSN(protocol.readString())
              else -> ProtocolUtil.skip(protocol, field.typeId)
            }
          8 ->
            when (field.typeId) {
              11.toByte() -> builder.filePath(protocol.readString())
              else -> ProtocolUtil.skip(protocol, field.typeId)
            }
          9 ->
            when (field.typeId) {
              2.toByte() -> builder.readOnly(protocol.readBool())
              else -> ProtocolUtil.skip(protocol, field.typeId)
            }
          10 ->
            when (field.typeId) {
              2.toByte() -> builder.active(protocol.readBool())
              else -> ProtocolUtil.skip(protocol, field.typeId)
            }
          11 ->
            when (field.typeId) {
              10.toByte() -> builder.created(protocol.readI64())
              else -> ProtocolUtil.skip(protocol, field.typeId)
            }
          12 ->
            when (field.typeId) {
              10.toByte() -> builder.modified(protocol.readI64())
              else -> ProtocolUtil.skip(protocol, field.typeId)
            }
          13 ->
            when (field.typeId) {
              15.toByte() -> {
                // The list header gives the element count, and exactly that many strings are read.
                // A count of 0 yields an empty list rather than null, and the ArrayList capacity
                // is preallocated from the same count.
                val listMeta = protocol.readListBegin()
                val list = ArrayList<String>(listMeta.size)
                var i = 0
                while (i < listMeta.size) {
                  list.add(protocol.readString())
                  i += 1
                }
                protocol.readListEnd()
                builder.replicationScheduleUUIDs(list)
              }
              else -> ProtocolUtil.skip(protocol, field.typeId)
            }
          14 ->
            when (field.typeId) {
              8.toByte() -> {
                val value = protocol.readI32()
                // A wrong wire type is skipped, but an integer that has no matching VolumeState
                // entry is not. When findByValue returns null, a PROTOCOL_ERROR ThriftException is
                // thrown and the whole read is aborted.
                val state = VolumeState.findByValue(value)
                  ?: throw ThriftException(ThriftException.Kind.PROTOCOL_ERROR, "Unexpected value for enum type VolumeState: " + value)
                builder.state(state)
              }
              else -> ProtocolUtil.skip(protocol, field.typeId)
            }
          15 ->
            when (field.typeId) {
              // The nested struct is parsed in place by its own adapter, which consumes the fields
              // up to the nested stop marker before control returns here.
              12.toByte() -> builder.latestTaskTag(TaskTagStatus.ADAPTER.read(protocol))
              else -> ProtocolUtil.skip(protocol, field.typeId)
            }
          else -> ProtocolUtil.skip(protocol, field.typeId)
        }
        // readFieldEnd runs after every field, including skipped and unknown ones, so each
        // readFieldBegin stays paired with an end.
        protocol.readFieldEnd()
      }
      protocol.readStructEnd()
      // Fields never seen in the stream keep the builder's defaults. A record with no fields at
      // all therefore reads back with lunID -1, readOnly false, active true, state NOT_APPLICABLE,
      // and null everywhere else.
      return builder.build()
    }

    override fun write(protocol: Protocol, struct: SCSILUN) {
      protocol.writeStructBegin("SCSILUN")
      if (struct.uuid != null) {
        protocol.writeFieldBegin("uuid", 1, TType.STRING)
        protocol.writeString(struct.uuid)
        protocol.writeFieldEnd()
      }
      if (struct.targetUUID != null) {
        protocol.writeFieldBegin("targetUUID", 2, TType.STRING)
        protocol.writeString(struct.targetUUID)
        protocol.writeFieldEnd()
      }
      // A null lunID is omitted. Because the reader then falls back to -1, a lunID written as null
      // reads back as -1, and readOnly, active and state behave the same way with their own
      // defaults.
      if (struct.lunID != null) {
        protocol.writeFieldBegin("lunID", 3, TType.I32)
        protocol.writeI32(struct.lunID)
        protocol.writeFieldEnd()
      }
      if (struct.size != null) {
        protocol.writeFieldBegin("size", 4, TType.I64)
        protocol.writeI64(struct.size)
        protocol.writeFieldEnd()
      }
      if (struct.used != null) {
        protocol.writeFieldBegin("used", 5, TType.I64)
        protocol.writeI64(struct.used)
        protocol.writeFieldEnd()
      }
      if (struct.name != null) {
        protocol.writeFieldBegin("name", 6, TType.STRING)
        protocol.writeString(struct.name)
        protocol.writeFieldEnd()
      }
      if (struct.scsiUSN != null) {
        protocol.writeFieldBegin("scsiUSN", 7, TType.STRING)
        protocol.writeString(struct.scsiUSN)
        protocol.writeFieldEnd()
      }
      if (struct.filePath != null) {
        protocol.writeFieldBegin("filePath", 8, TType.STRING)
        protocol.writeString(struct.filePath)
        protocol.writeFieldEnd()
      }
      if (struct.readOnly != null) {
        protocol.writeFieldBegin("readOnly", 9, TType.BOOL)
        protocol.writeBool(struct.readOnly)
        protocol.writeFieldEnd()
      }
      if (struct.active != null) {
        protocol.writeFieldBegin("active", 10, TType.BOOL)
        protocol.writeBool(struct.active)
        protocol.writeFieldEnd()
      }
      if (struct.created != null) {
        protocol.writeFieldBegin("created", 11, TType.I64)
        protocol.writeI64(struct.created)
        protocol.writeFieldEnd()
      }
      if (struct.modified != null) {
        protocol.writeFieldBegin("modified", 12, TType.I64)
        protocol.writeI64(struct.modified)
        protocol.writeFieldEnd()
      }
      if (struct.replicationScheduleUUIDs != null) {
        protocol.writeFieldBegin("replicationScheduleUUIDs", 13, TType.LIST)
        // The list header records element type 11, the string id that the reader expects for field
        // 13, along with the size. Each element then follows in iteration order, and an empty list
        // still writes a header with size 0.
        protocol.writeListBegin(11.toByte(), struct.replicationScheduleUUIDs.size)
        for (_item in struct.replicationScheduleUUIDs) {
          protocol.writeString(_item)
        }
        protocol.writeListEnd()
        protocol.writeFieldEnd()
      }
      if (struct.state != null) {
        protocol.writeFieldBegin("state", 14, TType.I32)
        // The enum travels as its numeric value, which the reader maps back through
        // VolumeState.findByValue.
        protocol.writeI32(struct.state.value)
        protocol.writeFieldEnd()
      }
      if (struct.latestTaskTag != null) {
        protocol.writeFieldBegin("latestTaskTag", 15, TType.STRUCT)
        TaskTagStatus.ADAPTER.write(protocol, struct.latestTaskTag)
        protocol.writeFieldEnd()
      }
      // The stop marker is what ends the reader's field loop. Without it, the reader would carry
      // on into whatever bytes follow.
      protocol.writeFieldStop()
      protocol.writeStructEnd()
    }
  }

  companion object {
    @JvmField
    val ADAPTER: Adapter<SCSILUN, Builder> = SCSILUNAdapter()
  }

  override fun write(protocol: Protocol) {
    ADAPTER.write(protocol, this)
  }

  /**
   * A mutable accumulator used by the adapter while reading and by callers assembling a SCSILUN.
   * Its initial values mirror the data class defaults, so building from a fresh builder matches a
   * constructor call that relies on those defaults.
   */
  class Builder : StructBuilder<SCSILUN> {
    private var uuid: String? = null
    private var targetUUID: String? = null
    private var lunID: Int? = -1
    private var size: Long? = null
    private var used: Long? = null
    private var name: String? = null
    private var scsiUSN: String? = null
    private var filePath: String? = null
    private var readOnly: Boolean? = false
    private var active: Boolean? = true
    private var created: Long? = null
    private var modified: Long? = null
    private var replicationScheduleUUIDs: List<String>? = null
    private var state: VolumeState? = VolumeState.NOT_APPLICABLE
    private var latestTaskTag: TaskTagStatus? = null

    constructor()

    /**
     * Each field is assigned by reference, so the replicationScheduleUUIDs list and latestTaskTag
     * are shared with the source rather than duplicated.
     */
    constructor(source: SCSILUN) {
      this.uuid = source.uuid
      this.targetUUID = source.targetUUID
      this.lunID = source.lunID
      this.size = source.size
      this.used = source.used
      this.name = source.name
      this.scsiUSN = source.scsiUSN
      this.filePath = source.filePath
      this.readOnly = source.readOnly
      this.active = source.active
      this.created = source.created
      this.modified = source.modified
      this.replicationScheduleUUIDs = source.replicationScheduleUUIDs
      this.state = source.state
      this.latestTaskTag = source.latestTaskTag
    }

    fun uuid(uuid: String?): Builder {
      this.uuid = uuid
      return this
    }

    fun targetUUID(targetUUID: String?): Builder {
      this.targetUUID = targetUUID
      return this
    }

    fun lunID(lunID: Int?): Builder {
      this.lunID = lunID
      return this
    }

    fun size(size: Long?): Builder {
      this.size = size
      return this
    }

    fun used(used: Long?): Builder {
      this.used = used
      return this
    }

    fun name(name: String?): Builder {
      this.name = name
      return this
    }

    fun scsiUSN(scsiUSN: String?): Builder {
      this.scsiUSN = scsiUSN
      return this
    }

    fun filePath(filePath: String?): Builder {
      this.filePath = filePath
      return this
    }

    fun readOnly(readOnly: Boolean?): Builder {
      this.readOnly = readOnly
      return this
    }

    fun active(active: Boolean?): Builder {
      this.active = active
      return this
    }

    fun created(created: Long?): Builder {
      this.created = created
      return this
    }

    fun modified(modified: Long?): Builder {
      this.modified = modified
      return this
    }

    /**
     * The list is stored as given and is not copied. Later changes to a mutable list passed here
     * show up in the structs built from it.
     */
    fun replicationScheduleUUIDs(replicationScheduleUUIDs: List<String>?): Builder {
      this.replicationScheduleUUIDs = replicationScheduleUUIDs
      return this
    }

    fun state(state: VolumeState?): Builder {
      this.state = state
      return this
    }

    fun latestTaskTag(latestTaskTag: TaskTagStatus?): Builder {
      this.latestTaskTag = latestTaskTag
      return this
    }

    /**
     * No field is checked for presence, so any combination of nulls builds successfully.
     */
    override fun build(): SCSILUN {
      return SCSILUN(
        uuid,
        targetUUID,
        lunID,
        size,
        used,
        name,
        scsiUSN,
        filePath,
        readOnly,
        active,
        created,
        modified,
        replicationScheduleUUIDs,
        state,
        latestTaskTag,
      )
    }

    /**
     * This restores the field-initializer defaults rather than setting everything to null, so a
     * reset builder behaves like a fresh one: lunID -1, readOnly false, active true and state
     * NOT_APPLICABLE.
     */
    override fun reset() {
      this.uuid = null
      this.targetUUID = null
      this.lunID = -1
      this.size = null
      this.used = null
      this.name = null
      this.scsiUSN = null
      this.filePath = null
      this.readOnly = false
      this.active = true
      this.created = null
      this.modified = null
      this.replicationScheduleUUIDs = null
      this.state = VolumeState.NOT_APPLICABLE
      this.latestTaskTag = null
    }
  }
}
