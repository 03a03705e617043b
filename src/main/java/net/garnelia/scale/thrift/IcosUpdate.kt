/*
 * Holds an update record of three strings, two Ints and three Longs as an immutable Thrift struct,
 * and moves it to and from a Thrifty protocol. Serialization goes through the shared ADAPTER. On
 * the struct, write hands off to IcosUpdateAdapter.write, which emits only the non-null fields,
 * under ids 1 to 8, and then a stop marker. Reading runs the other way: it fills a mutable Builder
 * one field at a time from the stream and calls build when the stop marker arrives. Every field is
 * nullable, so a struct with no fields on the wire still builds, with all values null.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil




/**
 * Null means the field was absent: write leaves it out, and read leaves it null when its id does
 * not arrive. Equality and hashCode come from the data class and cover all eight properties.
 */
data class IcosUpdate(
    val uuid: String?, 
    val description: String?, 
    val changeLog: String?, 
    val buildID: Long?, 
    val majorVersion: Int?, 
    val minorVersion: Int?, 
    val revision: Long?, 
    val timestamp: Long?
) : Struct {
    override fun write(protocol: Protocol) {
        // The work is left to the single shared adapter, so a change to the wire layout only has
        // to be made in IcosUpdateAdapter.
        ADAPTER.write(protocol, this)
    }

    companion object {
        @JvmField
        val ADAPTER: Adapter<IcosUpdate, Builder> = IcosUpdateAdapter()
    }

    /**
     * This is the mutable form that the adapter's read loop fills. Each setter returns the same
     * instance so calls chain, and build works with any field unset, since none is required.
     */
    class Builder() : StructBuilder<IcosUpdate> {
        private var uuid: String? = null

        private var description: String? = null

        private var changeLog: String? = null

        private var buildID: Long? = null

        private var majorVersion: Int? = null

        private var minorVersion: Int? = null

        private var revision: Long? = null

        private var timestamp: Long? = null

        /**
         * Copies all eight values from an existing struct, so a caller can change a few fields and
         * build a modified copy.
         */
        constructor(source: IcosUpdate) : this() {
            this.uuid = source.uuid
            this.description = source.description
            this.changeLog = source.changeLog
            this.buildID = source.buildID
            this.majorVersion = source.majorVersion
            this.minorVersion = source.minorVersion
            this.revision = source.revision
            this.timestamp = source.timestamp
        }

        fun uuid(uuid: String?): Builder {
            this.uuid = uuid
            return this
        }

        fun description(description: String?): Builder {
            this.description = description
            return this
        }

        fun changeLog(changeLog: String?): Builder {
            this.changeLog = changeLog
            return this
        }

        fun buildID(buildID: Long?): Builder {
            this.buildID = buildID
            return this
        }

        fun majorVersion(majorVersion: Int?): Builder {
            this.majorVersion = majorVersion
            return this
        }

        fun minorVersion(minorVersion: Int?): Builder {
            this.minorVersion = minorVersion
            return this
        }

        fun revision(revision: Long?): Builder {
            this.revision = revision
            return this
        }

        fun timestamp(timestamp: Long?): Builder {
            this.timestamp = timestamp
            return this
        }

        /**
         * read(protocol, builder) does not call reset. A reused builder therefore keeps any field
         * the next stream does not carry, unless this is called first.
         */
        override fun reset() {
            this.uuid = null
            this.description = null
            this.changeLog = null
            this.buildID = null
            this.majorVersion = null
            this.minorVersion = null
            this.revision = null
            this.timestamp = null
        }

        /**
         * Creates a new immutable struct from the current values. The builder keeps its state
         * afterwards, so calling build twice gives equal structs.
         */
        override fun build(): IcosUpdate = IcosUpdate(
            uuid = this.uuid, 
            description = this.description, 
            changeLog = this.changeLog, 
            buildID = this.buildID, 
            majorVersion = this.majorVersion, 
            minorVersion = this.minorVersion, 
            revision = this.revision, 
            timestamp = this.timestamp
        )
    }

    // Thrift type ids: 0 stop, 8 i32, 10 i64, 11 string
    class IcosUpdateAdapter : Adapter<IcosUpdate, Builder> {
        /**
         * Fields are written in id order from 1 to 8. A null property writes nothing, not even a
         * field header. For example, a struct with only uuid and buildID set writes field 1 as a
         * string, then field 4 as an i64, then the stop marker.
         */
        override fun write(protocol: Protocol, struct: IcosUpdate) {
            protocol.writeStructBegin("IcosUpdate")
            if (struct.uuid != null) {
                protocol.writeFieldBegin("uuid", 1, TType.STRING)
                protocol.writeString(struct.uuid)
                protocol.writeFieldEnd()
            }
            if (struct.description != null) {
                protocol.writeFieldBegin("description", 2, TType.STRING)
                protocol.writeString(struct.description)
                protocol.writeFieldEnd()
            }
            if (struct.changeLog != null) {
                protocol.writeFieldBegin("changeLog", 3, TType.STRING)
                protocol.writeString(struct.changeLog)
                protocol.writeFieldEnd()
            }
            if (struct.buildID != null) {
                protocol.writeFieldBegin("buildID", 4, TType.I64)
                protocol.writeI64(struct.buildID)
                protocol.writeFieldEnd()
            }
            if (struct.majorVersion != null) {
                protocol.writeFieldBegin("majorVersion", 5, TType.I32)
                protocol.writeI32(struct.majorVersion)
                protocol.writeFieldEnd()
            }
            if (struct.minorVersion != null) {
                protocol.writeFieldBegin("minorVersion", 6, TType.I32)
                protocol.writeI32(struct.minorVersion)
                protocol.writeFieldEnd()
            }
            if (struct.revision != null) {
                protocol.writeFieldBegin("revision", 7, TType.I64)
                protocol.writeI64(struct.revision)
                protocol.writeFieldEnd()
            }
            if (struct.timestamp != null) {
                protocol.writeFieldBegin("timestamp", 8, TType.I64)
                protocol.writeI64(struct.timestamp)
                protocol.writeFieldEnd()
            }
            // The stop marker ends the field list, and read depends on its type id 0 to leave its
            // loop.
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }

        /**
         * Starts from a fresh Builder, so every field the stream lacks stays null.
         */
        override fun read(protocol: Protocol): IcosUpdate = read(protocol, Builder())

        /**
         * Loops over field headers until the stop marker, picking a branch by field id and
         * checking the type id before each typed read. If a field id repeats, the setter simply
         * runs again, so the last value seen wins. Ids outside 1 to 8 are skipped, which lets a
         * stream written with extra fields still be read.
         */
        override fun read(protocol: Protocol, builder: Builder): IcosUpdate {
            protocol.readStructBegin()
            while (true) {
                val _field = protocol.readFieldBegin()
                if (_field.typeId == 0.toByte()) {
                    break
                }
                when (_field.fieldId.toInt()) {
                    // A known field id that arrives with an unexpected type goes to ProtocolUtil.skip, the
                    // same as an unknown id, and the builder field stays unchanged.
                    1 -> if (_field.typeId == 11.toByte()) {
                        builder.uuid(protocol.readString())
                    } else {
                        ProtocolUtil.skip(protocol, _field.typeId)
                    }
                    2 -> if (_field.typeId == 11.toByte()) {
                        builder.description(protocol.readString())
                    } else {
                        ProtocolUtil.skip(protocol, _field.typeId)
                    }
                    3 -> if (_field.typeId == 11.toByte()) {
                        builder.changeLog(protocol.readString())
                    } else {
                        ProtocolUtil.skip(protocol, _field.typeId)
                    }
                    4 -> if (_field.typeId == 10.toByte()) {
                        builder.buildID(protocol.readI64())
                    } else {
                        ProtocolUtil.skip(protocol, _field.typeId)
                    }
                    5 -> if (_field.typeId == 8.toByte()) {
                        builder.majorVersion(protocol.readI32())
                    } else {
                        ProtocolUtil.skip(protocol, _field.typeId)
                    }
                    6 -> if (_field.typeId == 8.toByte()) {
                        builder.minorVersion(protocol.readI32())
                    } else {
                        ProtocolUtil.skip(protocol, _field.typeId)
                    }
                    7 -> if (_field.typeId == 10.toByte()) {
                        builder.revision(protocol.readI64())
                    } else {
                        ProtocolUtil.skip(protocol, _field.typeId)
                    }
                    8 -> if (_field.typeId == 10.toByte()) {
                        builder.timestamp(protocol.readI64())
                    } else {
                        ProtocolUtil.skip(protocol, _field.typeId)
                    }
                    else -> ProtocolUtil.skip(protocol, _field.typeId)
                }
                // readFieldEnd runs after both the read branch and the skip branch, so each field
                // header is closed exactly once.
                protocol.readFieldEnd()
            }
            protocol.readStructEnd()
            return builder.build()
        }
    }
}
