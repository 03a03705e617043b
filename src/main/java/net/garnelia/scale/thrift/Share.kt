/*
 * Share is a Thrift struct with eighteen nullable fields, a mutable Builder that gathers them, and
 * an adapter that converts a Share to and from a Thrifty Protocol. On read, ShareAdapter goes
 * through the field headers one by one, picks a Builder setter by field id and type id, and then
 * calls build. On write, it emits each non-null field in ascending id order and ends with a field
 * stop. The singleton ADAPTER in the companion is the shared entry point, and Share.write
 * delegates to it. A Builder keeps its values between setter calls and build, and only reset
 * returns it to the defaults.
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
 * Every field is nullable, and null means absent on the wire, because write omits null fields.
 * state falls back to NOT_APPLICABLE only when a constructor call leaves it out. Builder.build
 * always passes state explicitly, so a null set on the builder stays null.
 */
data class Share(
  val uuid: String?,
  val name: String?,
  val description: String?,
  val quota: Long?,
  val used: Long?,
  val nfsEnabled: Boolean?,
  val cifsEnabled: Boolean?,
  val cifsUserOwner: String?,
  val cifsGroupOwner: String?,
  val path: String?,
  val active: Boolean?,
  val created: Long?,
  val modified: Long?,
  val nfsAccess: List<NFSAccessEntry>?,
  val replicationScheduleUUIDs: List<String>?,
  val state: VolumeState? = VolumeState.NOT_APPLICABLE,
  val latestTaskTag: TaskTagStatus?,
  val systemShare: Boolean?
) : Struct  {


  /**
   * Setters return the same builder so calls can be chained. build copies the current values into
   * a new Share without clearing them, so repeated builds give equal objects until a setter or
   * reset changes something.
   */
  class Builder : StructBuilder<Share> {
      
    /**
     * These fields mirror Share one to one, and null stands for unset.
     */
    private var uuid: String? = null
    private var name: String? = null
    private var description: String? = null
    private var quota: Long? = null
    private var used: Long? = null
    private var nfsEnabled: Boolean? = null
    private var cifsEnabled: Boolean? = null
    private var cifsUserOwner: String? = null
    private var cifsGroupOwner: String? = null
    private var path: String? = null
    private var active: Boolean? = null
    private var created: Long? = null
    private var modified: Long? = null
    private var nfsAccess: List<NFSAccessEntry>? = null
    private var replicationScheduleUUIDs: List<String>? = null
    /**
     * state starts as NOT_APPLICABLE to match Share's default. A Share built without calling
     * state(), or read from a message that has no field 16, therefore carries NOT_APPLICABLE
     * rather than null.
     */
    private var state: VolumeState? = VolumeState.NOT_APPLICABLE
    private var latestTaskTag: TaskTagStatus? = null
    private var systemShare: Boolean? = null
    
    constructor()

      
    /**
     * The two list fields are assigned by reference, so the builder and the source share the same
     * list instances.
     */
    constructor(source: Share) : this() {
      uuid = source.uuid
      name = source.name
      description = source.description
      quota = source.quota
      used = source.used
      nfsEnabled = source.nfsEnabled
      cifsEnabled = source.cifsEnabled
      cifsUserOwner = source.cifsUserOwner
      cifsGroupOwner = source.cifsGroupOwner
      path = source.path
      active = source.active
      created = source.created
      modified = source.modified
      nfsAccess = source.nfsAccess
      replicationScheduleUUIDs = source.replicationScheduleUUIDs
      state = source.state
      latestTaskTag = source.latestTaskTag
      systemShare = source.systemShare
    }
    


    /**
     * Each setter accepts null, which clears that field. For state, passing null stores null, not
     * the NOT_APPLICABLE default.
     */
    fun uuid(uuid: String?): Builder = apply {
      this.uuid = uuid
    }


    fun name(name: String?): Builder = apply {
      this.name = name
    }


    fun description(description: String?): Builder = apply {
      this.description = description
    }


    fun quota(quota: Long?): Builder = apply {
      this.quota = quota
    }


    fun used(used: Long?): Builder = apply {
      this.used = used
    }


    fun nfsEnabled(nfsEnabled: Boolean?): Builder = apply {
      this.nfsEnabled = nfsEnabled
    }


    fun cifsEnabled(cifsEnabled: Boolean?): Builder = apply {
      this.cifsEnabled = cifsEnabled
    }


    fun cifsUserOwner(cifsUserOwner: String?): Builder = apply {
      this.cifsUserOwner = cifsUserOwner
    }


    fun cifsGroupOwner(cifsGroupOwner: String?): Builder = apply {
      this.cifsGroupOwner = cifsGroupOwner
    }


    fun path(path: String?): Builder = apply {
      this.path = path
    }


    fun active(active: Boolean?): Builder = apply {
      this.active = active
    }


    fun created(created: Long?): Builder = apply {
      this.created = created
    }


    fun modified(modified: Long?): Builder = apply {
      this.modified = modified
    }


    fun nfsAccess(nfsAccess: List<NFSAccessEntry>?): Builder = apply {
      this.nfsAccess = nfsAccess
    }


    fun replicationScheduleUUIDs(replicationScheduleUUIDs: List<String>?): Builder = apply {
      this.replicationScheduleUUIDs = replicationScheduleUUIDs
    }


    fun state(state: VolumeState?): Builder = apply {
      this.state = state
    }


    fun latestTaskTag(latestTaskTag: TaskTagStatus?): Builder = apply {
      this.latestTaskTag = latestTaskTag
    }


    fun systemShare(systemShare: Boolean?): Builder = apply {
      this.systemShare = systemShare
    }
    

    /**
     * This leaves the builder in the same state as a new Builder(): every field is null except
     * state, which goes back to NOT_APPLICABLE.
     */
    override fun reset() {
      uuid = null
      name = null
      description = null
      quota = null
      used = null
      nfsEnabled = null
      cifsEnabled = null
      cifsUserOwner = null
      cifsGroupOwner = null
      path = null
      active = null
      created = null
      modified = null
      nfsAccess = null
      replicationScheduleUUIDs = null
      state = VolumeState.NOT_APPLICABLE
      latestTaskTag = null
      systemShare = null
    }

    /**
     * No field is required, so any mix of nulls produces a Share without an error.
     */
    override fun build(): Share = Share(
        uuid = uuid,
        name = name,
        description = description,
        quota = quota,
        used = used,
        nfsEnabled = nfsEnabled,
        cifsEnabled = cifsEnabled,
        cifsUserOwner = cifsUserOwner,
        cifsGroupOwner = cifsGroupOwner,
        path = path,
        active = active,
        created = created,
        modified = modified,
        nfsAccess = nfsAccess,
        replicationScheduleUUIDs = replicationScheduleUUIDs,
        state = state,
        latestTaskTag = latestTaskTag,
        systemShare = systemShare
    )
  }


  // Thrift type ids: 0 stop, 2 bool, 8 i32, 10 i64, 11 string, 12 struct, 15 list.
  // Fields with an unknown id or an unexpected type are handed to ProtocolUtil.skip to be skipped.
  class ShareAdapter : Adapter<Share, Builder> {
    
    /**
     * The protocol must be positioned at the start of a Share struct. Fields missing from the
     * message keep whatever value the passed builder already held, so a reused builder can leak
     * earlier values into the result.
     */
    override fun read(protocol: Protocol, builder: Builder) : Share {
      protocol.readStructBegin()
      while (true) {
        val header = protocol.readFieldBegin()
        // A type id of 0 is the stop marker written by write, and the loop ends on it without
        // looking at the field id.
        if (header.typeId.toInt() == 0) break
        // If a field id appears twice, the later value overwrites the earlier one. A known id with
        // the wrong type is skipped: field 4 arriving as type 11 instead of 10 is skipped, and
        // quota keeps its previous value.
        when (header.fieldId.toInt()) {
           1 -> when (header.typeId.toInt()) {
            11 -> {
              builder.uuid(protocol.readString())
            }
            else -> ProtocolUtil.skip(protocol, header.typeId)
          }
          2 -> when (header.typeId.toInt()) {
            11 -> {
              builder.name(protocol.readString())
            }
            else -> ProtocolUtil.skip(protocol, header.typeId)
          }
          3 -> when (header.typeId.toInt()) {
            11 -> {
              builder.description(protocol.readString())
            }
            else -> ProtocolUtil.skip(protocol, header.typeId)
          }
          4 -> when (header.typeId.toInt()) {
            10 -> {
              builder.quota(protocol.readI64())
            }
            else -> ProtocolUtil.skip(protocol, header.typeId)
          }
          5 -> when (header.typeId.toInt()) {
            10 -> {
              builder.used(protocol.readI64())
            }
            else -> ProtocolUtil.skip(protocol, header.typeId)
          }
          6 -> when (header.typeId.toInt()) {
            2 -> {
              builder.nfsEnabled(protocol.readBool())
            }
            else -> ProtocolUtil.skip(protocol, header.typeId)
          }
          7 -> when (header.typeId.toInt()) {
            2 -> {
              builder.cifsEnabled(protocol.readBool())
            }
            else -> ProtocolUtil.skip(protocol, header.typeId)
          }
          8 -> when (header.typeId.toInt()) {
            11 -> {
              builder.cifsUserOwner(protocol.readString())
            }
            else -> ProtocolUtil.skip(protocol, header.typeId)
          }
          9 -> when (header.typeId.toInt()) {
            11 -> {
              builder.cifsGroupOwner(protocol.readString())
            }
            else -> ProtocolUtil.skip(protocol, header.typeId)
          }
          10 -> when (header.typeId.toInt()) {
            11 -> {
              builder.path(protocol.readString())
            }
            else -> ProtocolUtil.skip(protocol, header.typeId)
          }
          11 -> when (header.typeId.toInt()) {
            2 -> {
              builder.active(protocol.readBool())
            }
            else -> ProtocolUtil.skip(protocol, header.typeId)
          }
          12 -> when (header.typeId.toInt()) {
            10 -> {
              builder.created(protocol.readI64())
            }
            else -> ProtocolUtil.skip(protocol, header.typeId)
          }
          13 -> when (header.typeId.toInt()) {
            10 -> {
              builder.modified(protocol.readI64())
            }
            else -> ProtocolUtil.skip(protocol, header.typeId)
          }
          14 -> when (header.typeId.toInt()) {
            // The list header supplies the count, and exactly that many NFSAccessEntry structs are
            // read before readListEnd. The element type in the header is not checked. A count of 0
            // yields an empty list, not null.
            15 -> builder.nfsAccess(protocol.readListBegin().let { listHeader -> List(listHeader.size) { NFSAccessEntry.ADAPTER.read(protocol) }.also { protocol.readListEnd() } })
            else -> ProtocolUtil.skip(protocol, header.typeId)
          }
          15 -> when (header.typeId.toInt()) {
            // This works like field 14 but reads strings. An empty list on the wire becomes an
            // empty list here, which stays distinct from an absent field.
            15 -> builder.replicationScheduleUUIDs(protocol.readListBegin().let { listHeader -> List(listHeader.size) { protocol.readString() }.also { protocol.readListEnd() } })
            else -> ProtocolUtil.skip(protocol, header.typeId)
          }
          16 -> when (header.typeId.toInt()) {
            8 -> {
              // The i32 is consumed before the lookup, so the stream is already past the value
              // when the exception is raised.
              val i = protocol.readI32()
              // An enum number unknown to VolumeState aborts the whole read with
              // ThriftException instead of being skipped like an unknown field.
              builder.state(VolumeState.findByValue(i) ?: throw ThriftException(ThriftException.Kind.PROTOCOL_ERROR, "Unexpected value for enum type VolumeState: $i"))
            }
            else -> ProtocolUtil.skip(protocol, header.typeId)
          }
          17 -> when (header.typeId.toInt()) {
            12 -> {
              // The nested struct is read entirely by TaskTagStatus.ADAPTER, including its own
              // stop marker, before this field is closed.
              builder.latestTaskTag(TaskTagStatus.ADAPTER.read(protocol))
            }
            else -> ProtocolUtil.skip(protocol, header.typeId)
          }
          18 -> when (header.typeId.toInt()) {
            2 -> {
              builder.systemShare(protocol.readBool())
            }
            else -> ProtocolUtil.skip(protocol, header.typeId)
          }
          else -> ProtocolUtil.skip(protocol, header.typeId)
        }
        // readFieldEnd is called after every field, whether it was read or skipped, so each
        // readFieldBegin has a matching end.
        protocol.readFieldEnd()
      }
      protocol.readStructEnd()
      // The builder is not reset after build, so the caller still owns its values.
      return builder.build()
    }

    /**
     * Only non-null fields are written, in ascending order of field id. For example, a Share with
     * name = "a", state left at its default, and everything else null writes field 2 as a string,
     * then field 16 as an i32, then the stop.
     */
    override fun write(protocol: Protocol, struct: Share) {
        protocol.writeStructBegin("Share")
      
      
          
        struct.uuid?.let  {
          protocol.writeFieldBegin("uuid", 1, TType.STRING)
          protocol.writeString(it)
          protocol.writeFieldEnd()
            
          
        }
          
        struct.name?.let  {
          protocol.writeFieldBegin("name", 2, TType.STRING)
          protocol.writeString(it)
          protocol.writeFieldEnd()
            
          
        }
          
        struct.description?.let  {
          protocol.writeFieldBegin("description", 3, TType.STRING)
          protocol.writeString(it)
          protocol.writeFieldEnd()
            
          
        }
          
        struct.quota?.let  {
          protocol.writeFieldBegin("quota", 4, TType.I64)
          protocol.writeI64(it)
          protocol.writeFieldEnd()
            
          
        }
          
        struct.used?.let  {
          protocol.writeFieldBegin("used", 5, TType.I64)
          protocol.writeI64(it)
          protocol.writeFieldEnd()
            
          
        }
          
        struct.nfsEnabled?.let  {
          protocol.writeFieldBegin("nfsEnabled", 6, TType.BOOL)
          protocol.writeBool(it)
          protocol.writeFieldEnd()
            
          
        }
          
        struct.cifsEnabled?.let  {
          protocol.writeFieldBegin("cifsEnabled", 7, TType.BOOL)
          protocol.writeBool(it)
          protocol.writeFieldEnd()
            
          
        }
          
        struct.cifsUserOwner?.let  {
          protocol.writeFieldBegin("cifsUserOwner", 8, TType.STRING)
          protocol.writeString(it)
          protocol.writeFieldEnd()
            
          
        }
          
        struct.cifsGroupOwner?.let  {
          protocol.writeFieldBegin("cifsGroupOwner", 9, TType.STRING)
          protocol.writeString(it)
          protocol.writeFieldEnd()
            
          
        }
          
        struct.path?.let  {
          protocol.writeFieldBegin("path", 10, TType.STRING)
          protocol.writeString(it)
          protocol.writeFieldEnd()
            
          
        }
          
        struct.active?.let  {
          protocol.writeFieldBegin("active", 11, TType.BOOL)
          protocol.writeBool(it)
          protocol.writeFieldEnd()
            
          
        }
          
        struct.created?.let  {
          protocol.writeFieldBegin("created", 12, TType.I64)
          protocol.writeI64(it)
          protocol.writeFieldEnd()
            
          
        }
          
        struct.modified?.let  {
          protocol.writeFieldBegin("modified", 13, TType.I64)
          protocol.writeI64(it)
          protocol.writeFieldEnd()
            
          
        }
          
        struct.nfsAccess?.let  {
          protocol.writeFieldBegin("nfsAccess", 14, TType.LIST)
          // The element type is given as the number 12, the struct id, and the count comes from
          // the list size. An empty list is still written with count 0, unlike null, which leaves
          // the field out.
          protocol.writeListBegin(12, it.size)
          it.forEach {
            NFSAccessEntry.ADAPTER.write(protocol, it)
          }
          protocol.writeListEnd()
          protocol.writeFieldEnd()
            
            
            
          
        }
          
        struct.replicationScheduleUUIDs?.let  {
          protocol.writeFieldBegin("replicationScheduleUUIDs", 15, TType.LIST)
          // This list is written with element type 11, the string id, and each entry is written as
          // a plain string.
          protocol.writeListBegin(11, it.size)
          it.forEach {
            protocol.writeString(it)
          }
          protocol.writeListEnd()
          protocol.writeFieldEnd()
            
            
            
          
        }
          
        struct.state?.let  {
          protocol.writeFieldBegin("state", 16, TType.I32)
          
          // The enum is written as its numeric value. read maps the number back through
          // VolumeState.findByValue and rejects unknown numbers, so a round trip works only for
          // values that VolumeState knows.
          protocol.writeI32(it.value)
          protocol.writeFieldEnd()
            
          
        }
          
        struct.latestTaskTag?.let  {
          protocol.writeFieldBegin("latestTaskTag", 17, TType.STRUCT)
          TaskTagStatus.ADAPTER.write(protocol, it)
          protocol.writeFieldEnd()
            
          
        }
          
        struct.systemShare?.let  {
          protocol.writeFieldBegin("systemShare", 18, TType.BOOL)
          protocol.writeBool(it)
          protocol.writeFieldEnd()
            
          
        }
      
      // read relies on this stop marker to end its loop, so it must follow the last field and come
      // before writeStructEnd.
      protocol.writeFieldStop()
      protocol.writeStructEnd()
    }
    /**
     * This overload uses a fresh Builder, so no values are carried over from earlier reads.
     */
    override fun read(protocol: Protocol) : Share = read(protocol, Builder())
  }

  companion object {
    @JvmField
    val ADAPTER: Adapter<Share, Builder> = ShareAdapter()
  }



  /**
   * All eighteen fields are compared with ==, so two nulls are equal, and the lists are compared
   * element by element.
   */
  override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other !is Share) return false
      
      if (uuid != other.uuid) return false
      if (name != other.name) return false
      if (description != other.description) return false
      if (quota != other.quota) return false
      if (used != other.used) return false
      if (nfsEnabled != other.nfsEnabled) return false
      if (cifsEnabled != other.cifsEnabled) return false
      if (cifsUserOwner != other.cifsUserOwner) return false
      if (cifsGroupOwner != other.cifsGroupOwner) return false
      if (path != other.path) return false
      if (active != other.active) return false
      if (created != other.created) return false
      if (modified != other.modified) return false
      if (nfsAccess != other.nfsAccess) return false
      if (replicationScheduleUUIDs != other.replicationScheduleUUIDs) return false
      if (state != other.state) return false
      if (latestTaskTag != other.latestTaskTag) return false
      if (systemShare != other.systemShare) return false
      return true
    }

    /**
     * Each field's hash is folded in with the multiplier 31, and a null field adds 0. A Share
     * whose fields are all null therefore hashes to 0. This uses the same fields as equals, so
     * equal objects get equal hashes.
     */
    override fun hashCode(): Int {
      var result = uuid?.hashCode() ?: 0
      result = 31 * result + (name?.hashCode() ?: 0)
      result = 31 * result + (description?.hashCode() ?: 0)
      result = 31 * result + (quota?.hashCode() ?: 0)
      result = 31 * result + (used?.hashCode() ?: 0)
      result = 31 * result + (nfsEnabled?.hashCode() ?: 0)
      result = 31 * result + (cifsEnabled?.hashCode() ?: 0)
      result = 31 * result + (cifsUserOwner?.hashCode() ?: 0)
      result = 31 * result + (cifsGroupOwner?.hashCode() ?: 0)
      result = 31 * result + (path?.hashCode() ?: 0)
      result = 31 * result + (active?.hashCode() ?: 0)
      result = 31 * result + (created?.hashCode() ?: 0)
      result = 31 * result + (modified?.hashCode() ?: 0)
      result = 31 * result + (nfsAccess?.hashCode() ?: 0)
      result = 31 * result + (replicationScheduleUUIDs?.hashCode() ?: 0)
      result = 31 * result + (state?.hashCode() ?: 0)
      result = 31 * result + (latestTaskTag?.hashCode() ?: 0)
      result = 31 * result + (systemShare?.hashCode() ?: 0)
      return result
    }

    /**
     * Every field is listed, and null ones print as null.
     */
    override fun toString(): String {
      return "Share(uuid=$uuid, name=$name, description=$description, quota=$quota, used=$used, nfsEnabled=$nfsEnabled, cifsEnabled=$cifsEnabled, cifsUserOwner=$cifsUserOwner, cifsGroupOwner=$cifsGroupOwner, path=$path, active=$active, created=$created, modified=$modified, nfsAccess=$nfsAccess, replicationScheduleUUIDs=$replicationScheduleUUIDs, state=$state, latestTaskTag=$latestTaskTag, systemShare=$systemShare)"
    }


  /**
   * Serializing a Share itself goes through the shared ADAPTER, so this gives the same bytes as
   * ADAPTER.write(protocol, this).
   */
  override fun write(protocol: Protocol) {
    ADAPTER.write(protocol, this)
  }
}
