/*
 * Holds one SCSI target's settings as an immutable data class and converts it to and from Thrift
 * wire form through a Thrifty protocol. The nested Builder collects values one property at a time.
 * SCSITargetAdapter writes each non-null property as a numbered field. When reading, it feeds
 * every recognised field into a Builder and calls build once the stop marker arrives. Nested
 * CHAPCredential and TaskTagStatus values go through their own ADAPTER objects, and field ids 1 to
 * 14 with their wire types must match between write and read for a value to round-trip.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

/**
 * Every property is nullable. The four flags fall back to true, false, false, true only when the
 * constructor call leaves them out, so an explicit null still stays null.
 */
data class SCSITarget(
    val uuid: String?,
    val name: String?,
    val iqn: String?,
    val targetID: Int?,
    val spc3PrCompliant: Boolean? = true,
    val headerCRC: Boolean? = false,
    val dataCRC: Boolean? = false,
    val chapOut: CHAPCredential?,
    val active: Boolean? = true,
    val created: String?,
    val modified: String?,
    val chapIn: List<CHAPCredential>?,
    val accessList: List<String>?,
    val latestTaskTag: TaskTagStatus?
) : Struct {

    /**
     * The adapter's read loop fills one of these, and callers can use it to change some properties
     * of an existing target. Each setter returns the same builder, so calls chain.
     */
    class Builder : StructBuilder<SCSITarget> {
        private var uuid: String? = null
        private var name: String? = null
        private var iqn: String? = null
        private var targetID: Int? = null
        /**
         * These start at the same defaults as the data class constructor. A read that never sees
         * field 5, 6, 7 or 9 therefore yields true, false, false, true for them rather than null.
         */
        private var spc3PrCompliant: Boolean? = true
        private var headerCRC: Boolean? = false
        private var dataCRC: Boolean? = false
        private var chapOut: CHAPCredential? = null
        private var active: Boolean? = true
        private var created: String? = null
        private var modified: String? = null
        private var chapIn: List<CHAPCredential>? = null
        private var accessList: List<String>? = null
        private var latestTaskTag: TaskTagStatus? = null

        constructor()

        /**
         * Plain assignment copies the list references, so the new builder shares the chapIn and
         * accessList instances with source rather than copying their contents.
         */
        constructor(source: SCSITarget) {
            uuid = source.uuid
            name = source.name
            iqn = source.iqn
            targetID = source.targetID
            spc3PrCompliant = source.spc3PrCompliant
            headerCRC = source.headerCRC
            dataCRC = source.dataCRC
            chapOut = source.chapOut
            active = source.active
            created = source.created
            modified = source.modified
            chapIn = source.chapIn
            accessList = source.accessList
            latestTaskTag = source.latestTaskTag
        }

        /**
         * Every setter accepts null and stores it as given. Passing null to a flag setter replaces
         * that flag's default.
         */
        fun uuid(uuid: String?) = apply { this.uuid = uuid }
        fun name(name: String?) = apply { this.name = name }
        fun iqn(iqn: String?) = apply { this.iqn = iqn }
        fun targetID(targetID: Int?) = apply { this.targetID = targetID }
        fun spc3PrCompliant(spc3PrCompliant: Boolean?) = apply { this.spc3PrCompliant = spc3PrCompliant }
        fun headerCRC(headerCRC: Boolean?) = apply { this.headerCRC = headerCRC }
        fun dataCRC(dataCRC: Boolean?) = apply { this.dataCRC = dataCRC }
        fun chapOut(chapOut: CHAPCredential?) = apply { this.chapOut = chapOut }
        fun active(active: Boolean?) = apply { this.active = active }
        fun created(created: String?) = apply { this.created = created }
        fun modified(modified: String?) = apply { this.modified = modified }
        fun chapIn(chapIn: List<CHAPCredential>?) = apply { this.chapIn = chapIn }
        fun accessList(accessList: List<String>?) = apply { this.accessList = accessList }
        fun latestTaskTag(latestTaskTag: TaskTagStatus?) = apply { this.latestTaskTag = latestTaskTag }

        /**
         * Builds from whatever is currently set, with no checks, so a target with every property
         * null can be produced.
         */
        override fun build() = SCSITarget(
            uuid = uuid,
            name = name,
            iqn = iqn,
            targetID = targetID,
            spc3PrCompliant = spc3PrCompliant,
            headerCRC = headerCRC,
            dataCRC = dataCRC,
            chapOut = chapOut,
            active = active,
            created = created,
            modified = modified,
            chapIn = chapIn,
            accessList = accessList,
            latestTaskTag = latestTaskTag
        )

        /**
         * Puts the builder back in its initial state: the four flags return to their defaults
         * instead of becoming null.
         */
        override fun reset() {
            uuid = null
            name = null
            iqn = null
            targetID = null
            spc3PrCompliant = true
            headerCRC = false
            dataCRC = false
            chapOut = null
            active = true
            created = null
            modified = null
            chapIn = null
            accessList = null
            latestTaskTag = null
        }
    }

    /**
     * Goes through the shared ADAPTER, so the struct and outside callers use a single
     * serialisation path.
     */
    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }

    class SCSITargetAdapter : Adapter<SCSITarget, Builder> {
        /**
         * Writes fields in id order 1 to 14 and leaves out any null property entirely, then writes
         * a stop marker. Example: a target with only uuid and targetID set (and null flags)
         * produces field 1 as a string, field 4 as an i32, then the stop. Read back, that target
         * gets the Builder's flag defaults, not nulls.
         */
        override fun write(protocol: Protocol, struct: SCSITarget) {
            protocol.writeStructBegin("SCSITarget")
            if (struct.uuid != null) {
                protocol.writeFieldBegin("uuid", 1, TType.STRING)
                protocol.writeString(struct.uuid)
                protocol.writeFieldEnd()
            }
            if (struct.name != null) {
                protocol.writeFieldBegin("name", 2, TType.STRING)
                protocol.writeString(struct.name)
                protocol.writeFieldEnd()
            }
            if (struct.iqn != null) {
                protocol.writeFieldBegin("iqn", 3, TType.STRING)
                protocol.writeString(struct.iqn)
                protocol.writeFieldEnd()
            }
            if (struct.targetID != null) {
                protocol.writeFieldBegin("targetID", 4, TType.I32)
                protocol.writeI32(struct.targetID)
                protocol.writeFieldEnd()
            }
            if (struct.spc3PrCompliant != null) {
                protocol.writeFieldBegin("spc3PrCompliant", 5, TType.BOOL)
                protocol.writeBool(struct.spc3PrCompliant)
                protocol.writeFieldEnd()
            }
            if (struct.headerCRC != null) {
                protocol.writeFieldBegin("headerCRC", 6, TType.BOOL)
                protocol.writeBool(struct.headerCRC)
                protocol.writeFieldEnd()
            }
            if (struct.dataCRC != null) {
                protocol.writeFieldBegin("dataCRC", 7, TType.BOOL)
                protocol.writeBool(struct.dataCRC)
                protocol.writeFieldEnd()
            }
            if (struct.chapOut != null) {
                protocol.writeFieldBegin("chapOut", 8, TType.STRUCT)
                // The chapOut value is nested as a struct field. Its contents are written by
                // CHAPCredential's own adapter between the field begin and end.
                CHAPCredential.ADAPTER.write(protocol, struct.chapOut)
                protocol.writeFieldEnd()
            }
            if (struct.active != null) {
                protocol.writeFieldBegin("active", 9, TType.BOOL)
                protocol.writeBool(struct.active)
                protocol.writeFieldEnd()
            }
            if (struct.created != null) {
                protocol.writeFieldBegin("created", 10, TType.STRING)
                protocol.writeString(struct.created)
                protocol.writeFieldEnd()
            }
            if (struct.modified != null) {
                protocol.writeFieldBegin("modified", 11, TType.STRING)
                protocol.writeString(struct.modified)
                protocol.writeFieldEnd()
            }
            if (struct.chapIn != null) {
                protocol.writeFieldBegin("chapIn", 12, TType.LIST)
                // The first argument is the element type code, 12 for struct, and the second is
                // the element count. The count must equal the number of items written after it.
                protocol.writeListBegin(12.toByte(), struct.chapIn.size)
                for (listItem in struct.chapIn) {
                    CHAPCredential.ADAPTER.write(protocol, listItem)
                }
                protocol.writeListEnd()
                protocol.writeFieldEnd()
            }
            if (struct.accessList != null) {
                protocol.writeFieldBegin("accessList", 13, TType.LIST)
                // Element type 11 marks string elements. An empty list still writes a header with
                // size 0, so an empty list and null stay distinct on the wire.
                protocol.writeListBegin(11.toByte(), struct.accessList.size)
                for (listItem in struct.accessList) {
                    protocol.writeString(listItem)
                }
                protocol.writeListEnd()
                protocol.writeFieldEnd()
            }
            if (struct.latestTaskTag != null) {
                protocol.writeFieldBegin("latestTaskTag", 14, TType.STRUCT)
                TaskTagStatus.ADAPTER.write(protocol, struct.latestTaskTag)
                protocol.writeFieldEnd()
            }
            // The stop marker is what ends the reader's loop; without it a reader would go on
            // parsing the bytes that follow as more fields.
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }

        /**
         * Starts from a fresh Builder, so any field absent from the input takes the Builder's
         * default.
         */
        override fun read(protocol: Protocol): SCSITarget = read(protocol, Builder())

        /**
         * Loops one field at a time until a field with type 0 (stop) appears, then builds. The
         * given builder is not reset first, so properties missing from the input keep whatever it
         * already held. A field id seen twice overwrites the earlier value.
         */
        override fun read(protocol: Protocol, builder: Builder): SCSITarget {
            protocol.readStructBegin()
            while (true) {
                val field = protocol.readFieldBegin()
                when (field.typeId) {
                    0.toByte() -> {
                        protocol.readStructEnd()
                        return builder.build()
                    }
                    else -> when (field.fieldId) {
                        // Each known id is accepted only with the type that write uses for it: 11
                        // string, 8 i32, 2 bool, 12 struct, 15 list. A field with any other type
                        // is skipped, and the property keeps its current builder value.
                        1.toShort() -> if (field.typeId == 11.toByte()) {
                            builder.uuid(protocol.readString())
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId)
                        }
                        2.toShort() -> if (field.typeId == 11.toByte()) {
                            builder.name(protocol.readString())
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId)
                        }
                        3.toShort() -> if (field.typeId == 11.toByte()) {
                            builder.iqn(protocol.readString())
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId)
                        }
                        4.toShort() -> if (field.typeId == 8.toByte()) {
                            builder.targetID(protocol.readI32())
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId)
                        }
                        5.toShort() -> if (field.typeId == 2.toByte()) {
                            builder.spc3PrCompliant(protocol.readBool())
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId)
                        }
                        6.toShort() -> if (field.typeId == 2.toByte()) {
                            builder.headerCRC(protocol.readBool())
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId)
                        }
                        7.toShort() -> if (field.typeId == 2.toByte()) {
                            builder.dataCRC(protocol.readBool())
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId)
                        }
                        8.toShort() -> if (field.typeId == 12.toByte()) {
                            builder.chapOut(CHAPCredential.ADAPTER.read(protocol))
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId)
                        }
                        9.toShort() -> if (field.typeId == 2.toByte()) {
                            builder.active(protocol.readBool())
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId)
                        }
                        10.toShort() -> if (field.typeId == 11.toByte()) {
                            builder.created(protocol.readString())
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId)
                        }
                        11.toShort() -> if (field.typeId == 11.toByte()) {
                            builder.modified(protocol.readString())
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId)
                        }
                        12.toShort() -> if (field.typeId == 15.toByte()) {
                            // The list is sized from the count in the list header and filled with
                            // exactly that many CHAPCredential reads before readListEnd.
                            val listField = protocol.readListBegin()
                            val list: MutableList<CHAPCredential> = ArrayList(listField.size)
                            for (i in (0 until listField.size)) {
                                list.add(CHAPCredential.ADAPTER.read(protocol))
                            }
                            protocol.readListEnd()
                            builder.chapIn(list)
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId)
                        }
                        13.toShort() -> if (field.typeId == 15.toByte()) {
                            // Same pattern as chapIn, but each element is read as a plain string.
                            val listField = protocol.readListBegin()
                            val list: MutableList<String> = ArrayList(listField.size)
                            for (i in (0 until listField.size)) {
                                list.add(protocol.readString())
                            }
                            protocol.readListEnd()
                            builder.accessList(list)
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId)
                        }
                        14.toShort() -> if (field.typeId == 12.toByte()) {
                            builder.latestTaskTag(TaskTagStatus.ADAPTER.read(protocol))
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId)
                        }
                        else -> ProtocolUtil.skip(protocol, field.typeId)
                    }
                }
                // Runs after every non-stop field, whether it was read or skipped, to close that
                // field before the next readFieldBegin.
                protocol.readFieldEnd()
            }
        }
    }

    companion object {
        @JvmField
        val ADAPTER: Adapter<SCSITarget, Builder> = SCSITargetAdapter()
    }
}
