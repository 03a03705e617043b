package net.garnelia.scale.thrift

import a0.e_2
import androidx.constraintlayout.widget.i_2
import l3.d_2
import u2.a_2
import u2.b_2
import u2.c
import v2.f_2

/**
 * Four fields have non-null defaults: lunID -1, readOnly false, active true and state
 * NOT_APPLICABLE. The Builder's initializers and reset must use the same values.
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
) : b_2 {
  class SCSILUNAdapter : a_2<SCSILUN, Builder> {
    override fun read(protocol: f_2): SCSILUN {
      val builder = Builder()
      // A field missing from the input keeps the Builder default, so lunID reads back as -1 and
      // state as NOT_APPLICABLE, not null.
      return read(protocol, builder)
    }

    // Unknown fields and fields of an unexpected type are skipped.
    override fun read(protocol: f_2, builder: Builder): SCSILUN {
      protocol.s()
      // With a reused builder, fields absent from the input keep whatever it held before, so call
      // reset first.
      while (true) {
        val field = protocol.d()
        if (field.a == 0.toByte()) {
          break;
        }
        when (field.b.toInt()) {
          1 ->
            when (field.a) {
              11.toByte() -> builder.uuid(protocol.r())
              else -> i_2.x0(protocol, field.a)
            }
          2 ->
            when (field.a) {
              11.toByte() -> builder.targetUUID(protocol.r())
              else -> i_2.x0(protocol, field.a)
            }
          3 ->
            when (field.a) {
              8.toByte() -> builder.lunID(protocol.g())
              else -> i_2.x0(protocol, field.a)
            }
          4 ->
            when (field.a) {
              10.toByte() -> builder.size(protocol.i())
              else -> i_2.x0(protocol, field.a)
            }
          5 ->
            when (field.a) {
              10.toByte() -> builder.used(protocol.i())
              else -> i_2.x0(protocol, field.a)
            }
          6 ->
            when (field.a) {
              11.toByte() -> builder.name(protocol.r())
              else -> i_2.x0(protocol, field.a)
            }
          7 ->
            when (field.a) {
              11.toByte() -> builder.scsiUSN(protocol.r())
              else -> i_2.x0(protocol, field.a)
            }
          8 ->
            when (field.a) {
              11.toByte() -> builder.filePath(protocol.r())
              else -> i_2.x0(protocol, field.a)
            }
          9 ->
            when (field.a) {
              2.toByte() -> builder.readOnly(protocol.a())
              else -> i_2.x0(protocol, field.a)
            }
          10 ->
            when (field.a) {
              2.toByte() -> builder.active(protocol.a())
              else -> i_2.x0(protocol, field.a)
            }
          11 ->
            when (field.a) {
              10.toByte() -> builder.created(protocol.i())
              else -> i_2.x0(protocol, field.a)
            }
          12 ->
            when (field.a) {
              10.toByte() -> builder.modified(protocol.i())
              else -> i_2.x0(protocol, field.a)
            }
          13 ->
            when (field.a) {
              15.toByte() -> {
                val listMeta = protocol.j()
                // The declared count sizes the list up front. A count of zero gives an empty list
                // and no loop passes.
                val list = ArrayList<String>(listMeta.b)
                var i = 0
                // The loop advances only through the index that e_2.b returns, so that index must
                // grow on every call.
                while (i < listMeta.b) {
                  i = e_2.b(protocol, list, i, 1)
                }
                protocol.k()
                builder.replicationScheduleUUIDs(list)
              }
              else -> i_2.x0(protocol, field.a)
            }
          14 ->
            when (field.a) {
              8.toByte() -> {
                val value = protocol.g()
                // An unknown state number fails the whole read, while an unknown field number is
                // only skipped.
                val state = VolumeState.findByValue(value)
                  ?: throw d_2(e_2.g("Unexpected value for enum type VolumeState: ", value))
                builder.state(state)
              }
              else -> i_2.x0(protocol, field.a)
            }
          15 ->
            when (field.a) {
              12.toByte() -> builder.latestTaskTag(TaskTagStatus.ADAPTER.read(protocol))
              else -> i_2.x0(protocol, field.a)
            }
          else -> i_2.x0(protocol, field.a)
        }
        protocol.e()
      }
      protocol.t()
      return builder.build()
    }

    override fun write(protocol: f_2, struct: SCSILUN) {
      protocol.K()
      // Fields go out in ascending field-number order, and only when non-null.
      if (struct.uuid != null) {
        protocol.w(11.toByte(), 1)
        protocol.J(struct.uuid)
        protocol.x()
      }
      if (struct.targetUUID != null) {
        protocol.w(11.toByte(), 2)
        protocol.J(struct.targetUUID)
        protocol.x()
      }
      // A null lunID is left out, and reading it back yields -1. The same holds for readOnly,
      // active and state with their own defaults.
      if (struct.lunID != null) {
        protocol.w(8.toByte(), 3)
        e_2.w(struct.lunID, protocol)
      }
      if (struct.size != null) {
        protocol.w(10.toByte(), 4)
        e_2.x(struct.size, protocol)
      }
      if (struct.used != null) {
        protocol.w(10.toByte(), 5)
        e_2.x(struct.used, protocol)
      }
      if (struct.name != null) {
        protocol.w(11.toByte(), 6)
        protocol.J(struct.name)
        protocol.x()
      }
      if (struct.scsiUSN != null) {
        protocol.w(11.toByte(), 7)
        protocol.J(struct.scsiUSN)
        protocol.x()
      }
      if (struct.filePath != null) {
        protocol.w(11.toByte(), 8)
        protocol.J(struct.filePath)
        protocol.x()
      }
      if (struct.readOnly != null) {
        protocol.w(2.toByte(), 9)
        e_2.v(struct.readOnly, protocol)
      }
      if (struct.active != null) {
        protocol.w(2.toByte(), 10)
        e_2.v(struct.active, protocol)
      }
      if (struct.created != null) {
        protocol.w(10.toByte(), 11)
        e_2.x(struct.created, protocol)
      }
      if (struct.modified != null) {
        protocol.w(10.toByte(), 12)
        e_2.x(struct.modified, protocol)
      }
      if (struct.replicationScheduleUUIDs != null) {
        protocol.w(15.toByte(), 13)
        // The element count is written before the items and must equal the number of J calls that
        // follow.
        protocol.B(11.toByte(), struct.replicationScheduleUUIDs.size)
        for (_item in struct.replicationScheduleUUIDs) {
          protocol.J(_item)
        }
        protocol.C()
        protocol.x()
      }
      if (struct.state != null) {
        protocol.w(8.toByte(), 14)
        // The enum goes out as its value number, which read maps back through findByValue.
        protocol.z(struct.state.value)
        protocol.x()
      }
      if (struct.latestTaskTag != null) {
        protocol.w(12.toByte(), 15)
        TaskTagStatus.ADAPTER.write(protocol, struct.latestTaskTag)
        protocol.x()
      }
      protocol.y()
      protocol.L()
    }
  }

  companion object {
    /**
     * One shared instance, since the adapter class keeps no state.
     */
    @JvmField
    val ADAPTER: a_2<SCSILUN, Builder> = SCSILUNAdapter()
  }

  override fun write(protocol: f_2) {
    ADAPTER.write(protocol, this)
  }

  /**
   * An untouched Builder builds an object that is all nulls except the four defaulted fields.
   */
  class Builder : c<SCSILUN> {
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
      // The list reference is shared with source, not copied.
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

    override fun reset() {
      this.uuid = null
      this.targetUUID = null
      // These must mirror the field initializers above, or a reset builder differs from a new one.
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
