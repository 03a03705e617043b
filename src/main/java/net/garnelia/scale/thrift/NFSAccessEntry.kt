package net.garnelia.scale.thrift

import a0.e_2
import androidx.constraintlayout.widget.i_2
import u2.a_2
import u2.b_2
import u2.c
import v2.f_2

/**
 * Wire struct for one NFS access entry. Each property maps to a Thrift field id from 1 to 14, in
 * declaration order. accessEntry, anonUID, anonGID, created and modified have no default, so they
 * must always be passed, even as null. Equality compares all fourteen values.
 */
data class NFSAccessEntry (
    @JvmField val accessEntry: String?,
    /** Defaults to false */
    @JvmField val secure: Boolean? = false,
    /** Defaults to false */
    @JvmField val readOnly: Boolean? = false,
    /** Defaults to true */
    @JvmField val nfsAsync: Boolean? = true,
    /** Defaults to false */
    @JvmField val no_wdelay: Boolean? = false,
    /** Defaults to false */
    @JvmField val subtreeCheck: Boolean? = false,
    /** Defaults to false */
    @JvmField val insecureLocks: Boolean? = false,
    /** Defaults to false */
    @JvmField val noACL: Boolean? = false,
    /** Defaults to false */
    @JvmField val rootSquash: Boolean? = false,
    /** Defaults to false */
    @JvmField val anySquash: Boolean? = false,
    @JvmField val anonUID: String?,
    @JvmField val anonGID: String?,
    @JvmField val created: Long?,
    @JvmField val modified: Long?
): b_2
{
    override fun write(protocol: f_2)
    {
        ADAPTER.write(protocol, this)
    }

    class NFSAccessEntryAdapter : a_2<NFSAccessEntry, Builder>
    {
        /**
         * Starts from a fresh Builder, so any field absent from the input takes the Builder
         * default: false for the flags, true for nfsAsync, null for the rest.
         */
        override fun read(protocol: f_2): NFSAccessEntry
        {
            return read(protocol, Builder())
        }

        // Thrift type ids: 0 = stop, 2 = bool, 10 = i64, 11 = string
        override fun read(protocol: f_2, builder: Builder): NFSAccessEntry
        {
            // A builder passed in is not reset here, so fields missing from the input keep
            // whatever that builder already held.
            protocol.s()
            while (true)
            {
                val field = protocol.d()
                // Type 0 ends the field list; its id is not examined.
                if (field.a == 0.toByte()) break
                // Fields may arrive in any order, and a repeated id overwrites the earlier value.
                // An unknown id, or a known id with an unexpected type, is handed to i_2.x0 with
                // its wire type and leaves the builder unchanged.
                when (field.b.toInt())
                {
                    1 -> if (field.a == 11.toByte()) builder.accessEntry(protocol.r()) else i_2.x0(protocol, field.a)
                    2 -> if (field.a == 2.toByte()) builder.secure(protocol.a()) else i_2.x0(protocol, field.a)
                    3 -> if (field.a == 2.toByte()) builder.readOnly(protocol.a()) else i_2.x0(protocol, field.a)
                    4 -> if (field.a == 2.toByte()) builder.nfsAsync(protocol.a()) else i_2.x0(protocol, field.a)
                    5 -> if (field.a == 2.toByte()) builder.no_wdelay(protocol.a()) else i_2.x0(protocol, field.a)
                    6 -> if (field.a == 2.toByte()) builder.subtreeCheck(protocol.a()) else i_2.x0(protocol, field.a)
                    7 -> if (field.a == 2.toByte()) builder.insecureLocks(protocol.a()) else i_2.x0(protocol, field.a)
                    8 -> if (field.a == 2.toByte()) builder.noACL(protocol.a()) else i_2.x0(protocol, field.a)
                    9 -> if (field.a == 2.toByte()) builder.rootSquash(protocol.a()) else i_2.x0(protocol, field.a)
                    10 -> if (field.a == 2.toByte()) builder.anySquash(protocol.a()) else i_2.x0(protocol, field.a)
                    11 -> if (field.a == 11.toByte()) builder.anonUID(protocol.r()) else i_2.x0(protocol, field.a)
                    12 -> if (field.a == 11.toByte()) builder.anonGID(protocol.r()) else i_2.x0(protocol, field.a)
                    13 -> if (field.a == 10.toByte()) builder.created(protocol.i()) else i_2.x0(protocol, field.a)
                    14 -> if (field.a == 10.toByte()) builder.modified(protocol.i()) else i_2.x0(protocol, field.a)
                    else -> i_2.x0(protocol, field.a)
                }
                protocol.e()
            }
            protocol.t()
            return builder.build()
        }

        // Thrift type ids: 2 = bool, 10 = i64, 11 = string
        override fun write(protocol: f_2, struct: NFSAccessEntry)
        {
            protocol.K()
            // Null fields are left out rather than written, so a null flag does not survive a
            // round trip. For example, secure = null is written without field 2 and reads back as
            // false, and nfsAsync = null reads back as true.
            if (struct.accessEntry != null)
            {
                // w takes the type id first, then the field id. Each pair must match the reader's
                // branch for the same id, or the value is not stored on read.
                protocol.w(11, 1)
                protocol.J(struct.accessEntry)
                protocol.x()
            }
            if (struct.secure != null)
            {
                protocol.w(2, 2)
                e_2.v(struct.secure, protocol)
            }
            if (struct.readOnly != null)
            {
                protocol.w(2, 3)
                e_2.v(struct.readOnly, protocol)
            }
            if (struct.nfsAsync != null)
            {
                protocol.w(2, 4)
                e_2.v(struct.nfsAsync, protocol)
            }
            if (struct.no_wdelay != null)
            {
                protocol.w(2, 5)
                e_2.v(struct.no_wdelay, protocol)
            }
            if (struct.subtreeCheck != null)
            {
                protocol.w(2, 6)
                e_2.v(struct.subtreeCheck, protocol)
            }
            if (struct.insecureLocks != null)
            {
                protocol.w(2, 7)
                e_2.v(struct.insecureLocks, protocol)
            }
            if (struct.noACL != null)
            {
                protocol.w(2, 8)
                e_2.v(struct.noACL, protocol)
            }
            if (struct.rootSquash != null)
            {
                protocol.w(2, 9)
                e_2.v(struct.rootSquash, protocol)
            }
            if (struct.anySquash != null)
            {
                protocol.w(2, 10)
                e_2.v(struct.anySquash, protocol)
            }
            if (struct.anonUID != null)
            {
                protocol.w(11, 11)
                protocol.J(struct.anonUID)
                protocol.x()
            }
            if (struct.anonGID != null)
            {
                protocol.w(11, 12)
                protocol.J(struct.anonGID)
                protocol.x()
            }
            if (struct.created != null)
            {
                protocol.w(10, 13)
                e_2.x(struct.created, protocol)
            }
            if (struct.modified != null)
            {
                protocol.w(10, 14)
                e_2.x(struct.modified, protocol)
            }
            protocol.y()
            protocol.L()
        }
    }

    companion object {
        @JvmField
        val ADAPTER: a_2<NFSAccessEntry, Builder> = NFSAccessEntryAdapter();
    }

    // These defaults must stay equal to the constructor defaults and to reset(), or a decoded
    // entry with missing fields would differ from one built directly.
    class Builder() : c<NFSAccessEntry>
    {
        private var accessEntry: String? = null
        private var secure: Boolean? = false
        private var readOnly: Boolean? = false
        private var nfsAsync: Boolean? = true
        private var no_wdelay: Boolean? = false
        private var subtreeCheck: Boolean? = false
        private var insecureLocks: Boolean? = false
        private var noACL: Boolean? = false
        private var rootSquash: Boolean? = false
        private var anySquash: Boolean? = false
        private var anonUID: String? = null
        private var anonGID: String? = null
        private var created: Long? = null
        private var modified: Long? = null
        /**
         * Copies every field, nulls included, so build() on an untouched copy equals the source.
         */
        constructor(source: NFSAccessEntry) : this()
        {
            this.accessEntry = source.accessEntry;
            this.secure = source.secure;
            this.readOnly = source.readOnly;
            this.nfsAsync = source.nfsAsync;
            this.no_wdelay = source.no_wdelay;
            this.subtreeCheck = source.subtreeCheck;
            this.insecureLocks = source.insecureLocks;
            this.noACL = source.noACL;
            this.rootSquash = source.rootSquash;
            this.anySquash = source.anySquash;
            this.anonUID = source.anonUID;
            this.anonGID = source.anonGID;
            this.created = source.created;
            this.modified = source.modified;
        }

        fun accessEntry(accessEntry: String?): Builder {
            this.accessEntry = accessEntry
            return this
        }

        fun secure(secure: Boolean?): Builder {
            this.secure = secure
            return this
        }

        fun readOnly(readOnly: Boolean?): Builder {
            this.readOnly = readOnly
            return this
        }

        fun nfsAsync(nfsAsync: Boolean?): Builder {
            this.nfsAsync = nfsAsync
            return this
        }

        fun no_wdelay(no_wdelay: Boolean?): Builder {
            this.no_wdelay = no_wdelay
            return this
        }

        fun subtreeCheck(subtreeCheck: Boolean?): Builder {
            this.subtreeCheck = subtreeCheck
            return this
        }

        fun insecureLocks(insecureLocks: Boolean?): Builder {
            this.insecureLocks = insecureLocks
            return this
        }

        fun noACL(noACL: Boolean?): Builder {
            this.noACL = noACL
            return this
        }

        fun rootSquash(rootSquash: Boolean?): Builder {
            this.rootSquash = rootSquash
            return this
        }

        fun anySquash(anySquash: Boolean?): Builder {
            this.anySquash = anySquash
            return this
        }

        fun anonUID(anonUID: String?): Builder {
            this.anonUID = anonUID
            return this
        }

        fun anonGID(anonGID: String?): Builder {
            this.anonGID = anonGID
            return this
        }

        fun created(created: Long?): Builder {
            this.created = created
            return this
        }

        fun modified(modified: Long?): Builder {
            this.modified = modified
            return this
        }

        /**
         * Restores the same defaults as a new Builder, so one builder can be reused across reads.
         */
        override fun reset() {
            accessEntry = null
            secure = false
            readOnly = false
            nfsAsync = true
            no_wdelay = false
            subtreeCheck = false
            insecureLocks = false
            noACL = false
            rootSquash = false
            anySquash = false
            anonUID = null
            anonGID = null
            created = null
            modified = null
        }

        override fun build(): NFSAccessEntry {
            return NFSAccessEntry(accessEntry, secure, readOnly, nfsAsync, no_wdelay, subtreeCheck, insecureLocks, noACL, rootSquash, anySquash, anonUID, anonGID, created, modified);
        }
    }
}
