/*
 * Keeps nine optional I/O rate figures in an immutable Thrift struct and converts it to and from a
 * Thrifty Protocol. Writing runs from the instance's write() into the shared ADAPTER, which emits
 * each non-null value under a fixed field id and wire type, followed by a stop marker. Reading
 * runs the other way: the adapter feeds each recognised field into a Builder until the stop
 * marker, then builds a new instance. A Builder can also start from an existing instance to make
 * an altered copy, and reset() clears it for reuse.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.protocol.FieldMetadata
import com.microsoft.thrifty.util.ProtocolUtil

/**
 * Every property is nullable, and null means the field is absent on the wire, not zero. The data
 * class equals and hashCode compare all nine values.
 */
data class IOPerformanceRate(
    @JvmField val decaySeconds: Long?,
    @JvmField val millireadsPerSecond: Long?,
    @JvmField val milliwritesPerSecond: Long?,
    @JvmField val readKibibytesPerSecond: Int?,
    @JvmField val writeKibibytesPerSecond: Int?,
    @JvmField val meanReadSizeBytes: Int?,
    @JvmField val meanWriteSizeBytes: Int?,
    @JvmField val meanReadLatencyMicroseconds: Int?,
    @JvmField val meanWriteLatencyMicroseconds: Int?
) : Struct {

    /**
     * Delegates to the shared ADAPTER, so the field ids and wire types are defined only in
     * IOPerformanceRateAdapter.
     */
    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }

    companion object {
        @JvmField
        val ADAPTER: Adapter<IOPerformanceRate, Builder> = IOPerformanceRateAdapter()
    }

    /**
     * A mutable accumulator for the struct. Each setter returns the builder through apply so calls
     * can chain, and any field never set builds as null.
     */
    class Builder : StructBuilder<IOPerformanceRate> {
        private var decaySeconds: Long? = null
        private var millireadsPerSecond: Long? = null
        private var milliwritesPerSecond: Long? = null
        private var readKibibytesPerSecond: Int? = null
        private var writeKibibytesPerSecond: Int? = null
        private var meanReadSizeBytes: Int? = null
        private var meanWriteSizeBytes: Int? = null
        private var meanReadLatencyMicroseconds: Int? = null
        private var meanWriteLatencyMicroseconds: Int? = null
        constructor()
        /**
         * Copies all nine values, so Builder(source).decaySeconds(60).build() gives a changed copy
         * while source stays as it was.
         */
        constructor(source: IOPerformanceRate) : this() {
            this.decaySeconds = source.decaySeconds
            this.millireadsPerSecond = source.millireadsPerSecond
            this.milliwritesPerSecond = source.milliwritesPerSecond
            this.readKibibytesPerSecond = source.readKibibytesPerSecond
            this.writeKibibytesPerSecond = source.writeKibibytesPerSecond
            this.meanReadSizeBytes = source.meanReadSizeBytes
            this.meanWriteSizeBytes = source.meanWriteSizeBytes
            this.meanReadLatencyMicroseconds = source.meanReadLatencyMicroseconds
            this.meanWriteLatencyMicroseconds = source.meanWriteLatencyMicroseconds
        }

        /**
         * Does not check for required fields, so any mix of nulls is accepted. The builder keeps
         * its values afterwards, so repeated build() calls return equal instances.
         */
        override fun build(): IOPerformanceRate = IOPerformanceRate(
            decaySeconds,
            millireadsPerSecond,
            milliwritesPerSecond,
            readKibibytesPerSecond,
            writeKibibytesPerSecond,
            meanReadSizeBytes,
            meanWriteSizeBytes,
            meanReadLatencyMicroseconds,
            meanWriteLatencyMicroseconds
        )

        /**
         * Setters accept null, and passing null clears a field that was set earlier.
         */
        fun decaySeconds(decaySeconds: Long?) = apply { this.decaySeconds = decaySeconds }
        fun meanReadLatencyMicroseconds(meanReadLatencyMicroseconds: Int?) = apply { this.meanReadLatencyMicroseconds = meanReadLatencyMicroseconds }
        fun meanReadSizeBytes(meanReadSizeBytes: Int?) = apply { this.meanReadSizeBytes = meanReadSizeBytes }
        fun meanWriteLatencyMicroseconds(meanWriteLatencyMicroseconds: Int?) = apply { this.meanWriteLatencyMicroseconds = meanWriteLatencyMicroseconds }
        fun meanWriteSizeBytes(meanWriteSizeBytes: Int?) = apply { this.meanWriteSizeBytes = meanWriteSizeBytes }
        fun millireadsPerSecond(millireadsPerSecond: Long?) = apply { this.millireadsPerSecond = millireadsPerSecond }
        fun milliwritesPerSecond(milliwritesPerSecond: Long?) = apply { this.milliwritesPerSecond = milliwritesPerSecond }
        fun readKibibytesPerSecond(readKibibytesPerSecond: Int?) = apply { this.readKibibytesPerSecond = readKibibytesPerSecond }
        /**
         * Returns the builder to the state of the no-argument constructor. The adapter's
         * read(protocol, builder) never clears fields on its own, so this call is needed before a
         * builder is reused.
         */
        override fun reset() {
            decaySeconds = null
            millireadsPerSecond = null
            milliwritesPerSecond = null
            readKibibytesPerSecond = null
            writeKibibytesPerSecond = null
            meanReadSizeBytes = null
            meanWriteSizeBytes = null
            meanReadLatencyMicroseconds = null
            meanWriteLatencyMicroseconds = null
        }

        fun writeKibibytesPerSecond(writeKibibytesPerSecond: Int?) = apply { this.writeKibibytesPerSecond = writeKibibytesPerSecond }
    }

    // Field type ids: 0 = stop, 8 = 32-bit int, 10 = 64-bit int
    class IOPerformanceRateAdapter : Adapter<IOPerformanceRate, Builder> {
        /**
         * Fields go out in id order 1 to 9, and a null field is left out entirely. For example, an
         * instance with only decaySeconds = 30 writes the struct begin, one header (id 1, I64),
         * the value 30, the field end, the stop marker and the struct end.
         */
        override fun write(protocol: Protocol, struct: IOPerformanceRate) {
            protocol.writeStructBegin("IOPerformanceRate")
            struct.decaySeconds?.let {
                protocol.writeFieldBegin("decaySeconds", 1, TType.I64)
                protocol.writeI64(it)
                protocol.writeFieldEnd()
            }

            struct.millireadsPerSecond?.let {
                protocol.writeFieldBegin("millireadsPerSecond", 2, TType.I64)
                protocol.writeI64(it)
                protocol.writeFieldEnd()
            }

            struct.milliwritesPerSecond?.let {
                protocol.writeFieldBegin("milliwritesPerSecond", 3, TType.I64)
                protocol.writeI64(it)
                protocol.writeFieldEnd()
            }

            struct.readKibibytesPerSecond?.let {
                protocol.writeFieldBegin("readKibibytesPerSecond", 4, TType.I32)
                protocol.writeI32(it)
                protocol.writeFieldEnd()
            }

            struct.writeKibibytesPerSecond?.let {
                protocol.writeFieldBegin("writeKibibytesPerSecond", 5, TType.I32)
                protocol.writeI32(it)
                protocol.writeFieldEnd()
            }

            struct.meanReadSizeBytes?.let {
                protocol.writeFieldBegin("meanReadSizeBytes", 6, TType.I32)
                protocol.writeI32(it)
                protocol.writeFieldEnd()
            }

            struct.meanWriteSizeBytes?.let {
                protocol.writeFieldBegin("meanWriteSizeBytes", 7, TType.I32)
                protocol.writeI32(it)
                protocol.writeFieldEnd()
            }

            struct.meanReadLatencyMicroseconds?.let {
                protocol.writeFieldBegin("meanReadLatencyMicroseconds", 8, TType.I32)
                protocol.writeI32(it)
                protocol.writeFieldEnd()
            }

            struct.meanWriteLatencyMicroseconds?.let {
                protocol.writeFieldBegin("meanWriteLatencyMicroseconds", 9, TType.I32)
                protocol.writeI32(it)
                protocol.writeFieldEnd()
            }

            // The reader's loop ends only when it meets this stop marker, so leaving it out would
            // make a reader run past the struct.
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }

        /**
         * Starts from a fresh Builder, so every field missing from the input comes out null.
         */
        override fun read(protocol: Protocol): IOPerformanceRate = read(protocol, Builder())

        /**
         * Fills the given builder without resetting it, so a field absent from the input keeps the
         * builder's earlier value. For example, if the builder holds decaySeconds = 5 and the
         * input has only field 2, the result still has decaySeconds = 5.
         */
        override fun read(protocol: Protocol, builder: Builder): IOPerformanceRate {
            protocol.readStructBegin()
            var fieldHeader: FieldMetadata
            // No field count is read. The loop runs until the stop header appears. If an id
            // appears twice, the setter is called twice and the later value wins.
            while (true) {
                fieldHeader = protocol.readFieldBegin()
                // The type id is checked first because the stop header is a lone type byte with no
                // meaningful field id.
                if (fieldHeader.typeId == 0.toByte()) {
                    break
                }

                // fieldId arrives as a Short and is widened to match the Int cases. Any id outside
                // 1 to 9 falls to the else branch. Its value is skipped so the stream stays
                // aligned with the next header.
                when (fieldHeader.fieldId.toInt()) {
                    1 -> {
                        // A known id whose type id differs from the expected one is not stored. It
                        // goes to ProtocolUtil.skip like an unknown id, and the builder's value for that
                        // field stays unchanged.
                        when (fieldHeader.typeId) {
                            // Ids 1 to 3 are accepted only as 64-bit integers (type 10), matching
                            // the Long properties.
                            10.toByte() -> builder.decaySeconds(protocol.readI64())
                            else -> ProtocolUtil.skip(protocol, fieldHeader.typeId)
                        }
                    }
                    2 -> {
                        when (fieldHeader.typeId) {
                            10.toByte() -> builder.millireadsPerSecond(protocol.readI64())
                            else -> ProtocolUtil.skip(protocol, fieldHeader.typeId)
                        }
                    }
                    3 -> {
                        when (fieldHeader.typeId) {
                            10.toByte() -> builder.milliwritesPerSecond(protocol.readI64())
                            else -> ProtocolUtil.skip(protocol, fieldHeader.typeId)
                        }
                    }
                    4 -> {
                        when (fieldHeader.typeId) {
                            // Ids 4 to 9 are accepted only as 32-bit integers (type 8), matching
                            // the Int properties.
                            8.toByte() -> builder.readKibibytesPerSecond(protocol.readI32())
                            else -> ProtocolUtil.skip(protocol, fieldHeader.typeId)
                        }
                    }
                    5 -> {
                        when (fieldHeader.typeId) {
                            8.toByte() -> builder.writeKibibytesPerSecond(protocol.readI32())
                            else -> ProtocolUtil.skip(protocol, fieldHeader.typeId)
                        }
                    }
                    6 -> {
                        when (fieldHeader.typeId) {
                            8.toByte() -> builder.meanReadSizeBytes(protocol.readI32())
                            else -> ProtocolUtil.skip(protocol, fieldHeader.typeId)
                        }
                    }
                    7 -> {
                        when (fieldHeader.typeId) {
                            8.toByte() -> builder.meanWriteSizeBytes(protocol.readI32())
                            else -> ProtocolUtil.skip(protocol, fieldHeader.typeId)
                        }
                    }
                    8 -> {
                        when (fieldHeader.typeId) {
                            8.toByte() -> builder.meanReadLatencyMicroseconds(protocol.readI32())
                            else -> ProtocolUtil.skip(protocol, fieldHeader.typeId)
                        }
                    }
                    9 -> {
                        when (fieldHeader.typeId) {
                            8.toByte() -> builder.meanWriteLatencyMicroseconds(protocol.readI32())
                            else -> ProtocolUtil.skip(protocol, fieldHeader.typeId)
                        }
                    }
                    else -> ProtocolUtil.skip(protocol, fieldHeader.typeId)
                }

                // Runs after every field, including those handed to ProtocolUtil.skip.
                protocol.readFieldEnd()
            }

            // The struct end is consumed before building, so the protocol is positioned after this
            // struct when the instance is returned.
            protocol.readStructEnd()
            return builder.build()
        }
    }
}
