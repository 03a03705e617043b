/*
 * Describes a service failure as a throwable Thrift struct with an exception type name, a message
 * and a list of message parameters. ADAPTER writes the two strings under ids 1 and 2. It writes
 * the list under id 3 as a header holding the string element type and the count, followed by each
 * string. read reverses this, filling the Builder one field at a time until the stop marker, and
 * build joins the fields into the result. Null fields are omitted on write and stay null on read.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.protocol.FieldMetadata
import com.microsoft.thrifty.protocol.ListMetadata
import com.microsoft.thrifty.util.ProtocolUtil
import java.util.ArrayList

/**
 * equals and hashCode cover all three fields, and msgParameters is compared by list contents; the
 * Exception superclass gets no message.
 */
data class EServiceFailure(
    val exceptionType: String?,
    val formattedMsg: String?,
    val msgParameters: List<String>?
) : Exception(), Struct {
    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }

    companion object {
        @JvmField
        val ADAPTER: Adapter<EServiceFailure, Builder> = EServiceFailureAdapter()
    }

    // Thrift type ids: 0 = stop, 11 = string, 15 = list
    class EServiceFailureAdapter : Adapter<EServiceFailure, Builder> {
        override fun read(protocol: Protocol): EServiceFailure = read(protocol, Builder())

        override fun write(protocol: Protocol, struct: EServiceFailure) {
            protocol.writeStructBegin("EServiceFailure")
            if (struct.exceptionType != null) {
                protocol.writeFieldBegin("exceptionType", 1, TType.STRING)
                protocol.writeString(struct.exceptionType)
                protocol.writeFieldEnd()
            }
            if (struct.formattedMsg != null) {
                protocol.writeFieldBegin("formattedMsg", 2, TType.STRING)
                protocol.writeString(struct.formattedMsg)
                protocol.writeFieldEnd()
            }
            // A non-null but empty list is still written, as a header with count 0, so it reads
            // back as an empty list and not as null.
            if (struct.msgParameters != null) {
                protocol.writeFieldBegin("msgParameters", 3, TType.LIST)
                // 11 is the string type id. The count must equal the number of writeString calls
                // below, because read uses it to know how many strings follow; for parameters [a,
                // b] this writes the header (11, 2) and then two strings.
                protocol.writeListBegin(11, struct.msgParameters.size)
                val msgParametersIterator = struct.msgParameters.iterator()
                while (msgParametersIterator.hasNext()) {
                    protocol.writeString(msgParametersIterator.next())
                }
                protocol.writeListEnd()
                protocol.writeFieldEnd()
            }
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }

        override fun read(protocol: Protocol, builder: Builder): EServiceFailure {
            var _field: FieldMetadata
            protocol.readStructBegin()
            while (true) {
                _field = protocol.readFieldBegin()
                if (_field.typeId == 0.toByte()) {
                    break
                }
                when (_field.fieldId.toInt()) {
                    1 -> {
                        if (_field.typeId == 11.toByte()) {
                            builder.exceptionType(protocol.readString())
                        } else {
                            ProtocolUtil.skip(protocol, _field.typeId)
                        }
                    }
                    2 -> {
                        if (_field.typeId == 11.toByte()) {
                            builder.formattedMsg(protocol.readString())
                        } else {
                            ProtocolUtil.skip(protocol, _field.typeId)
                        }
                    }
                    3 -> {
                        // Only the list type id is checked here. The element type in listHeader is
                        // not checked, and each element is read as a string.
                        if (_field.typeId == 15.toByte()) {
                            val listHeader: ListMetadata = protocol.readListBegin()
                            // listHeader.size is used as both the initial capacity and the loop
                            // count. A negative count makes the ArrayList constructor throw
                            // IllegalArgumentException.
                            val msgParameters = ArrayList<String>(listHeader.size)
                            var _i = 0
                            while (_i < listHeader.size) {
                                msgParameters.add(protocol.readString())
                                _i++
                            }
                            protocol.readListEnd()
                            // A new list is made for each field 3 that is met, so a repeated field
                            // 3 replaces the earlier list instead of adding to it.
                            builder.msgParameters(msgParameters)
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

    class Builder() : StructBuilder<EServiceFailure> {
        private var exceptionType: String? = null
        private var formattedMsg: String? = null
        private var msgParameters: List<String>? = null

        constructor(source: EServiceFailure) : this() {
            this.exceptionType = source.exceptionType
            this.formattedMsg = source.formattedMsg
            this.msgParameters = source.msgParameters
        }

        fun exceptionType(exceptionType: String?): Builder = apply {
            this.exceptionType = exceptionType
        }

        fun formattedMsg(formattedMsg: String?): Builder = apply {
            this.formattedMsg = formattedMsg
        }

        /**
         * Stores the list reference as given, so if that list is mutable, later changes to it show
         * up in what build returns.
         */
        fun msgParameters(msgParameters: List<String>?): Builder = apply {
            this.msgParameters = msgParameters
        }

        override fun build(): EServiceFailure = EServiceFailure(exceptionType = exceptionType,
                formattedMsg = formattedMsg, msgParameters = msgParameters)

        /**
         * Returns all three fields to their null starting state, so the Builder can be reused for
         * another read.
         */
        override fun reset() {
            exceptionType = null
            formattedMsg = null
            msgParameters = null
        }
    }

    override fun toString(): String = "EServiceFailure(exceptionType=$exceptionType, formattedMsg=$formattedMsg, msgParameters=$msgParameters)"
}
