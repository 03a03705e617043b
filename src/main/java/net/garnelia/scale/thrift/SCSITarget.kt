package net.garnelia.scale.thrift

import androidx.constraintlayout.widget.i_2
import serialization.Adapter2
import serialization.MessageBuilder
import serialization.Struct
import util.MenuItemToggler
import wire.Protocol

/**
 * Every field is nullable, and a null field is left out when written. Four flags have defaults:
 * spc3PrCompliant true, headerCRC false, dataCRC false and active true.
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
     * The Builder starts from the same four flag defaults as the constructor. If they drift apart,
     * a struct decoded without fields 5, 6, 7 or 9 will differ from one built directly.
     */
    class Builder : MessageBuilder<SCSITarget> {
        private var uuid: String? = null
        private var name: String? = null
        private var iqn: String? = null
        private var targetID: Int? = null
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
         * Lists and nested structs are taken as the same instances, so the builder and the source
         * share them.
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
         * This restores the flag defaults rather than nulling them. read(protocol, builder) never
         * calls this, so reset a reused builder between reads or old values leak into the next
         * struct.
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
     * Every instance writes through the one shared ADAPTER.
     */
    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }

    class SCSITargetAdapter : Adapter2<SCSITarget, Builder> {
        /**
         * Field ids 1 to 14 and the Thrift type codes (11 string, 8 i32, 2 bool, 12 struct, 15
         * list) must match read below and the peer's schema. Null fields are skipped entirely, so
         * a null flag round-trips as its default. For example, active = null writes no field 9,
         * and the struct reads back with active = true.
         */
        override fun write(protocol: Protocol, struct: SCSITarget) {
            protocol.writeStructBegin()
            if (struct.uuid != null) {
                protocol.writeFieldBegin(11.toByte(), 1)
                protocol.writeString(struct.uuid)
                protocol.writeFieldEnd()
            }
            if (struct.name != null) {
                protocol.writeFieldBegin(11.toByte(), 2)
                protocol.writeString(struct.name)
                protocol.writeFieldEnd()
            }
            if (struct.iqn != null) {
                protocol.writeFieldBegin(11.toByte(), 3)
                protocol.writeString(struct.iqn)
                protocol.writeFieldEnd()
            }
            if (struct.targetID != null) {
                protocol.writeFieldBegin(8.toByte(), 4)
                MenuItemToggler.writeI32Field(struct.targetID, protocol)
            }
            if (struct.spc3PrCompliant != null) {
                protocol.writeFieldBegin(2.toByte(), 5)
                MenuItemToggler.writeBoolField(struct.spc3PrCompliant, protocol)
            }
            if (struct.headerCRC != null) {
                protocol.writeFieldBegin(2.toByte(), 6)
                MenuItemToggler.writeBoolField(struct.headerCRC, protocol)
            }
            if (struct.dataCRC != null) {
                protocol.writeFieldBegin(2.toByte(), 7)
                MenuItemToggler.writeBoolField(struct.dataCRC, protocol)
            }
            if (struct.chapOut != null) {
                protocol.writeFieldBegin(12.toByte(), 8)
                CHAPCredential.ADAPTER.write(protocol, struct.chapOut)
                protocol.writeFieldEnd()
            }
            if (struct.active != null) {
                protocol.writeFieldBegin(2.toByte(), 9)
                MenuItemToggler.writeBoolField(struct.active, protocol)
            }
            if (struct.created != null) {
                protocol.writeFieldBegin(11.toByte(), 10)
                protocol.writeString(struct.created)
                protocol.writeFieldEnd()
            }
            if (struct.modified != null) {
                protocol.writeFieldBegin(11.toByte(), 11)
                protocol.writeString(struct.modified)
                protocol.writeFieldEnd()
            }
            if (struct.chapIn != null) {
                protocol.writeFieldBegin(15.toByte(), 12)
                // The list header carries the element type (12, struct) and a count taken from
                // size. Exactly that many elements must follow.
                protocol.writeListBegin(12.toByte(), struct.chapIn.size)
                for (listItem in struct.chapIn) {
                    CHAPCredential.ADAPTER.write(protocol, listItem)
                }
                protocol.writeListEnd()
                protocol.writeFieldEnd()
            }
            if (struct.accessList != null) {
                protocol.writeFieldBegin(15.toByte(), 13)
                protocol.writeListBegin(11.toByte(), struct.accessList.size)
                for (listItem in struct.accessList) {
                    protocol.writeString(listItem)
                }
                protocol.writeListEnd()
                protocol.writeFieldEnd()
            }
            if (struct.latestTaskTag != null) {
                protocol.writeFieldBegin(12.toByte(), 14)
                TaskTagStatus.ADAPTER.write(protocol, struct.latestTaskTag)
                protocol.writeFieldEnd()
            }
            // The stop marker (type 0) ends the struct. read loops until it sees it, so it must
            // come after the last field.
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }

        override fun read(protocol: Protocol): SCSITarget = read(protocol, Builder())

        /**
         * Fields may arrive in any order. Each one calls a builder setter, so a repeated id keeps
         * its last value and a missing id keeps whatever the builder already held.
         */
        override fun read(protocol: Protocol, builder: Builder): SCSITarget {
            protocol.readStructBegin()
            while (true) {
                val field = protocol.readFieldBegin()
                // Type 0 is tested before the id because the stop marker carries no usable field
                // id.
                when (field.type) {
                    0.toByte() -> {
                        protocol.readStructEnd()
                        return builder.build()
                    }
                    else -> when (field.id) {
                        1.toShort() -> if (field.type == 11.toByte()) {
                            builder.uuid(protocol.readString())
                        } else {
                            i_2.x0(protocol, field.type)
                        }
                        2.toShort() -> if (field.type == 11.toByte()) {
                            builder.name(protocol.readString())
                        } else {
                            i_2.x0(protocol, field.type)
                        }
                        3.toShort() -> if (field.type == 11.toByte()) {
                            builder.iqn(protocol.readString())
                        } else {
                            i_2.x0(protocol, field.type)
                        }
                        4.toShort() -> if (field.type == 8.toByte()) {
                            builder.targetID(protocol.readI32())
                        } else {
                            i_2.x0(protocol, field.type)
                        }
                        5.toShort() -> if (field.type == 2.toByte()) {
                            builder.spc3PrCompliant(protocol.readBool())
                        } else {
                            i_2.x0(protocol, field.type)
                        }
                        6.toShort() -> if (field.type == 2.toByte()) {
                            builder.headerCRC(protocol.readBool())
                        } else {
                            i_2.x0(protocol, field.type)
                        }
                        7.toShort() -> if (field.type == 2.toByte()) {
                            builder.dataCRC(protocol.readBool())
                        } else {
                            i_2.x0(protocol, field.type)
                        }
                        8.toShort() -> if (field.type == 12.toByte()) {
                            builder.chapOut(CHAPCredential.ADAPTER.read(protocol))
                        } else {
                            i_2.x0(protocol, field.type)
                        }
                        9.toShort() -> if (field.type == 2.toByte()) {
                            builder.active(protocol.readBool())
                        } else {
                            i_2.x0(protocol, field.type)
                        }
                        10.toShort() -> if (field.type == 11.toByte()) {
                            builder.created(protocol.readString())
                        } else {
                            i_2.x0(protocol, field.type)
                        }
                        11.toShort() -> if (field.type == 11.toByte()) {
                            builder.modified(protocol.readString())
                        } else {
                            i_2.x0(protocol, field.type)
                        }
                        12.toShort() -> if (field.type == 15.toByte()) {
                            val listField = protocol.readListBegin()
                            // Capacity comes straight from the wire count. A negative count makes
                            // ArrayList throw IllegalArgumentException before any element is read.
                            val list: MutableList<CHAPCredential> = ArrayList(listField.size)
                            for (i in (0 until listField.size)) {
                                list.add(CHAPCredential.ADAPTER.read(protocol))
                            }
                            protocol.readListEnd()
                            builder.chapIn(list)
                        } else {
                            i_2.x0(protocol, field.type)
                        }
                        13.toShort() -> if (field.type == 15.toByte()) {
                            val listField = protocol.readListBegin()
                            val list: MutableList<String> = ArrayList(listField.size)
                            for (i in (0 until listField.size)) {
                                list.add(protocol.readString())
                            }
                            protocol.readListEnd()
                            builder.accessList(list)
                        } else {
                            i_2.x0(protocol, field.type)
                        }
                        14.toShort() -> if (field.type == 12.toByte()) {
                            builder.latestTaskTag(TaskTagStatus.ADAPTER.read(protocol))
                        } else {
                            i_2.x0(protocol, field.type)
                        }
                        else -> i_2.x0(protocol, field.type)
                    }
                }
                protocol.readFieldEnd()
            }
        }
    }

    companion object {
        @JvmField
        val ADAPTER: Adapter2<SCSITarget, Builder> = SCSITargetAdapter()
    }
}
