/*
 * Defines a five-field Thrift struct with a chainable builder and an adapter that serializes it
 * through a Thrifty Protocol. The struct writes itself via the companion ADAPTER, which emits each
 * non-null property under ids 1 to 5 and then a stop marker. Reading loops over incoming fields,
 * routes each matching id and wire type into a Builder, and builds once the stop marker arrives.
 * Builder construction and reset both set allowNonSequentialWrites to true and everything else to
 * null, and a read yields those values for any field the stream leaves out.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.protocol.FieldMetadata
import com.microsoft.thrifty.util.ProtocolUtil

data class VirDomainImportSource(
    val pathURI: String?,
    val format: String?,
    val definitionFileName: String?,
    val allowNonSequentialWrites: Boolean? = true,
    val parallelCountPerTransfer: Long?,
) : Struct {
    /**
     * Takes the same path as ADAPTER.write, so both entry points produce identical output.
     */
    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }

    /**
     * Mutable collector of pending values; setters return the builder for chaining, and reset()
     * returns it to its defaults for reuse.
     */
    class Builder : StructBuilder<VirDomainImportSource> {
        constructor() {
            pathURI = null
            format = null
            definitionFileName = null
            allowNonSequentialWrites = true
            parallelCountPerTransfer = null
        }

        /**
         * Copies each property from an existing instance so that one value can be changed before
         * building again.
         */
        constructor(source: VirDomainImportSource) {
            pathURI = source.pathURI
            format = source.format
            definitionFileName = source.definitionFileName
            allowNonSequentialWrites = source.allowNonSequentialWrites
            parallelCountPerTransfer = source.parallelCountPerTransfer
        }

        /**
         * build() passes these through unchecked; a null means the field is omitted on write.
         */
        private var pathURI: String?
        private var format: String?
        private var definitionFileName: String?
        private var allowNonSequentialWrites: Boolean?
        private var parallelCountPerTransfer: Long?

        override fun build() : VirDomainImportSource {
            return VirDomainImportSource(
                pathURI=pathURI,
                format=format,
                definitionFileName=definitionFileName,
                allowNonSequentialWrites=allowNonSequentialWrites,
                parallelCountPerTransfer=parallelCountPerTransfer
            )
        }

        fun pathURI(value: String?): Builder {
            pathURI = value
            return this
        }

        fun format(value: String?): Builder {
            format = value
            return this
        }

        fun definitionFileName(value: String?): Builder {
            definitionFileName = value
            return this
        }

        /**
         * Setting null drops the true default, so the field is not written, and a reader with a
         * fresh Builder sees true again.
         */
        fun allowNonSequentialWrites(value: Boolean?): Builder {
            allowNonSequentialWrites = value
            return this
        }

        fun parallelCountPerTransfer(value: Long?): Builder {
            parallelCountPerTransfer = value
            return this
        }

        /**
         * Must match the no-arg constructor, because read depends on these defaults for missing
         * fields.
         */
        override fun reset() {
            pathURI = null
            format = null
            definitionFileName = null
            allowNonSequentialWrites = true
            parallelCountPerTransfer = null
        }
    }

    class VirDomainImportSourceAdapter : Adapter<VirDomainImportSource, Builder> {
        override fun read(protocol: Protocol): VirDomainImportSource {
            // Starts from defaults, so an empty struct on the wire reads back with
            // allowNonSequentialWrites true and every other field null.
            return read(protocol, Builder())
        }

        /**
         * Mutates the passed builder without clearing it, so values already set survive when the
         * stream lacks those fields.
         */
        override fun read(protocol: Protocol, builder: Builder): VirDomainImportSource {
            var field: FieldMetadata
            protocol.readStructBegin()
            while (true) {
                field = protocol.readFieldBegin()
                // A type id of 0 marks the end of the struct's fields
                if (field.typeId == 0.toByte()) {
                    break
                }
                when (field.fieldId.toInt()) {
                    // Type 11 is the Thrift string type, shared by fields 1 to 3.
                    1 -> if (field.typeId == 11.toByte()) {
                        builder.pathURI(protocol.readString())
                    } else {
                        ProtocolUtil.skip(protocol, field.typeId)
                    }
                    2 -> if (field.typeId == 11.toByte()) {
                        builder.format(protocol.readString())
                    } else {
                        ProtocolUtil.skip(protocol, field.typeId)
                    }
                    3 -> if (field.typeId == 11.toByte()) {
                        builder.definitionFileName(protocol.readString())
                    } else {
                        ProtocolUtil.skip(protocol, field.typeId)
                    }
                    // Type 2 is the Thrift bool type.
                    4 -> if (field.typeId == 2.toByte()) {
                        builder.allowNonSequentialWrites(protocol.readBool())
                    } else {
                        ProtocolUtil.skip(protocol, field.typeId)
                    }
                    // Type id 10 is the Thrift 64-bit integer type, matching the Long property. A
                    // count sent with type 8, a 32-bit integer, fails this check and goes to
                    // ProtocolUtil.skip.
                    5 -> if (field.typeId == 10.toByte()) {
                        builder.parallelCountPerTransfer(protocol.readI64())
                    } else {
                        ProtocolUtil.skip(protocol, field.typeId)
                    }
                    else -> ProtocolUtil.skip(protocol, field.typeId)
                }
                // Runs after skipped fields too, keeping the per-field framing balanced.
                protocol.readFieldEnd()
            }
            protocol.readStructEnd()
            return builder.build()
        }

        /**
         * parallelCountPerTransfer is written as I64 to match the type-10 check on read; changing
         * either side alone would make the reader skip the value.
         */
        override fun write(protocol: Protocol, struct: VirDomainImportSource) {
            protocol.writeStructBegin("VirDomainImportSource")
            if (struct.pathURI != null) {
                protocol.writeFieldBegin("pathURI", 1, TType.STRING)
                protocol.writeString(struct.pathURI)
                protocol.writeFieldEnd()
            }
            if (struct.format != null) {
                protocol.writeFieldBegin("format", 2, TType.STRING)
                protocol.writeString(struct.format)
                protocol.writeFieldEnd()
            }
            if (struct.definitionFileName != null) {
                protocol.writeFieldBegin("definitionFileName", 3, TType.STRING)
                protocol.writeString(struct.definitionFileName)
                protocol.writeFieldEnd()
            }
            if (struct.allowNonSequentialWrites != null) {
                protocol.writeFieldBegin("allowNonSequentialWrites", 4, TType.BOOL)
                protocol.writeBool(struct.allowNonSequentialWrites)
                protocol.writeFieldEnd()
            }
            if (struct.parallelCountPerTransfer != null) {
                protocol.writeFieldBegin("parallelCountPerTransfer", 5, TType.I64)
                protocol.writeI64(struct.parallelCountPerTransfer)
                protocol.writeFieldEnd()
            }
            // The stop marker ends the reader's loop; without it a reader would keep consuming
            // past this struct.
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }

    }

    companion object {
        /**
         * JvmField makes ADAPTER a static field for Java callers.
         */
        @JvmField
        val ADAPTER: Adapter<VirDomainImportSource, Builder> = VirDomainImportSourceAdapter()
    }
}
