/*
 * Describes a filter over syslog targets with four optional criteria and serialises it through a
 * Thrift protocol. Its adapter decodes by reading fields into a Builder until the stop marker,
 * then building. It encodes by writing only the non-null criteria followed by a stop field. The
 * field ids and wire types for uuid, alertTagUUID, host and port are the same as fields 1 to 4 of
 * AlertSyslogTarget.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

data class AlertSyslogTargetFilter(
    val uuid: String?,
    val alertTagUUID: String?,
    val host: String?,
    val port: Int?
) : Struct {

    class AlertSyslogTargetFilterAdapter : Adapter<AlertSyslogTargetFilter, AlertSyslogTargetFilter.Builder> {


        override fun read(protocol: Protocol): AlertSyslogTargetFilter {
            return read(protocol, AlertSyslogTargetFilter.Builder())
        }

        /**
         * Each field must match both its id and its expected type; anything else is skipped.
         * Unknown or mistyped fields therefore never fail the read and leave the matching property
         * null; for example, a port sent as a string ends up null.
         */
        override fun read(protocol: Protocol, builder: AlertSyslogTargetFilter.Builder): AlertSyslogTargetFilter {
            protocol.readStructBegin()
            while (true) {
                val schemeField = protocol.readFieldBegin()
                // Field types: 0 = stop, 8 = i32, 11 = string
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
                    schemeField.fieldId.toInt() == 4 && schemeField.typeId.toInt() == 8 -> {
                        builder.port((protocol.readI32()))
                    }
                    else -> ProtocolUtil.skip(protocol, schemeField.typeId)
                }
                protocol.readFieldEnd()
            }
        }

        /**
         * Omits null criteria, so an empty filter encodes as only the struct frame and a stop
         * field.
         */
        override fun write(protocol: Protocol, struct: AlertSyslogTargetFilter) {
            protocol.writeStructBegin("AlertSyslogTargetFilter")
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
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }

    }

    /**
     * Routes through the companion ADAPTER so the struct and outside callers share the same
     * encoder.
     */
    override fun write(protocol: Protocol) {
        AlertSyslogTargetFilter.ADAPTER.write(protocol, this)
    }


    /**
     * Each setter returns the same builder, so calls chain; build takes a snapshot, leaving the
     * builder free for further edits.
     */
    class Builder : StructBuilder<AlertSyslogTargetFilter> {

        private var uuid: String? = null
        private var alertTagUUID: String? = null
        private var host: String? = null
        private var port: Int? = null

        constructor()

        /**
         * Seeds the builder from an existing filter so one criterion can be changed without
         * resetting the others.
         */
        constructor(source: AlertSyslogTargetFilter) : this() {
            this.uuid = source.uuid
            this.alertTagUUID = source.alertTagUUID
            this.host = source.host
            this.port = source.port
        }

        fun uuid(uuid: String?): AlertSyslogTargetFilter.Builder {
            this.uuid = uuid
            return this
        }

        fun alertTagUUID(alertTagUUID: String?): AlertSyslogTargetFilter.Builder {
            this.alertTagUUID = alertTagUUID
            return this
        }

        fun host(host: String?): AlertSyslogTargetFilter.Builder {
            this.host = host
            return this
        }

        fun port(port: Int?): AlertSyslogTargetFilter.Builder {
            this.port = port
            return this
        }

        override fun build(): AlertSyslogTargetFilter {
            return AlertSyslogTargetFilter(
                uuid = uuid,
                alertTagUUID = alertTagUUID,
                host = host,
                port = port
            )
        }

        /**
         * Returns all four criteria to null, the same state the no-argument constructor gives.
         */
        override fun reset() {
            uuid = null
            alertTagUUID = null
            host = null
            port = null
        }
    }

    /**
     * The adapter holds no fields of its own, so this one instance serves every read and write.
     */
    companion object {
        @JvmField
        val ADAPTER: Adapter<AlertSyslogTargetFilter, AlertSyslogTargetFilter.Builder> = AlertSyslogTargetFilterAdapter()
    }
}
