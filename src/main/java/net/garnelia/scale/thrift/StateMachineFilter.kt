/*
 * Encodes and decodes a filter record over a Thrift protocol; the record has an optional top
 * region name and an optional disabledOnly flag. The adapter writes field 1 as a string and field
 * 2 as a bool, skipping nulls, and reads them back into a Builder until the stop marker. The
 * struct's own write() and the companion ADAPTER both route through this same adapter.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

/**
 * Both properties are nullable, and null means the field was not present on the wire.
 */
public data class StateMachineFilter(
    @JvmField
    public val topRegionName: kotlin.String?,
    @JvmField
    public val disabledOnly: kotlin.Boolean?
) : Struct {
    class StateMachineFilterAdapter : Adapter<StateMachineFilter, Builder> {
        override fun write(protocol: Protocol, struct: StateMachineFilter) {
            protocol.writeStructBegin("StateMachineFilter")
            // A null name writes nothing, while an empty string is still written as field 1 and
            // reads back as an empty string.
            struct.topRegionName?.let {
                protocol.writeFieldBegin("topRegionName", 1, TType.STRING)
                protocol.writeString(it)
                protocol.writeFieldEnd()
            }
            struct.disabledOnly?.let {
                protocol.writeFieldBegin("disabledOnly", 2, TType.BOOL)
                protocol.writeBool(it)
                protocol.writeFieldEnd()
            }
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }

        override fun read(protocol: Protocol): StateMachineFilter {
            val builder = StateMachineFilter.Builder()
            return read(protocol, builder)
        }

        /**
         * Reads into the supplied builder without clearing it first, so a second read into one
         * builder keeps earlier values for fields the new input lacks.
         */
        override fun read(protocol: Protocol, builder: Builder): StateMachineFilter {
            protocol.readStructBegin()
            while (true) {
                val fieldBegin = protocol.readFieldBegin()
                when (fieldBegin.typeId) {
                    0.toByte() -> {
                        protocol.readStructEnd()
                        return builder.build()
                    }
                    // 11 is the Thrift string type id. Only field 1 is accepted with it, and any
                    // other id of this type is skipped.
                    11.toByte() -> {
                        when (fieldBegin.fieldId.toInt()) {
                            1 -> builder.topRegionName(protocol.readString())
                            else -> {
                                ProtocolUtil.skip(protocol, fieldBegin.typeId)
                            }
                        }

                    }
                    // 2 is the Thrift bool type id. A topRegionName sent as a bool, or a
                    // disabledOnly sent as a string, lands in a skip branch and leaves that
                    // builder field unchanged.
                    2.toByte() -> {
                        when (fieldBegin.fieldId.toInt()) {
                            2 -> builder.disabledOnly(protocol.readBool())
                            else -> {
                                ProtocolUtil.skip(protocol, fieldBegin.typeId)
                            }
                        }

                    }
                    else -> {
                        ProtocolUtil.skip(protocol, fieldBegin.typeId)
                    }
                }

                protocol.readFieldEnd()
            }
        }
    }

    public override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }

    public class Builder() : StructBuilder<StateMachineFilter> {
        /**
         * Seeds the builder from an existing filter so a copy can be changed field by field before
         * build().
         */
        public constructor(source: StateMachineFilter) : this() {
            topRegionName = source.topRegionName
            disabledOnly = source.disabledOnly
        }

        private var topRegionName: kotlin.String? = null

        private var disabledOnly: kotlin.Boolean? = null

        public fun topRegionName(topRegionName: kotlin.String?): Builder = apply {
            this.topRegionName = topRegionName
        }

        public fun disabledOnly(disabledOnly: kotlin.Boolean?): Builder = apply {
            this.disabledOnly = disabledOnly
        }

        public override fun build(): StateMachineFilter {
            return StateMachineFilter(
                topRegionName = this.topRegionName,
                disabledOnly = this.disabledOnly
            )
        }

        /**
         * Clears both fields back to null so the builder can be reused for a fresh instance.
         */
        public override fun reset() {
            topRegionName = null
            disabledOnly = null
        }
    }

    public companion object {
        @JvmField
        public val ADAPTER: Adapter<StateMachineFilter, Builder> = StateMachineFilterAdapter()
    }
}
