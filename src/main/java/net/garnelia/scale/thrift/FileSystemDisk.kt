package net.garnelia.scale.thrift

import common.MenuItemToggler
import androidx.constraintlayout.widget.i_2
import serialization.Adapter2
import serialization.MessageBuilder
import serialization.Struct
import wire.Protocol

/**
 * Every field may be null and none has a default. A null field is not written, so on read it is
 * absent and comes back null; nulls survive a round trip.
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
   * All fields start null, unlike the EventFilter builder, so a field that never arrives decodes
   * as null.
   */
  class Builder() : MessageBuilder<FileSystemDisk> {
    private var fsName: String? = null

    private var driveUUID: String? = null

    private var availability: String? = null

    private var state: String? = null

    private var isReachable: Boolean? = null

    private var capacityBytes: Long? = null

    private var usedBytes: Long? = null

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
  class FileSystemDiskAdapter : Adapter2<FileSystemDisk, Builder> {
    override fun read(protocol: Protocol): FileSystemDisk = read(protocol, Builder())

    /**
     * A field is stored only when its wire type is the expected one: string for ids 1 to 4, bool
     * for 5 and i64 for 6 and 7. A known id with any other type is not stored, so the builder
     * keeps its earlier value. Unknown ids are never stored.
     */
    override fun read(protocol: Protocol, builder: Builder): FileSystemDisk {
      protocol.readStructBegin()
      while (true) {
        val fieldHeader = protocol.readFieldBegin()
        // Type 0 is the stop marker. It is the only way out of this loop.
        if (fieldHeader.type == 0.toByte()) break
        when (fieldHeader.id.toInt()) {
          1 -> if (fieldHeader.type == 11.toByte()) {
            builder.fsName(protocol.readString())
          } else {
            i_2.x0(protocol, fieldHeader.type)
          }

          2 -> if (fieldHeader.type == 11.toByte()) {
            builder.driveUUID(protocol.readString())
          } else {
            i_2.x0(protocol, fieldHeader.type)
          }

          3 -> if (fieldHeader.type == 11.toByte()) {
            builder.availability(protocol.readString())
          } else {
            i_2.x0(protocol, fieldHeader.type)
          }

          4 -> if (fieldHeader.type == 11.toByte()) {
            builder.state(protocol.readString())
          } else {
            i_2.x0(protocol, fieldHeader.type)
          }

          // isReachable has three states: true, false, or null when the field was absent or had
          // another type.
          5 -> if (fieldHeader.type == 2.toByte()) {
            builder.isReachable(protocol.readBool())
          } else {
            i_2.x0(protocol, fieldHeader.type)
          }

          // capacityBytes and usedBytes are signed 64-bit values passed through as read. Nothing
          // here checks that usedBytes stays within capacityBytes.
          6 -> if (fieldHeader.type == 10.toByte()) {
            builder.capacityBytes(protocol.readI64())
          } else {
            i_2.x0(protocol, fieldHeader.type)
          }

          7 -> if (fieldHeader.type == 10.toByte()) {
            builder.usedBytes(protocol.readI64())
          } else {
            i_2.x0(protocol, fieldHeader.type)
          }

          else -> i_2.x0(protocol, fieldHeader.type)
        }
        // This runs after every field, skipped ones included, so each readFieldBegin is paired
        // with an end.
        protocol.readFieldEnd()
      }
      protocol.readStructEnd()
      return builder.build()
    }

    /**
     * Fields are written in ascending id order, 1 to 7, and then the stop marker that ends the
     * reader's loop.
     */
    override fun write(protocol: Protocol, struct: FileSystemDisk) {
      protocol.writeStructBegin()
      if (struct.fsName != null) {
        protocol.writeFieldBegin(11, 1)
        protocol.writeString(struct.fsName)
        protocol.writeFieldEnd()
      }
      if (struct.driveUUID != null) {
        protocol.writeFieldBegin(11, 2)
        protocol.writeString(struct.driveUUID)
        protocol.writeFieldEnd()
      }
      if (struct.availability != null) {
        protocol.writeFieldBegin(11, 3)
        protocol.writeString(struct.availability)
        protocol.writeFieldEnd()
      }
      if (struct.state != null) {
        protocol.writeFieldBegin(11, 4)
        protocol.writeString(struct.state)
        protocol.writeFieldEnd()
      }
      if (struct.isReachable != null) {
        protocol.writeFieldBegin(2, 5)
        MenuItemToggler.writeBoolField(struct.isReachable, protocol)
      }
      if (struct.capacityBytes != null) {
        protocol.writeFieldBegin(10, 6)
        MenuItemToggler.writeI64Field(struct.capacityBytes, protocol)
      }
      if (struct.usedBytes != null) {
        protocol.writeFieldBegin(10, 7)
        MenuItemToggler.writeI64Field(struct.usedBytes, protocol)
      }
      protocol.writeFieldStop()
      protocol.writeStructEnd()
    }
  }

  companion object {
    @JvmField
    val ADAPTER: Adapter2<FileSystemDisk, Builder> = FileSystemDiskAdapter()
  }
}
