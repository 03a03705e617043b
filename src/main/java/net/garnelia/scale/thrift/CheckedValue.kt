/*
 * Carries eight optional values as a Thrift struct with field ids 1 through 8. Five are strings,
 * flags and backingMedium are 32-bit ints, and modified is a 64-bit long. The Builder collects
 * values through chained setters, and build() passes them by position to the constructor.
 * CheckedValueAdapter writes each non-null field in id order and then a stop marker. It reads
 * fields back into a Builder until type code 0, skipping any field whose type code differs from
 * the one the writer uses.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

/**
 * Every field is nullable. A null field is not written, and it reads back as null.
 */
data class CheckedValue(
    @JvmField val name: String?,
    @JvmField val description: String?,
    @JvmField val value: String?,
    @JvmField val flags: Int?,
    @JvmField val nodeUUID: String?,
    @JvmField val modified: Long?,
    @JvmField val flagsDescription: String?,
    @JvmField val backingMedium: Int?
) : Struct {
    /**
     * Goes through the shared ADAPTER, so this method and direct adapter calls produce the same
     * bytes.
     */
    override fun write(protocol: Protocol) = ADAPTER.write(protocol, this)

    companion object {
        // One adapter with no fields of its own is shared by all callers.
        @JvmField val ADAPTER : Adapter<CheckedValue,Builder> = CheckedValueAdapter()
    }

    class Builder : StructBuilder<CheckedValue> {
        private var name: String?
        private var description: String?
        private var value: String?
        private var flags: Int?
        private var nodeUUID: String?
        private var modified: Long?
        private var flagsDescription: String?
        private var backingMedium: Int?

        constructor() {
            // All eight fields start null, so build() on a fresh builder yields a CheckedValue
            // with every field null.
            name = null; description = null; value = null; flags = null; nodeUUID = null; modified = null; flagsDescription = null; backingMedium = null
        }

        /**
         * Copies all eight fields, so one value can be changed while the rest are kept, as in
         * Builder(cv).value("x").build().
         */
        constructor(source: CheckedValue) {
            name = source.name
            description = source.description
            value = source.value
            flags = source.flags
            nodeUUID = source.nodeUUID
            modified = source.modified
            flagsDescription = source.flagsDescription
            backingMedium = source.backingMedium
        }

        fun name(v: String?): Builder { name = v; return this }
        fun description(v: String?): Builder { description = v; return this }
        fun value(v: String?): Builder { value = v; return this }
        fun flags(v: Int?): Builder { flags = v; return this }
        fun nodeUUID(v: String?): Builder { nodeUUID = v; return this }
        fun modified(v: Long?): Builder { modified = v; return this }
        fun flagsDescription(v: String?): Builder { flagsDescription = v; return this }
        fun backingMedium(v: Int?): Builder { backingMedium = v; return this }

        /**
         * Arguments are positional and must follow the constructor's order. Swapping two
         * same-typed ones, such as name and description, would compile yet mix up the values.
         */
        override fun build() = CheckedValue(name,description,value,flags,nodeUUID,modified,flagsDescription,backingMedium)
        /**
         * Clears every field to match the no-argument constructor, so the builder can be reused
         * for another read.
         */
        override fun reset() { name = null; description = null; value = null; flags = null; nodeUUID = null; modified = null; flagsDescription = null; backingMedium = null }
    }

    class CheckedValueAdapter : Adapter<CheckedValue,Builder> {
        override fun write(p: Protocol, s: CheckedValue) {
            p.writeStructBegin("CheckedValue")
            // Fields go out in id order 1 to 8. The reader keys on the id, not the position, so
            // this order is not what the read depends on.
            if (s.name != null) { p.writeFieldBegin("name", 1, TType.STRING); p.writeString(s.name); p.writeFieldEnd() }
            if (s.description != null) { p.writeFieldBegin("description", 2, TType.STRING); p.writeString(s.description); p.writeFieldEnd() }
            if (s.value != null) { p.writeFieldBegin("value", 3, TType.STRING); p.writeString(s.value); p.writeFieldEnd() }
            // flags is written with type code 8, and the reader accepts only code 8 for id 4 and
            // reads it with p.readI32(). backingMedium, id 8, follows the same pattern.
            if (s.flags != null) { p.writeFieldBegin("flags", 4, TType.I32); p.writeI32(s.flags); p.writeFieldEnd() }
            if (s.nodeUUID != null) { p.writeFieldBegin("nodeUUID", 5, TType.STRING); p.writeString(s.nodeUUID); p.writeFieldEnd() }
            // modified is written with type code 10, and the reader accepts only code 10 for id 6
            // and reads it with p.readI64(). A different code on either side leaves modified null.
            if (s.modified != null) { p.writeFieldBegin("modified", 6, TType.I64); p.writeI64(s.modified); p.writeFieldEnd() }
            if (s.flagsDescription != null) { p.writeFieldBegin("flagsDescription", 7, TType.STRING); p.writeString(s.flagsDescription); p.writeFieldEnd() }
            if (s.backingMedium != null) { p.writeFieldBegin("backingMedium", 8, TType.I32); p.writeI32(s.backingMedium); p.writeFieldEnd() }
            p.writeFieldStop()
            p.writeStructEnd()
        }

        /**
         * A fresh Builder means the result holds only the fields present in this input.
         */
        override fun read(p: Protocol) = read(p, Builder())
        /**
         * When a caller supplies the builder, ids missing from the input keep the builder's
         * earlier values.
         */
        override fun read(p: Protocol, b: Builder): CheckedValue {
            p.readStructBegin()
            // The loop runs until a type code of 0. Every other field, whether known or skipped
            // through ProtocolUtil.skip, is followed by p.readFieldEnd().
            while (true) { val f = p.readFieldBegin(); val t = f.typeId; if (t == 0.toByte()) break; when (f.fieldId.toInt()) {
                // 11 is the Thrift string code that TType.STRING writes. A repeated id overwrites
                // the value read before it.
                1 -> if (t == 11.toByte()) b.name(p.readString()) else ProtocolUtil.skip(p, t)
                2 -> if (t == 11.toByte()) b.description(p.readString()) else ProtocolUtil.skip(p, t)
                3 -> if (t == 11.toByte()) b.value(p.readString()) else ProtocolUtil.skip(p, t)
                4 -> if (t == 8.toByte()) b.flags(p.readI32()) else ProtocolUtil.skip(p, t)
                5 -> if (t == 11.toByte()) b.nodeUUID(p.readString()) else ProtocolUtil.skip(p, t)
                6 -> if (t == 10.toByte()) b.modified(p.readI64()) else ProtocolUtil.skip(p, t)
                7 -> if (t == 11.toByte()) b.flagsDescription(p.readString()) else ProtocolUtil.skip(p, t)
                // Uses the same check as flags, so a backingMedium sent with any code other than 8
                // is skipped and stays null.
                8 -> if (t == 8.toByte()) b.backingMedium(p.readI32()) else ProtocolUtil.skip(p, t)
                else -> ProtocolUtil.skip(p, t)
            }; p.readFieldEnd() }
            // p.readStructEnd() is reached only after the loop ends on type code 0.
            p.readStructEnd()
            return b.build()
        }
    }
}
