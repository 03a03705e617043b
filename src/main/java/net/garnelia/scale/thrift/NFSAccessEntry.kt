/*
 * Converts a record of an access-entry string, ten Boolean options, two more strings and two i64
 * values to and from a Thrifty Protocol. Writing goes from the struct's write method through the
 * shared ADAPTER, which emits each non-null property as a numbered field in ascending id order and
 * ends with a stop marker. Reading runs the other way: the adapter pulls fields off the protocol
 * into a Builder until the stop marker, then build() creates an immutable instance. The Builder's
 * starting values and reset() match the constructor defaults, so a field absent from the wire
 * comes back with its default rather than null.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

/**
 * Five properties (accessEntry, anonUID, anonGID, created, modified) have no default and must be
 * passed, though null is accepted. The ten Boolean options are nullable despite their defaults,
 * and a null option is left out when written.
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
): Struct
{
    // Delegates to the companion ADAPTER, so encoding an instance and calling the adapter directly
    // follow one code path.
    override fun write(protocol: Protocol)
    {
        ADAPTER.write(protocol, this)
    }

    // Holds no state, which lets one instance be shared through ADAPTER.
    class NFSAccessEntryAdapter : Adapter<NFSAccessEntry, Builder>
    {
        /**
         * Starts from a new Builder, so any field missing on the wire keeps the Builder default,
         * e.g. false for secure and true for nfsAsync.
         */
        override fun read(protocol: Protocol): NFSAccessEntry
        {
            return read(protocol, Builder())
        }

        // Thrift type ids: 0 = stop, 2 = bool, 10 = i64, 11 = string
        override fun read(protocol: Protocol, builder: Builder): NFSAccessEntry
        {
            // The loop takes one field header per pass and exits only on a stop header, so it
            // relies on the writer having ended the struct with writeFieldStop.
            protocol.readStructBegin()
            while (true)
            {
                val field = protocol.readFieldBegin()
                if (field.typeId == 0.toByte()) break
                // Fields may arrive in any order, and a repeated id overwrites the earlier value.
                // An unknown id, or a known id with an unexpected type, is handed to ProtocolUtil.skip with
                // its wire type and leaves the builder unchanged.
                when (field.fieldId.toInt())
                {
                    // Checking the wire type before reading keeps the stream aligned: calling
                    // readString on a field that carries a bool could leave every later field
                    // misread.
                    1 -> if (field.typeId == 11.toByte()) builder.accessEntry(protocol.readString()) else ProtocolUtil.skip(protocol, field.typeId)
                    2 -> if (field.typeId == 2.toByte()) builder.secure(protocol.readBool()) else ProtocolUtil.skip(protocol, field.typeId)
                    3 -> if (field.typeId == 2.toByte()) builder.readOnly(protocol.readBool()) else ProtocolUtil.skip(protocol, field.typeId)
                    4 -> if (field.typeId == 2.toByte()) builder.nfsAsync(protocol.readBool()) else ProtocolUtil.skip(protocol, field.typeId)
                    5 -> if (field.typeId == 2.toByte()) builder.no_wdelay(protocol.readBool()) else ProtocolUtil.skip(protocol, field.typeId)
                    6 -> if (field.typeId == 2.toByte()) builder.subtreeCheck(protocol.readBool()) else ProtocolUtil.skip(protocol, field.typeId)
                    7 -> if (field.typeId == 2.toByte()) builder.insecureLocks(protocol.readBool()) else ProtocolUtil.skip(protocol, field.typeId)
                    8 -> if (field.typeId == 2.toByte()) builder.noACL(protocol.readBool()) else ProtocolUtil.skip(protocol, field.typeId)
                    9 -> if (field.typeId == 2.toByte()) builder.rootSquash(protocol.readBool()) else ProtocolUtil.skip(protocol, field.typeId)
                    10 -> if (field.typeId == 2.toByte()) builder.anySquash(protocol.readBool()) else ProtocolUtil.skip(protocol, field.typeId)
                    11 -> if (field.typeId == 11.toByte()) builder.anonUID(protocol.readString()) else ProtocolUtil.skip(protocol, field.typeId)
                    12 -> if (field.typeId == 11.toByte()) builder.anonGID(protocol.readString()) else ProtocolUtil.skip(protocol, field.typeId)
                    // created and modified are accepted only as i64; a value sent as any other
                    // type, such as an i32, is skipped and keeps what the builder held, null for a
                    // fresh Builder.
                    13 -> if (field.typeId == 10.toByte()) builder.created(protocol.readI64()) else ProtocolUtil.skip(protocol, field.typeId)
                    14 -> if (field.typeId == 10.toByte()) builder.modified(protocol.readI64()) else ProtocolUtil.skip(protocol, field.typeId)
                    else -> ProtocolUtil.skip(protocol, field.typeId)
                }
                // readFieldEnd runs after a skip as well as after a read, so every field header is
                // closed before the next one is requested.
                protocol.readFieldEnd()
            }
            protocol.readStructEnd()
            // The passed builder is not reset here, so values it already held survive for fields
            // absent from the stream; a builder holding anonUID "x" that reads a struct without
            // field 11 yields anonUID "x". Reusing a builder needs reset() first to get defaults.
            return builder.build()
        }

        // Thrift type ids: 2 = bool, 10 = i64, 11 = string
        override fun write(protocol: Protocol, struct: NFSAccessEntry)
        {
            // Fields go out in ascending id order, 1 through 14, though the reader accepts any
            // order.
            protocol.writeStructBegin("NFSAccessEntry")
            // Each field is emitted only when non-null, so a null property writes nothing and
            // reads back as the Builder default: an entry with nfsAsync = null round-trips to
            // nfsAsync = true, and one with secure = null to false.
            if (struct.accessEntry != null)
            {
                protocol.writeFieldBegin("accessEntry", 1, TType.STRING)
                protocol.writeString(struct.accessEntry)
                protocol.writeFieldEnd()
            }
            if (struct.secure != null)
            {
                protocol.writeFieldBegin("secure", 2, TType.BOOL)
                protocol.writeBool(struct.secure)
                protocol.writeFieldEnd()
            }
            if (struct.readOnly != null)
            {
                protocol.writeFieldBegin("readOnly", 3, TType.BOOL)
                protocol.writeBool(struct.readOnly)
                protocol.writeFieldEnd()
            }
            if (struct.nfsAsync != null)
            {
                protocol.writeFieldBegin("nfsAsync", 4, TType.BOOL)
                protocol.writeBool(struct.nfsAsync)
                protocol.writeFieldEnd()
            }
            if (struct.no_wdelay != null)
            {
                protocol.writeFieldBegin("no_wdelay", 5, TType.BOOL)
                protocol.writeBool(struct.no_wdelay)
                protocol.writeFieldEnd()
            }
            if (struct.subtreeCheck != null)
            {
                protocol.writeFieldBegin("subtreeCheck", 6, TType.BOOL)
                protocol.writeBool(struct.subtreeCheck)
                protocol.writeFieldEnd()
            }
            if (struct.insecureLocks != null)
            {
                protocol.writeFieldBegin("insecureLocks", 7, TType.BOOL)
                protocol.writeBool(struct.insecureLocks)
                protocol.writeFieldEnd()
            }
            if (struct.noACL != null)
            {
                protocol.writeFieldBegin("noACL", 8, TType.BOOL)
                protocol.writeBool(struct.noACL)
                protocol.writeFieldEnd()
            }
            if (struct.rootSquash != null)
            {
                protocol.writeFieldBegin("rootSquash", 9, TType.BOOL)
                protocol.writeBool(struct.rootSquash)
                protocol.writeFieldEnd()
            }
            if (struct.anySquash != null)
            {
                protocol.writeFieldBegin("anySquash", 10, TType.BOOL)
                protocol.writeBool(struct.anySquash)
                protocol.writeFieldEnd()
            }
            if (struct.anonUID != null)
            {
                protocol.writeFieldBegin("anonUID", 11, TType.STRING)
                protocol.writeString(struct.anonUID)
                protocol.writeFieldEnd()
            }
            if (struct.anonGID != null)
            {
                protocol.writeFieldBegin("anonGID", 12, TType.STRING)
                protocol.writeString(struct.anonGID)
                protocol.writeFieldEnd()
            }
            if (struct.created != null)
            {
                protocol.writeFieldBegin("created", 13, TType.I64)
                protocol.writeI64(struct.created)
                protocol.writeFieldEnd()
            }
            if (struct.modified != null)
            {
                protocol.writeFieldBegin("modified", 14, TType.I64)
                protocol.writeI64(struct.modified)
                protocol.writeFieldEnd()
            }
            // The stop marker is what ends the reader's loop; without it read would keep
            // requesting field headers past the end of the struct.
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }
    }

    companion object {
        @JvmField
        val ADAPTER: Adapter<NFSAccessEntry, Builder> = NFSAccessEntryAdapter();
    }

    // Mutable staging area used by read and by callers; each setter returns this so calls can be
    // chained before build().
    class Builder() : StructBuilder<NFSAccessEntry>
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
         * Copies every property from an existing instance, so a caller can change a few fields and
         * build an altered copy while the source stays unchanged.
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

        /**
         * Setters store the value as given, null included; passing null for a Boolean option
         * replaces its default and causes that field to be omitted on write.
         */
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
         * Restores the same values as the field initialisers above, which match the NFSAccessEntry
         * constructor defaults; changing a default in one place but not the others would make read
         * results depend on whether a fresh or reset builder was used.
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

        /**
         * Passes the fields positionally in declaration order with no check, so fields never set
         * yield nulls or defaults rather than an error.
         */
        override fun build(): NFSAccessEntry {
            return NFSAccessEntry(accessEntry, secure, readOnly, nfsAsync, no_wdelay, subtreeCheck, insecureLocks, noACL, rootSquash, anySquash, anonUID, anonGID, created, modified);
        }
    }
}
