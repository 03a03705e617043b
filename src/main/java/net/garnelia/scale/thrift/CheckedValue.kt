package net.garnelia.scale.thrift

import a0.MenuItemToggler
import androidx.constraintlayout.widget.i_2
import u2.a_2
import u2.b_2
import u2.c
import v2.f_2

/**
 * These are eight optional fields with ids 1 to 8. Any that are null are left out when writing and
 * stay null when read.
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
) : b_2 {
    override fun write(protocol: f_2) = ADAPTER.write(protocol, this)

    companion object {
        @JvmField val ADAPTER : a_2<CheckedValue,Builder> = CheckedValueAdapter()
    }

    class Builder : c<CheckedValue> {
        private var name: String?
        private var description: String?
        private var value: String?
        private var flags: Int?
        private var nodeUUID: String?
        private var modified: Long?
        private var flagsDescription: String?
        private var backingMedium: Int?

        constructor() {
            name = null; description = null; value = null; flags = null; nodeUUID = null; modified = null; flagsDescription = null; backingMedium = null
        }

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
         * The arguments are positional. name, description and value are all String?, so swapping
         * them would still compile while putting the values in the wrong fields.
         */
        override fun build() = CheckedValue(name,description,value,flags,nodeUUID,modified,flagsDescription,backingMedium)
        override fun reset() { name = null; description = null; value = null; flags = null; nodeUUID = null; modified = null; flagsDescription = null; backingMedium = null }
    }

    class CheckedValueAdapter : a_2<CheckedValue,Builder> {
        override fun write(p: f_2, s: CheckedValue) {
            p.K()
            if (s.name != null) { p.w(11, 1); p.J(s.name); p.x() }
            if (s.description != null) { p.w(11, 2); p.J(s.description); p.x() }
            if (s.value != null) { p.w(11, 3); p.J(s.value); p.x() }
            // flags is written with type code 8, and the reader accepts only code 8 for id 4 and
            // reads it with p.g(). backingMedium, id 8, follows the same pattern.
            if (s.flags != null) { p.w(8, 4); MenuItemToggler.writeIntValue(s.flags, p) }
            if (s.nodeUUID != null) { p.w(11, 5); p.J(s.nodeUUID); p.x() }
            // modified is written with type code 10, and the reader accepts only code 10 for id 6
            // and reads it with p.i(). A different code on either side leaves modified null.
            if (s.modified != null) { p.w(10, 6); MenuItemToggler.writeLongValue(s.modified, p) }
            if (s.flagsDescription != null) { p.w(11, 7); p.J(s.flagsDescription); p.x() }
            if (s.backingMedium != null) { p.w(8, 8); MenuItemToggler.writeIntValue(s.backingMedium, p) }
            p.y()
            p.L()
        }

        override fun read(p: f_2) = read(p, Builder())
        override fun read(p: f_2, b: Builder): CheckedValue {
            p.s()
            // The loop runs until a type code of 0. Every other field, whether known or skipped
            // through i_2.x0, is followed by p.e().
            while (true) { val f = p.d(); val t = f.a; if (t == 0.toByte()) break; when (f.b.toInt()) {
                1 -> if (t == 11.toByte()) b.name(p.r()) else i_2.x0(p, t)
                2 -> if (t == 11.toByte()) b.description(p.r()) else i_2.x0(p, t)
                3 -> if (t == 11.toByte()) b.value(p.r()) else i_2.x0(p, t)
                4 -> if (t == 8.toByte()) b.flags(p.g()) else i_2.x0(p, t)
                5 -> if (t == 11.toByte()) b.nodeUUID(p.r()) else i_2.x0(p, t)
                6 -> if (t == 10.toByte()) b.modified(p.i()) else i_2.x0(p, t)
                7 -> if (t == 11.toByte()) b.flagsDescription(p.r()) else i_2.x0(p, t)
                8 -> if (t == 8.toByte()) b.backingMedium(p.g()) else i_2.x0(p, t)
                else -> i_2.x0(p, t)
            }; p.e() }
            // p.t() is reached only after the loop ends on type code 0.
            p.t()
            return b.build()
        }
    }
}
