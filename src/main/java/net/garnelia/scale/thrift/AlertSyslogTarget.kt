/*
 * Holds one syslog alert target with eight optional fields and moves it to and from a Thrift
 * protocol. Decoding runs through the adapter's read loop, which feeds each recognised field into
 * a mutable Builder and builds the data class once the stop marker arrives. Encoding walks the
 * fields in id order and writes only the non-null ones. Two fields are not plain scalars: protocol
 * travels as the i32 value of SyslogProtocol, and latestTaskTag is a nested struct handled by
 * TaskTagStatus.ADAPTER. The companion ADAPTER is the one instance that both the struct's write
 * and outside callers use.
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
 * Every property is nullable because each wire field is optional; equality comes from the data
 * class, so two targets with the same eight values compare equal.
 */
data class AlertSyslogTarget(
    val uuid: String?,
    val alertTagUUID: String?,
    val host: String?,
    val port: Int?,
    val protocol: SyslogProtocol?,
    val latestTaskTag: TaskTagStatus?,
    val resendDelay: Int?,
    val silentPeriod: Int?
) : Struct {

    class AlertSyslogTargetAdapter : Adapter<AlertSyslogTarget, AlertSyslogTarget.Builder> {


        /**
         * Starts from a fresh Builder, so any field absent from the input stays null in the
         * result.
         */
        override fun read(protocol: Protocol): AlertSyslogTarget {
            return read(protocol, AlertSyslogTarget.Builder())
        }

        /**
         * Passing in a builder lets a caller prefill values: fields found on the wire overwrite
         * them, and fields missing on the wire keep whatever the builder already held.
         */
        override fun read(protocol: Protocol, builder: AlertSyslogTarget.Builder): AlertSyslogTarget {
            protocol.readStructBegin()
            while (true) {
                val schemeField = protocol.readFieldBegin()
                // Field types: 0 = stop, 8 = i32, 11 = string, 12 = struct
                when {
                    schemeField.typeId.toInt() == 0 -> {
                        protocol.readStructEnd()
                        return builder.build()
                    }
                    schemeField.fieldId.toInt() == 1 && schemeField.typeId.toInt() == 11 -> {
                        builder.uuid(protocol.readString())
                    }
                    schemeField.fieldId.toInt() == 2 && schemeField.typeId.toInt() == 11 -> {
                        builder.alertTagUUID(protocol.readString())
                    }
                    schemeField.fieldId.toInt() == 3 && schemeField.typeId.toInt() == 11 -> {
                        builder.host(protocol.readString())
                    }
                    // Field 4 must arrive as i32; a port sent with any other type falls through to
                    // the skip branch and is left null.
                    schemeField.fieldId.toInt() == 4 && schemeField.typeId.toInt() == 8 -> {
                        builder.port((protocol.readI32()))
                    }
                    // The raw number is mapped back to a SyslogProtocol constant. A number with no
                    // matching constant aborts the whole read with a protocol error instead of
                    // being skipped like an unknown field.
                    schemeField.fieldId.toInt() == 5 && schemeField.typeId.toInt() == 8 -> {
                        val value = protocol.readI32()
                        val syslogProtocol = SyslogProtocol.findByValue(value)
                            ?: throw ThriftException(ThriftException.Kind.PROTOCOL_ERROR, "Unexpected value for enum type SyslogProtocol: $value")
                        builder.protocol(syslogProtocol)
                    }
                    // Field 6 is decoded by the nested struct's adapter, which consumes input up
                    // to that struct's own stop marker before this loop continues.
                    schemeField.fieldId.toInt() == 6 && schemeField.typeId.toInt() == 12 -> {
                        builder.latestTaskTag(TaskTagStatus.ADAPTER.read(protocol))
                    }
                    schemeField.fieldId.toInt() == 7 && schemeField.typeId.toInt() == 8 -> {
                        builder.resendDelay((protocol.readI32()))
                    }
                    schemeField.fieldId.toInt() == 8 && schemeField.typeId.toInt() == 8 -> {
                        builder.silentPeriod((protocol.readI32()))
                    }
                    else -> ProtocolUtil.skip(protocol, schemeField.typeId)
                }
                // Runs after every handled or skipped field, keeping the begin and end calls
                // paired; the stop case returns before reaching it.
                protocol.readFieldEnd()
            }
        }

        /**
         * Fields are emitted in ascending id order and any null property is left out entirely, so
         * an all-null target encodes as just the struct frame and a stop field.
         */
        override fun write(protocol: Protocol, struct: AlertSyslogTarget) {
            protocol.writeStructBegin("AlertSyslogTarget")
            if (struct.uuid != null) {
                protocol.writeFieldBegin("uuid", 1, TType.STRING)
                protocol.writeString(struct.uuid)
                protocol.writeFieldEnd()
            }
            if (struct.alertTagUUID != null) {
                protocol.writeFieldBegin("alertTagUUID", 2, TType.STRING)
                protocol.writeString(struct.alertTagUUID)
                protocol.writeFieldEnd()
            }
            if (struct.host != null) {
                protocol.writeFieldBegin("host", 3, TType.STRING)
                protocol.writeString(struct.host)
                protocol.writeFieldEnd()
            }
            if (struct.port != null) {
                protocol.writeFieldBegin("port", 4, TType.I32)
                protocol.writeI32(struct.port)
                protocol.writeFieldEnd()
            }
            if (struct.protocol != null) {
                protocol.writeFieldBegin("protocol", 5, TType.I32)
                // Sends the enum's numeric value rather than its name, matching the read path,
                // which looks the number up with findByValue.
                protocol.writeI32(struct.protocol!!.value)
                protocol.writeFieldEnd()
            }
            if (struct.latestTaskTag != null) {
                protocol.writeFieldBegin("latestTaskTag", 6, TType.STRUCT)
                TaskTagStatus.ADAPTER.write(protocol, struct.latestTaskTag)
                protocol.writeFieldEnd()
            }
            if (struct.resendDelay != null) {
                protocol.writeFieldBegin("resendDelay", 7, TType.I32)
                protocol.writeI32(struct.resendDelay)
                protocol.writeFieldEnd()
            }
            if (struct.silentPeriod != null) {
                protocol.writeFieldBegin("silentPeriod", 8, TType.I32)
                protocol.writeI32(struct.silentPeriod)
                protocol.writeFieldEnd()
            }
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }

    }

    /**
     * Delegates to the companion adapter so there is one serialization path.
     */
    override fun write(protocol: Protocol) {
        AlertSyslogTarget.ADAPTER.write(protocol, this)
    }

    /**
     * Mutable staging area used by the reader and by callers; build copies the current values into
     * a new immutable target, so the builder can keep being changed or reused afterwards.
     */
    class Builder : StructBuilder<AlertSyslogTarget> {

        private var uuid: String? = null
        private var alertTagUUID: String? = null
        private var host: String? = null
        private var port: Int? = null
        private var protocol: SyslogProtocol? = null
        private var latestTaskTag: TaskTagStatus? = null
        private var resendDelay: Int? = null
        private var silentPeriod: Int? = null

        constructor()

        /**
         * Copy constructor for editing an existing target: start from its values, call a few
         * setters, then build a new instance.
         */
        constructor(source: AlertSyslogTarget) : this() {
            this.uuid = source.uuid
            this.alertTagUUID = source.alertTagUUID
            this.host = source.host
            this.port = source.port
            this.protocol = source.protocol
            this.latestTaskTag = source.latestTaskTag
            this.resendDelay = source.resendDelay
            this.silentPeriod = source.silentPeriod
        }

        fun uuid(uuid: String?): AlertSyslogTarget.Builder {
            this.uuid = uuid
            return this
        }

        fun alertTagUUID(alertTagUUID: String?): AlertSyslogTarget.Builder {
            this.alertTagUUID = alertTagUUID
            return this
        }

        fun host(host: String?): AlertSyslogTarget.Builder {
            this.host = host
            return this
        }

        fun port(port: Int?): AlertSyslogTarget.Builder {
            this.port = port
            return this
        }

        fun protocol(protocol: SyslogProtocol?): AlertSyslogTarget.Builder {
            this.protocol = protocol
            return this
        }

        fun latestTaskTag(latestTaskTag: TaskTagStatus?): AlertSyslogTarget.Builder {
            this.latestTaskTag = latestTaskTag
            return this
        }

        fun resendDelay(resendDelay: Int?): AlertSyslogTarget.Builder {
            this.resendDelay = resendDelay
            return this
        }

        fun silentPeriod(silentPeriod: Int?): AlertSyslogTarget.Builder {
            this.silentPeriod = silentPeriod
            return this
        }

        override fun build(): AlertSyslogTarget {
            return AlertSyslogTarget(
                uuid = uuid,
                alertTagUUID = alertTagUUID,
                host = host,
                port = port,
                protocol = protocol,
                latestTaskTag = latestTaskTag,
                resendDelay = resendDelay,
                silentPeriod = silentPeriod
            )
        }

        /**
         * Clears all eight fields back to null so one builder can be reused for another read
         * without carrying over earlier values.
         */
        override fun reset() {
            uuid = null
            alertTagUUID = null
            host = null
            port = null
            protocol = null
            latestTaskTag = null
            resendDelay = null
            silentPeriod = null
        }
    }

    companion object {
        @JvmField
        val ADAPTER: Adapter<AlertSyslogTarget, AlertSyslogTarget.Builder> = AlertSyslogTargetAdapter()
    }
}
