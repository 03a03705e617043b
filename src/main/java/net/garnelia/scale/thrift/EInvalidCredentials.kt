/*
 * Carries one optional message string as a throwable Thrift struct, written and read by ADAPTER
 * under field id 1. read loops over the fields until it meets type id 0, keeps field 1 only when
 * it is a string, skips everything else, and builds the result through the Builder.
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
 * Exception() gets no message, so the Throwable message stays null; toString below is what shows
 * formattedMsg.
 */
data class EInvalidCredentials(
    val formattedMsg: String?
) : Exception(), Struct {
    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }

    companion object {
        @JvmField
        val ADAPTER: Adapter<EInvalidCredentials, Builder> = EInvalidCredentialsAdapter()
    }

    // Thrift type ids: 0 = stop, 11 = string
    class EInvalidCredentialsAdapter : Adapter<EInvalidCredentials, Builder> {
        override fun read(protocol: Protocol): EInvalidCredentials = read(protocol,
                Builder())

        override fun write(protocol: Protocol, struct: EInvalidCredentials) {
            protocol.writeStructBegin("EInvalidCredentials")
            // With a null formattedMsg only the stop marker is written, and a reader then gets
            // formattedMsg = null back from the Builder default.
            if (struct.formattedMsg != null) {
                protocol.writeFieldBegin("formattedMsg", 1, TType.STRING)
                protocol.writeString(struct.formattedMsg)
                protocol.writeFieldEnd()
            }
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }

        override fun read(protocol: Protocol, builder: Builder): EInvalidCredentials {
            var _field: FieldMetadata
            protocol.readStructBegin()
            while (true) {
                _field = protocol.readFieldBegin()
                if (_field.typeId == 0.toByte()) {
                    break
                }
                // Any id other than 1, or id 1 with a type other than string, goes to
                // ProtocolUtil.skip, so the stream stays aligned for the next readFieldBegin.
                when (_field.fieldId.toInt()) {
                    1 -> {
                        if (_field.typeId == 11.toByte()) {
                            builder.formattedMsg(protocol.readString())
                        } else {
                            ProtocolUtil.skip(protocol, _field.typeId)
                        }
                    }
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

    class Builder() : StructBuilder<EInvalidCredentials> {
        private var formattedMsg: String? = null

        constructor(source: EInvalidCredentials) : this() {
            this.formattedMsg = source.formattedMsg
        }

        /**
         * Returns the same Builder, so setters can be chained before build.
         */
        fun formattedMsg(formattedMsg: String?): Builder = apply {
            this.formattedMsg = formattedMsg
        }

        override fun build(): EInvalidCredentials = EInvalidCredentials(formattedMsg = formattedMsg)

        /**
         * Puts the Builder back into the same state as the no-argument constructor.
         */
        override fun reset() {
            formattedMsg = null
        }
    }

    override fun toString(): String = "EInvalidCredentials(formattedMsg=$formattedMsg)"
}
