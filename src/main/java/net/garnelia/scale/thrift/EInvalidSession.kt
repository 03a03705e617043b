/*
 * Marks an invalid session as a throwable Thrift struct with no fields. write emits only a stop
 * marker, and read skips whatever fields arrive until it meets one. All instances are
 * interchangeable, and equals and hashCode reflect this.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.protocol.FieldMetadata
import com.microsoft.thrifty.util.ProtocolUtil

class EInvalidSession : Exception(), Struct {
    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }

    companion object {
        @JvmField
        val ADAPTER: Adapter<EInvalidSession, Builder> = EInvalidSessionAdapter()
    }

    // Thrift type id 0 = stop; every other field is skipped
    class EInvalidSessionAdapter : Adapter<EInvalidSession, Builder> {
        override fun read(protocol: Protocol): EInvalidSession = read(protocol, Builder())

        /**
         * No fields are written, so the output is only the struct header, a stop marker and the
         * struct end.
         */
        override fun write(protocol: Protocol, struct: EInvalidSession) {
            protocol.writeStructBegin("EInvalidSession")
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }

        /**
         * No field is stored. Every field before the stop id goes to ProtocolUtil.skip, and the result always
         * equals any other EInvalidSession.
         */
        override fun read(protocol: Protocol, builder: Builder): EInvalidSession {
            var _field: FieldMetadata
            protocol.readStructBegin()
            while (true) {
                _field = protocol.readFieldBegin()
                if (_field.typeId == 0.toByte()) {
                    break
                }
                when (_field.fieldId.toInt()) {
                    else -> {
                        ProtocolUtil.skip(protocol, _field.typeId)
                    }
                }
                protocol.readFieldEnd()
            }
            protocol.readStructEnd()
            return builder.build()
        }
    }

    /**
     * Holds no state: both constructors and reset have nothing to set, and build makes a new
     * instance on each call.
     */
    class Builder() : StructBuilder<EInvalidSession> {
        constructor(source: EInvalidSession) : this()

        override fun build(): EInvalidSession = EInvalidSession()

        override fun reset() {
        }
    }

    /**
     * Any two instances are equal; hashCode uses the class object so that it agrees with this,
     * which gives every instance the same hash.
     */
    override fun equals(other: Any?): Boolean = other is EInvalidSession

    override fun hashCode(): Int = EInvalidSession::class.java.hashCode()

    override fun toString(): String = "EInvalidSession()"
}
