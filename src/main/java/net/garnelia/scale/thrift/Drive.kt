/*
 * Models a drive record as an immutable data class of twenty nullable fields and moves it to and
 * from a Thrift protocol. Callers either fill a Builder through chained setters and call build, or
 * hand a Protocol to ADAPTER.read, which feeds each decoded field into a Builder and builds once
 * it reaches the stop marker. Writing goes the other way: Drive.write passes itself to the same
 * shared ADAPTER, which emits only the non-null fields, each under a fixed numeric id and type
 * code. Values in the nested disks map are encoded and decoded by FileSystemDisk.ADAPTER, so each
 * disk entry uses that struct's own wire layout.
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
 * Every field is nullable, so a field absent on the wire and one explicitly set to null look the
 * same. The data class derives equals and hashCode from all twenty fields, and compares disks by
 * the map's own equality.
 */
data class Drive (
    @JvmField val uuid: String?,
    @JvmField val slot: Int?,
    @JvmField val serialNumber: String?,
    @JvmField val type: DriveType?,
    @JvmField val nodeUUID: String?,
    @JvmField val desiredDisposition: DriveDisposition?,
    @JvmField val currentDisposition: DriveDisposition?,
    @JvmField val capacityBytes: Long?,
    @JvmField val usedBytes: Long?,
    @JvmField val disks: Map<String, FileSystemDisk>?,
    @JvmField val isHealthy: Boolean?,
    @JvmField val reallocatedSectors: Long?,
    @JvmField val errorCount: Int?,
    @JvmField val blockDevicePath: String?,
    @JvmField val hasTemperature: Boolean?,
    @JvmField val temperature: Int?,
    @JvmField val hasMaxTemperature: Boolean?,
    @JvmField val maxTemperature: Int?,
    @JvmField val hasTemperatureThreshold: Boolean?,
    @JvmField val temperatureThreshold: Int?,
) : Struct {
    /**
     * Delegates to the shared ADAPTER, so writing a Drive directly and writing it as a nested
     * struct produce the same bytes.
     */
    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }

    /**
     * Mutable accumulator used both by callers and by DriveAdapter.read. It does no validation, so
     * build accepts any mix of null and set fields.
     */
    class Builder : StructBuilder<Drive> {
        private var uuid: String? = null
        private var slot: Int? = null
        private var serialNumber: String? = null
        private var type: DriveType? = null
        private var nodeUUID: String? = null
        private var desiredDisposition: DriveDisposition? = null
        private var currentDisposition: DriveDisposition? = null
        private var capacityBytes: Long? = null
        private var usedBytes: Long? = null
        private var disks: Map<String, FileSystemDisk>? = null
        private var isHealthy: Boolean? = null
        private var reallocatedSectors: Long? = null
        private var errorCount: Int? = null
        private var blockDevicePath: String? = null
        private var hasTemperature: Boolean? = null
        private var temperature: Int? = null
        private var hasMaxTemperature: Boolean? = null
        private var maxTemperature: Int? = null
        private var hasTemperatureThreshold: Boolean? = null
        private var temperatureThreshold: Int? = null

        /**
         * Starts with every field null.
         */
        constructor()

        /**
         * Copies each field reference from source, so a changed copy can be built without touching
         * the original. The disks map is assigned as the same reference, not duplicated.
         */
        constructor(source: Drive) {
            uuid = source.uuid
            slot = source.slot
            serialNumber = source.serialNumber
            type = source.type
            nodeUUID = source.nodeUUID
            desiredDisposition = source.desiredDisposition
            currentDisposition = source.currentDisposition
            capacityBytes = source.capacityBytes
            usedBytes = source.usedBytes
            disks = source.disks
            isHealthy = source.isHealthy
            reallocatedSectors = source.reallocatedSectors
            errorCount = source.errorCount
            blockDevicePath = source.blockDevicePath
            hasTemperature = source.hasTemperature
            temperature = source.temperature
            hasMaxTemperature = source.hasMaxTemperature
            maxTemperature = source.maxTemperature
            hasTemperatureThreshold = source.hasTemperatureThreshold
            temperatureThreshold = source.temperatureThreshold
        }

        /**
         * Returns the builder to its empty state. Call it before reusing one builder for another
         * read, because read(protocol, builder) only sets the fields it finds and would otherwise
         * leave earlier values in place.
         */
        override fun reset() {
            uuid = null
            slot = null
            serialNumber = null
            type = null
            nodeUUID = null
            desiredDisposition = null
            currentDisposition = null
            capacityBytes = null
            usedBytes = null
            disks = null
            isHealthy = null
            reallocatedSectors = null
            errorCount = null
            blockDevicePath = null
            hasTemperature = null
            temperature = null
            hasMaxTemperature = null
            maxTemperature = null
            hasTemperatureThreshold = null
            temperatureThreshold = null
        }

        /**
         * The UUID of this drive.
         */
        fun uuid(uuid: String?): Builder {
            // Passing null clears a value set earlier, and write then leaves that field off the
            // wire; this holds for every setter here.
            this.uuid = uuid
            return this
        }

        /**
         * The slot of this drive.
         */
        fun slot(slot: Int?): Builder {
            this.slot = slot
            return this
        }

        /**
         * The serial number of this drive.
         */
        fun serialNumber(serialNumber: String?): Builder {
            this.serialNumber = serialNumber
            return this
        }

        /**
         * The type of this drive.
         */
        fun type(type: DriveType?): Builder {
            this.type = type
            return this
        }

        /**
         * The UUID of the node this drive is in.
         */
        fun nodeUUID(nodeUUID: String?): Builder {
            this.nodeUUID = nodeUUID
            return this
        }

        /**
         * The desired disposition of this drive.
         */
        fun desiredDisposition(desiredDisposition: DriveDisposition?): Builder {
            this.desiredDisposition = desiredDisposition
            return this
        }

        /**
         * The current disposition of this drive.
         */
        fun currentDisposition(currentDisposition: DriveDisposition?): Builder {
            this.currentDisposition = currentDisposition
            return this
        }

        /**
         * The capacity of this drive in bytes.
         */
        fun capacityBytes(capacityBytes: Long?): Builder {
            this.capacityBytes = capacityBytes
            return this
        }

        /**
         * The used capacity of this drive in bytes.
         */
        fun usedBytes(usedBytes: Long?): Builder {
            this.usedBytes = usedBytes
            return this
        }

        /**
         * The filesystem disks of this drive, by key.
         */
        fun disks(disks: Map<String, FileSystemDisk>?): Builder {
            // The map is stored by reference, and build passes that same reference to Drive, so
            // later changes the caller makes through a mutable map show up in the built value.
            this.disks = disks
            return this
        }

        /**
         * Whether this drive is healthy.
         */
        fun isHealthy(isHealthy: Boolean?): Builder {
            this.isHealthy = isHealthy
            return this
        }

        /**
         * Sector reallocation count.
         */
        fun reallocatedSectors(reallocatedSectors: Long?): Builder {
            this.reallocatedSectors = reallocatedSectors
            return this
        }

        /**
         * The number of errors reported by the drive.
         */
        fun errorCount(errorCount: Int?): Builder {
            this.errorCount = errorCount
            return this
        }

        /**
         * The block device path for this drive.
         */
        fun blockDevicePath(blockDevicePath: String?): Builder {
            this.blockDevicePath = blockDevicePath
            return this
        }

        /**
         * Whether or not this drive has a temperature
         */
        fun hasTemperature(hasTemperature: Boolean?): Builder {
            // Nothing here ties this flag to temperature: the builder, build and write all accept
            // a temperature without the flag, or the flag false with a value. The same holds for
            // the max temperature and threshold pairs.
            this.hasTemperature = hasTemperature
            return this
        }

        /**
         * The temperature of this drive, if applicable.
         */
        fun temperature(temperature: Int?): Builder {
            this.temperature = temperature
            return this
        }

        /**
         * Whether or not this drive has a max temperature
         */
        fun hasMaxTemperature(hasMaxTemperature: Boolean?): Builder {
            this.hasMaxTemperature = hasMaxTemperature
            return this
        }

        /**
         * The maximum temperature reached by this drive, if applicable.
         */
        fun maxTemperature(maxTemperature: Int?): Builder {
            this.maxTemperature = maxTemperature
            return this
        }

        /**
         * Whether or not this drive has a temperature threshold
         */
        fun hasTemperatureThreshold(hasTemperatureThreshold: Boolean?): Builder {
            this.hasTemperatureThreshold = hasTemperatureThreshold
            return this
        }

        /**
         * The temperature threshold of this drive, if applicable.
         */
        fun temperatureThreshold(temperatureThreshold: Int?): Builder {
            this.temperatureThreshold = temperatureThreshold
            return this
        }

        /**
         * Passes the fields by position in the constructor's declaration order, so a new field
         * must go into this list, the copy constructor and reset at the matching place. Since all
         * parameters are nullable, build never fails, and an empty builder yields a Drive with
         * every field null.
         */
        override fun build(): Drive {
            return Drive(
                uuid,
            slot,
            serialNumber,
            type,
            nodeUUID,
            desiredDisposition,
            currentDisposition,
            capacityBytes,
            usedBytes,
            disks,
            isHealthy,
            reallocatedSectors,
            errorCount,
            blockDevicePath,
            hasTemperature,
            temperature,
            hasMaxTemperature,
            maxTemperature,
            hasTemperatureThreshold,
            temperatureThreshold
            )
        }
    }

    /**
     * Holds no state of its own, so the single instance in the companion object serves every read
     * and write.
     */
    class DriveAdapter : Adapter<Drive, Builder> {
        override fun write(protocol: Protocol, struct: Drive) {
            // Fields are written in ascending id order, each only when non-null. Id 6 is never
            // written, and on reading it falls to the else branch and is skipped like any unknown
            // id.
            protocol.writeStructBegin("Drive")
            // The ids and type codes in these calls are the wire contract. read dispatches on the
            // same ids, so changing an id or type on only one side makes the other side skip that
            // field.
            if (struct.uuid != null) {
                protocol.writeFieldBegin("uuid", 1, TType.STRING)
                protocol.writeString(struct.uuid)
                protocol.writeFieldEnd()
            }
            if (struct.slot != null) {
                protocol.writeFieldBegin("slot", 2, TType.I32)
                protocol.writeI32(struct.slot)
                protocol.writeFieldEnd()
            }
            if (struct.serialNumber != null) {
                protocol.writeFieldBegin("serialNumber", 3, TType.STRING)
                protocol.writeString(struct.serialNumber)
                protocol.writeFieldEnd()
            }
            if (struct.type != null) {
                // Enums travel as their numeric value under I32, not by name. Renaming a DriveType
                // constant keeps the encoded bytes the same, but changing its value does not.
                protocol.writeFieldBegin("type", 4, TType.I32)
                protocol.writeI32(struct.type.value)
                protocol.writeFieldEnd()
            }
            if (struct.nodeUUID != null) {
                protocol.writeFieldBegin("nodeUUID", 5, TType.STRING)
                protocol.writeString(struct.nodeUUID)
                protocol.writeFieldEnd()
            }
            if (struct.desiredDisposition != null) {
                protocol.writeFieldBegin("desiredDisposition", 7, TType.I32)
                protocol.writeI32(struct.desiredDisposition.value)
                protocol.writeFieldEnd()
            }
            if (struct.currentDisposition != null) {
                protocol.writeFieldBegin("currentDisposition", 8, TType.I32)
                protocol.writeI32(struct.currentDisposition.value)
                protocol.writeFieldEnd()
            }
            if (struct.capacityBytes != null) {
                // Byte counts use I64, so a capacity above Int.MAX_VALUE (2147483647 bytes) still
                // round-trips. Nothing here checks usedBytes against capacityBytes.
                protocol.writeFieldBegin("capacityBytes", 9, TType.I64)
                protocol.writeI64(struct.capacityBytes)
                protocol.writeFieldEnd()
            }
            if (struct.usedBytes != null) {
                protocol.writeFieldBegin("usedBytes", 10, TType.I64)
                protocol.writeI64(struct.usedBytes)
                protocol.writeFieldEnd()
            }
            if (struct.disks != null) {
                protocol.writeFieldBegin("disks", 11, TType.MAP)
                // The header carries key type, value type and entry count before any entry, so a
                // reader can size its map first. A non-null empty map is still written, with count
                // 0.
                protocol.writeMapBegin(TType.STRING, TType.STRUCT, struct.disks.size)
                // Entries go out in the map's iteration order, each as a string key followed by a
                // complete nested FileSystemDisk struct.
                for ((key, value) in struct.disks) {
                    protocol.writeString(key)
                    FileSystemDisk.ADAPTER.write(protocol, value)
                }
                protocol.writeMapEnd()
                protocol.writeFieldEnd()
            }
            // Only a non-null Boolean is written, so false is sent explicitly while null leaves
            // the field out.
            if (struct.isHealthy != null) {
                protocol.writeFieldBegin("isHealthy", 12, TType.BOOL)
                protocol.writeBool(struct.isHealthy)
                protocol.writeFieldEnd()
            }
            if (struct.reallocatedSectors != null) {
                protocol.writeFieldBegin("reallocatedSectors", 13, TType.I64)
                protocol.writeI64(struct.reallocatedSectors)
                protocol.writeFieldEnd()
            }
            if (struct.errorCount != null) {
                protocol.writeFieldBegin("errorCount", 14, TType.I32)
                protocol.writeI32(struct.errorCount)
                protocol.writeFieldEnd()
            }
            if (struct.blockDevicePath != null) {
                protocol.writeFieldBegin("blockDevicePath", 15, TType.STRING)
                protocol.writeString(struct.blockDevicePath)
                protocol.writeFieldEnd()
            }
            if (struct.hasTemperature != null) {
                protocol.writeFieldBegin("hasTemperature", 16, TType.BOOL)
                protocol.writeBool(struct.hasTemperature)
                protocol.writeFieldEnd()
            }
            if (struct.temperature != null) {
                protocol.writeFieldBegin("temperature", 17, TType.I32)
                protocol.writeI32(struct.temperature)
                protocol.writeFieldEnd()
            }
            if (struct.hasMaxTemperature != null) {
                protocol.writeFieldBegin("hasMaxTemperature", 18, TType.BOOL)
                protocol.writeBool(struct.hasMaxTemperature)
                protocol.writeFieldEnd()
            }
            if (struct.maxTemperature != null) {
                protocol.writeFieldBegin("maxTemperature", 19, TType.I32)
                protocol.writeI32(struct.maxTemperature)
                protocol.writeFieldEnd()
            }
            if (struct.hasTemperatureThreshold != null) {
                protocol.writeFieldBegin("hasTemperatureThreshold", 20, TType.BOOL)
                protocol.writeBool(struct.hasTemperatureThreshold)
                protocol.writeFieldEnd()
            }
            if (struct.temperatureThreshold != null) {
                protocol.writeFieldBegin("temperatureThreshold", 21, TType.I32)
                protocol.writeI32(struct.temperatureThreshold)
                protocol.writeFieldEnd()
            }
            // The stop marker tells read where this struct ends. Without it, a reader would take
            // the following bytes as another field header.
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }

        /**
         * Starts from a fresh Builder, so any field absent on the wire stays null in the result.
         */
        override fun read(protocol: Protocol): Drive {
            return read(protocol, Builder())
        }

        /**
         * Merges into the given builder: fields found overwrite its values, and the rest keep
         * whatever it held before. A field repeated on the wire ends with the value read last,
         * because each setter overwrites.
         */
        override fun read(protocol: Protocol, builder: Builder): Drive {
            protocol.readStructBegin()
            // Each pass reads exactly one field header and then decodes or skips that field, until
            // a stop header ends the loop.
            while (true) {
                val fieldHeader = protocol.readFieldBegin()
                val fieldType = fieldHeader.typeId
                // A field type of 0 marks the end of the struct
                if (fieldType == 0.toByte()) {
                    // readStructEnd runs before build so the protocol is left just past this
                    // struct, which matters when a Drive sits inside another struct.
                    protocol.readStructEnd()
                    return builder.build()
                }
                // Each known id accepts one type code, the same one write declares: 11 is
                // TType.STRING, 8 I32, 10 I64, 13 MAP and 2 BOOL. A known id with any other type,
                // and every unknown id, is consumed by skip but not stored. For example, slot
                // arriving as a string leaves slot unset.
                when (fieldHeader.fieldId.toInt()) {
                    1 -> if (fieldType == 11.toByte()) {
                        builder.uuid(protocol.readString())
                    } else {
                        ProtocolUtil.skip(protocol, fieldType)
                    }
                    2 -> if (fieldType == 8.toByte()) {
                        builder.slot(protocol.readI32())
                    } else {
                        ProtocolUtil.skip(protocol, fieldType)
                    }
                    3 -> if (fieldType == 11.toByte()) {
                        builder.serialNumber(protocol.readString())
                    } else {
                        ProtocolUtil.skip(protocol, fieldType)
                    }
                    // An enum value outside DriveType fails the whole read with
                    // ThriftException instead of leaving type null, so values added by a
                    // peer must be known here first.
                    4 -> if (fieldType == 8.toByte()) {
                        val typeValue = protocol.readI32()
                        builder.type(DriveType.findByValue(typeValue)
                            ?: throw ThriftException(ThriftException.Kind.PROTOCOL_ERROR, "Unexpected value for enum type DriveType: $typeValue"))
                    } else {
                        ProtocolUtil.skip(protocol, fieldType)
                    }
                    5 -> if (fieldType == 11.toByte()) {
                        builder.nodeUUID(protocol.readString())
                    } else {
                        ProtocolUtil.skip(protocol, fieldType)
                    }
                    // Both disposition fields decode through DriveDisposition.findByValue, so
                    // desired and current accept exactly the same set of values.
                    7 -> if (fieldType == 8.toByte()) {
                        val typeValue = protocol.readI32()
                        builder.desiredDisposition(DriveDisposition.findByValue(typeValue)
                            ?: throw ThriftException(ThriftException.Kind.PROTOCOL_ERROR, "Unexpected value for enum type DriveDisposition: $typeValue"))
                    } else {
                        ProtocolUtil.skip(protocol, fieldType)
                    }
                    8 -> if (fieldType == 8.toByte()) {
                        val typeValue = protocol.readI32()
                        builder.currentDisposition(DriveDisposition.findByValue(typeValue)
                            ?: throw ThriftException(ThriftException.Kind.PROTOCOL_ERROR, "Unexpected value for enum type DriveDisposition: $typeValue"))
                    } else {
                        ProtocolUtil.skip(protocol, fieldType)
                    }
                    9 -> if (fieldType == 10.toByte()) {
                        builder.capacityBytes(protocol.readI64())
                    } else {
                        ProtocolUtil.skip(protocol, fieldType)
                    }
                    10 -> if (fieldType == 10.toByte()) {
                        builder.usedBytes(protocol.readI64())
                    } else {
                        ProtocolUtil.skip(protocol, fieldType)
                    }
                    11 -> if (fieldType == 13.toByte()) {
                        val mapHeader = protocol.readMapBegin()
                        // The declared entry count sets the initial capacity and the loop bound.
                        // LinkedHashMap keeps entries in wire order, and a repeated key keeps its
                        // first position but holds the value read last.
                        val map = LinkedHashMap<String, FileSystemDisk>(mapHeader.size)
                        for (index in 0 until mapHeader.size) {
                            val key = protocol.readString()
                            // Reads a whole nested struct through its own adapter, which leaves
                            // the protocol just past that struct, ready for the next key.
                            val value = FileSystemDisk.ADAPTER.read(protocol)
                            map[key] = value
                        }
                        protocol.readMapEnd()
                        // A zero-count map becomes an empty map, not null, so it stays
                        // distinguishable from an absent disks field.
                        builder.disks(map)
                    } else {
                        ProtocolUtil.skip(protocol, fieldType)
                    }
                    12 -> if (fieldType == 2.toByte()) {
                        builder.isHealthy(protocol.readBool())
                    } else {
                        ProtocolUtil.skip(protocol, fieldType)
                    }
                    13 -> if (fieldType == 10.toByte()) {
                        builder.reallocatedSectors(protocol.readI64())
                    } else {
                        ProtocolUtil.skip(protocol, fieldType)
                    }
                    14 -> if (fieldType == 8.toByte()) {
                        builder.errorCount(protocol.readI32())
                    } else {
                        ProtocolUtil.skip(protocol, fieldType)
                    }
                    15 -> if (fieldType == 11.toByte()) {
                        builder.blockDevicePath(protocol.readString())
                    } else {
                        ProtocolUtil.skip(protocol, fieldType)
                    }
                    16 -> if (fieldType == 2.toByte()) {
                        builder.hasTemperature(protocol.readBool())
                    } else {
                        ProtocolUtil.skip(protocol, fieldType)
                    }
                    17 -> if (fieldType == 8.toByte()) {
                        builder.temperature(protocol.readI32())
                    } else {
                        ProtocolUtil.skip(protocol, fieldType)
                    }
                    18 -> if (fieldType == 2.toByte()) {
                        builder.hasMaxTemperature(protocol.readBool())
                    } else {
                        ProtocolUtil.skip(protocol, fieldType)
                    }
                    19 -> if (fieldType == 8.toByte()) {
                        builder.maxTemperature(protocol.readI32())
                    } else {
                        ProtocolUtil.skip(protocol, fieldType)
                    }
                    20 -> if (fieldType == 2.toByte()) {
                        builder.hasTemperatureThreshold(protocol.readBool())
                    } else {
                        ProtocolUtil.skip(protocol, fieldType)
                    }
                    21 -> if (fieldType == 8.toByte()) {
                        builder.temperatureThreshold(protocol.readI32())
                    } else {
                        ProtocolUtil.skip(protocol, fieldType)
                    }
                    else -> ProtocolUtil.skip(protocol, fieldType)
                }
                // Runs after every field, whether it was handled or skipped, to close the field
                // that readFieldBegin opened before the next header is read.
                protocol.readFieldEnd()
            }
        }
    }

    companion object {
        @JvmField
        val ADAPTER: Adapter<Drive, Builder> = DriveAdapter()
    }
}
