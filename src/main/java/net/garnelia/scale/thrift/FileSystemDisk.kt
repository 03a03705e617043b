/*
 * Describes one file-system disk and moves it to and from a Thrift Protocol. The disk has a name,
 * a drive identifier, availability and state strings, a reachability flag and two byte counts. The
 * shared ADAPTER reads field headers until the stop marker, routes each known id with the expected
 * type into a Builder, and returns builder.build(). write emits each non-null field in id order
 * and then the stop marker. Every field is nullable with a null default, so a value left out on
 * write comes back as null on read.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

/**
 * No field has a default, and nothing ties usedBytes to capacityBytes; either may be null or any
 * Long.
 */
data class FileSystemDisk(
  @JvmField
  val fsName: String?,
  @JvmField
  val driveUUID: String?,
  @JvmField
  val availability: String?,
  @JvmField
  val state: String?,
  @JvmField
  val isReachable: Boolean?,
  @JvmField
  val capacityBytes: Long?,
  @JvmField
  val usedBytes: Long?,
) : Struct {
  override fun write(protocol: Protocol): Unit = ADAPTER.write(protocol, this)

  /**
   * Each setter returns the same Builder so calls can be chained, and build() accepts any subset
   * of fields set, leaving the rest null.
   */
  class Builder() : StructBuilder<FileSystemDisk> {
    private var fsName: String? = null

    private var driveUUID: String? = null

    private var availability: String? = null

    private var state: String? = null

    private var isReachable: Boolean? = null

    private var capacityBytes: Long? = null

    private var usedBytes: Long? = null

    // Starting from an existing disk lets a caller change single fields before build() makes a new
    // instance.
    constructor(source: FileSystemDisk) : this() {
      this.fsName = source.fsName
      this.driveUUID = source.driveUUID
      this.availability = source.availability
      this.state = source.state
      this.isReachable = source.isReachable
      this.capacityBytes = source.capacityBytes
      this.usedBytes = source.usedBytes
    }

    fun fsName(fsName: String?): Builder = apply {
      this.fsName = fsName
    }

    fun driveUUID(driveUUID: String?): Builder = apply {
      this.driveUUID = driveUUID
    }

    fun availability(availability: String?): Builder = apply {
      this.availability = availability
    }

    fun state(state: String?): Builder = apply {
      this.state = state
    }

    fun isReachable(isReachable: Boolean?): Builder = apply {
      this.isReachable = isReachable
    }

    fun capacityBytes(capacityBytes: Long?): Builder = apply {
      this.capacityBytes = capacityBytes
    }

    fun usedBytes(usedBytes: Long?): Builder = apply {
      this.usedBytes = usedBytes
    }

    // Clearing every field lets one Builder be reused across reads, since read(protocol, builder)
    // keeps any value the stream does not carry.
    override fun reset() {
      this.fsName = null
      this.driveUUID = null
      this.availability = null
      this.state = null
      this.isReachable = null
      this.capacityBytes = null
      this.usedBytes = null
    }

    override fun build(): FileSystemDisk = FileSystemDisk(
      fsName,
      driveUUID,
      availability,
      state,
      isReachable,
      capacityBytes,
      usedBytes,
    )
  }

  // Field type ids: 0 stop, 2 bool, 10 i64, 11 string.
  class FileSystemDiskAdapter : Adapter<FileSystemDisk, Builder> {
    override fun read(protocol: Protocol): FileSystemDisk = read(protocol, Builder())

    /**
     * Each pass reads one field header, and type id 0 ends the loop before the when runs.
     * readFieldEnd closes every other field, whether known or skipped, so the next header lines
     * up.
     */
    override fun read(protocol: Protocol, builder: Builder): FileSystemDisk {
      protocol.readStructBegin()
      while (true) {
        val fieldHeader = protocol.readFieldBegin()
        if (fieldHeader.typeId == 0.toByte()) break
        // Ids outside 1 to 7 go to the else branch and are skipped, so they are dropped from the
        // result.
        when (fieldHeader.fieldId.toInt()) {
          // Ids 1 to 4 all expect strings. A field with the wrong type is skipped whole through
          // ProtocolUtil.skip, so fsName sent as an i32 leaves fsName null on a fresh Builder.
          1 -> if (fieldHeader.typeId == 11.toByte()) {
            builder.fsName(protocol.readString())
          } else {
            ProtocolUtil.skip(protocol, fieldHeader.typeId)
          }

          2 -> if (fieldHeader.typeId == 11.toByte()) {
            builder.driveUUID(protocol.readString())
          } else {
            ProtocolUtil.skip(protocol, fieldHeader.typeId)
          }

          3 -> if (fieldHeader.typeId == 11.toByte()) {
            builder.availability(protocol.readString())
          } else {
            ProtocolUtil.skip(protocol, fieldHeader.typeId)
          }

          4 -> if (fieldHeader.typeId == 11.toByte()) {
            builder.state(protocol.readString())
          } else {
            ProtocolUtil.skip(protocol, fieldHeader.typeId)
          }

          // Field 5 is read as a bool only when its type id is 2; otherwise isReachable keeps the
          // builder's value.
          5 -> if (fieldHeader.typeId == 2.toByte()) {
            builder.isReachable(protocol.readBool())
          } else {
            ProtocolUtil.skip(protocol, fieldHeader.typeId)
          }

          6 -> if (fieldHeader.typeId == 10.toByte()) {
            builder.capacityBytes(protocol.readI64())
          } else {
            ProtocolUtil.skip(protocol, fieldHeader.typeId)
          }

          7 -> if (fieldHeader.typeId == 10.toByte()) {
            builder.usedBytes(protocol.readI64())
          } else {
            ProtocolUtil.skip(protocol, fieldHeader.typeId)
          }

          else -> ProtocolUtil.skip(protocol, fieldHeader.typeId)
        }
        protocol.readFieldEnd()
      }
      protocol.readStructEnd()
      return builder.build()
    }

    /**
     * Fields go out in id order, 1 to 7, and each is guarded by a null check, so an absent value
     * produces no field header at all.
     */
    override fun write(protocol: Protocol, struct: FileSystemDisk) {
      protocol.writeStructBegin("FileSystemDisk")
      if (struct.fsName != null) {
        protocol.writeFieldBegin("fsName", 1, TType.STRING)
        protocol.writeString(struct.fsName)
        protocol.writeFieldEnd()
      }
      if (struct.driveUUID != null) {
        protocol.writeFieldBegin("driveUUID", 2, TType.STRING)
        protocol.writeString(struct.driveUUID)
        protocol.writeFieldEnd()
      }
      if (struct.availability != null) {
        protocol.writeFieldBegin("availability", 3, TType.STRING)
        protocol.writeString(struct.availability)
        protocol.writeFieldEnd()
      }
      if (struct.state != null) {
        protocol.writeFieldBegin("state", 4, TType.STRING)
        protocol.writeString(struct.state)
        protocol.writeFieldEnd()
      }
      if (struct.isReachable != null) {
        protocol.writeFieldBegin("isReachable", 5, TType.BOOL)
        protocol.writeBool(struct.isReachable)
        protocol.writeFieldEnd()
      }
      if (struct.capacityBytes != null) {
        protocol.writeFieldBegin("capacityBytes", 6, TType.I64)
        protocol.writeI64(struct.capacityBytes)
        protocol.writeFieldEnd()
      }
      if (struct.usedBytes != null) {
        protocol.writeFieldBegin("usedBytes", 7, TType.I64)
        protocol.writeI64(struct.usedBytes)
        protocol.writeFieldEnd()
      }
      // The stop field must follow the last field, because the reader's loop ends only on type id
      // 0.
      protocol.writeFieldStop()
      protocol.writeStructEnd()
    }
  }

  companion object {
    @JvmField
    val ADAPTER: Adapter<FileSystemDisk, Builder> = FileSystemDiskAdapter()
  }
}
