/*
 * Holds a drive, a cause string and an updateOnlyIfLocal flag, and moves them to and from a Thrift
 * protocol through Thrifty. write on the struct hands itself to the shared ADAPTER, which writes
 * each non-null field under ids 1 to 3 and then a stop marker. read walks the fields until that
 * stop marker, passes each matching one to a Builder, and ends with build. The Builder is also how
 * a caller changes one field of an existing value: Builder(source), then a setter, then build.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.protocol.FieldMetadata
import com.microsoft.thrifty.util.ProtocolUtil

/**
 * updateOnlyIfLocal defaults to false rather than null, so a value built without it still writes
 * field 3 as false; only an explicit null leaves field 3 off the wire.
 */
data class DriveUpdateParams(
    val drive: Drive?,
    val cause: String?,
    val updateOnlyIfLocal: Boolean? = false
) : Struct {
    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }

    companion object {
        /**
         * One adapter instance serves every read and write; it has no fields of its own, since
         * read takes its Builder as an argument.
         */
        @JvmField
        val ADAPTER: Adapter<DriveUpdateParams, Builder> = DriveUpdateParamsAdapter()
    }

    // Thrift type ids: 0 = stop, 2 = bool, 11 = string, 12 = struct
    class DriveUpdateParamsAdapter : Adapter<DriveUpdateParams, Builder> {
        /**
         * Starts from a fresh Builder, so nothing from an earlier read carries over; only the
         * two-argument read keeps values already set in a Builder that is passed in.
         */
        override fun read(protocol: Protocol): DriveUpdateParams = read(protocol, Builder())

        override fun write(protocol: Protocol, struct: DriveUpdateParams) {
            protocol.writeStructBegin("DriveUpdateParams")
            // A null field is left out entirely rather than written as an empty value, so a reader
            // keeps its Builder default for it.
            if (struct.drive != null) {
                protocol.writeFieldBegin("drive", 1, TType.STRUCT)
                Drive.ADAPTER.write(protocol, struct.drive)
                protocol.writeFieldEnd()
            }
            if (struct.cause != null) {
                protocol.writeFieldBegin("cause", 2, TType.STRING)
                protocol.writeString(struct.cause)
                protocol.writeFieldEnd()
            }
            if (struct.updateOnlyIfLocal != null) {
                protocol.writeFieldBegin("updateOnlyIfLocal", 3, TType.BOOL)
                protocol.writeBool(struct.updateOnlyIfLocal)
                protocol.writeFieldEnd()
            }
            // The stop marker must come before writeStructEnd, because read only leaves its loop
            // when it meets type id 0.
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }

        override fun read(protocol: Protocol, builder: Builder): DriveUpdateParams {
            var _field: FieldMetadata
            protocol.readStructBegin()
            while (true) {
                _field = protocol.readFieldBegin()
                if (_field.typeId == 0.toByte()) {
                    break
                }
                // A field is stored only when both its id and its type id match. Otherwise it goes
                // to ProtocolUtil.skip and the Builder keeps its earlier value. Ids 1 to 3 must match the
                // ones write uses.
                when (_field.fieldId.toInt()) {
                    1 -> {
                        if (_field.typeId == 12.toByte()) {
                            // A repeated field 1 replaces the earlier drive, so the last one on
                            // the wire wins.
                            builder.drive(Drive.ADAPTER.read(protocol))
                        } else {
                            ProtocolUtil.skip(protocol, _field.typeId)
                        }
                    }
                    2 -> {
                        if (_field.typeId == 11.toByte()) {
                            builder.cause(protocol.readString())
                        } else {
                            ProtocolUtil.skip(protocol, _field.typeId)
                        }
                    }
                    3 -> {
                        if (_field.typeId == 2.toByte()) {
                            builder.updateOnlyIfLocal(protocol.readBool())
                        } else {
                            ProtocolUtil.skip(protocol, _field.typeId)
                        }
                    }
                    else -> {
                        ProtocolUtil.skip(protocol, _field.typeId)
                    }
                }
                // readFieldEnd runs after skipped fields as well, but never after the stop marker,
                // since that case breaks out of the loop first.
                protocol.readFieldEnd()
            }
            protocol.readStructEnd()
            return builder.build()
        }
    }

    class Builder() : StructBuilder<DriveUpdateParams> {
        private var drive: Drive? = null
        private var cause: String? = null
        /**
         * Default false here and in reset matches the constructor default, so reading a struct
         * that has no field 3 yields updateOnlyIfLocal = false, not null.
         */
        private var updateOnlyIfLocal: Boolean? = false

        /**
         * Copies the three values from source, so build after some setters gives a changed copy
         * and leaves source as it was.
         */
        constructor(source: DriveUpdateParams) : this() {
            this.drive = source.drive
            this.cause = source.cause
            this.updateOnlyIfLocal = source.updateOnlyIfLocal
        }

        fun drive(drive: Drive?): Builder = apply {
            this.drive = drive
        }

        fun cause(cause: String?): Builder = apply {
            this.cause = cause
        }

        fun updateOnlyIfLocal(updateOnlyIfLocal: Boolean?): Builder = apply {
            this.updateOnlyIfLocal = updateOnlyIfLocal
        }

        override fun build(): DriveUpdateParams = DriveUpdateParams(
            drive = drive,
            cause = cause,
            updateOnlyIfLocal = updateOnlyIfLocal
        )

        override fun reset() {
            drive = null
            cause = null
            updateOnlyIfLocal = false
        }
    }

    override fun toString(): String =
        "DriveUpdateParams(drive=$drive, cause=$cause, updateOnlyIfLocal=$updateOnlyIfLocal)"
}
