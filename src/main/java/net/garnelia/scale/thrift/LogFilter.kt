/*
 * Carries a log filter made of two optional strings and an optional flag as a Thrift struct, and
 * serializes it with the Thrifty library. On the struct, write hands off to the shared
 * LogFilterAdapter. Read fills a Builder from the field headers and builds it when the stop marker
 * arrives. The strings use field ids 1 and 2 and the flag uses 4; no id 3 is in use, so an
 * incoming id 3 is skipped. Null properties are left off the wire.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil




data class LogFilter(
    val sourceFilePath: String?, 
    val maskStr: String?, 
    val includeInLogOutput: Boolean?
) : Struct {
    /**
     * Produces text of the form LogFilter(sourceFilePath=a, maskStr=b, includeInLogOutput=true),
     * and a null property prints as null.
     */
    override fun toString(): String = buildString {
        append("LogFilter(")
        append("sourceFilePath=")
        append(sourceFilePath)
        append(", ")
        append("maskStr=")
        append(maskStr)
        append(", ")
        append("includeInLogOutput=")
        append(includeInLogOutput)
        append(')')
    }

    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }

    companion object {
        @JvmField
        val ADAPTER: Adapter<LogFilter, Builder> = LogFilterAdapter()
    }

    /**
     * This is the mutable form used while reading. Setters return the builder for chaining, and
     * build accepts any mix of unset fields.
     */
    class Builder() : StructBuilder<LogFilter> {
        private var sourceFilePath: String? = null

        private var maskStr: String? = null

        private var includeInLogOutput: Boolean? = null

        constructor(source: LogFilter) : this() {
            this.sourceFilePath = source.sourceFilePath
            this.maskStr = source.maskStr
            this.includeInLogOutput = source.includeInLogOutput
        }

        fun sourceFilePath(sourceFilePath: String?): Builder {
            this.sourceFilePath = sourceFilePath
            return this
        }

        fun maskStr(maskStr: String?): Builder {
            this.maskStr = maskStr
            return this
        }

        fun includeInLogOutput(includeInLogOutput: Boolean?): Builder {
            this.includeInLogOutput = includeInLogOutput
            return this
        }

        /**
         * Needed before reusing a builder with read(protocol, builder), because that method does
         * not clear fields the new stream lacks.
         */
        override fun reset() {
            this.sourceFilePath = null
            this.maskStr = null
            this.includeInLogOutput = null
        }

        override fun build(): LogFilter = LogFilter(
            sourceFilePath = this.sourceFilePath, 
            maskStr = this.maskStr, 
            includeInLogOutput = this.includeInLogOutput
        )
    }

    // Thrift type ids: 0 stop, 2 bool, 11 string
    class LogFilterAdapter : Adapter<LogFilter, Builder> {
        /**
         * includeInLogOutput goes out under id 4, not 3, and read expects the same id. Changing
         * either side alone would send the flag into the skip branch, and it would be dropped
         * without any error.
         */
        override fun write(protocol: Protocol, struct: LogFilter) {
            protocol.writeStructBegin("LogFilter")
            if (struct.sourceFilePath != null) {
                protocol.writeFieldBegin("sourceFilePath", 1, TType.STRING)
                protocol.writeString(struct.sourceFilePath)
                protocol.writeFieldEnd()
            }
            if (struct.maskStr != null) {
                protocol.writeFieldBegin("maskStr", 2, TType.STRING)
                protocol.writeString(struct.maskStr)
                protocol.writeFieldEnd()
            }
            // Only a null flag is left out. False is written as a real bool field, so false and
            // absent stay distinct after a round trip.
            if (struct.includeInLogOutput != null) {
                protocol.writeFieldBegin("includeInLogOutput", 4, TType.BOOL)
                protocol.writeBool(struct.includeInLogOutput)
                protocol.writeFieldEnd()
            }
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }

        override fun read(protocol: Protocol): LogFilter = read(protocol, Builder())

        /**
         * Ends its loop at stop type id 0. If id 1 or 2 arrives with a type other than string, it
         * is skipped and that builder field stays as it was.
         */
        override fun read(protocol: Protocol, builder: Builder): LogFilter {
            protocol.readStructBegin()
            while (true) {
                val _field = protocol.readFieldBegin()
                if (_field.typeId == 0.toByte()) {
                    break
                }
                when (_field.fieldId.toInt()) {
                    1 -> if (_field.typeId == 11.toByte()) {
                        builder.sourceFilePath(protocol.readString())
                    } else {
                        ProtocolUtil.skip(protocol, _field.typeId)
                    }
                    2 -> if (_field.typeId == 11.toByte()) {
                        builder.maskStr(protocol.readString())
                    } else {
                        ProtocolUtil.skip(protocol, _field.typeId)
                    }
                    // A field with id 4 but a type other than 2 does not set includeInLogOutput.
                    // It goes to ProtocolUtil.skip like an unknown field.
                    4 -> if (_field.typeId == 2.toByte()) {
                        builder.includeInLogOutput(protocol.readBool())
                    } else {
                        ProtocolUtil.skip(protocol, _field.typeId)
                    }
                    else -> ProtocolUtil.skip(protocol, _field.typeId)
                }
                protocol.readFieldEnd()
            }
            protocol.readStructEnd()
            return builder.build()
        }
    }
}
