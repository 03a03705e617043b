package net.garnelia.scale.thrift

import a0.MenuItemToggler
import androidx.constraintlayout.widget.i_2
import u2.a_2
import u2.b_2
import u2.c
import v2.f_2

/**
 * Every property is nullable. Null marks a field absent on the wire, which is distinct from a zero
 * value.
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
) : b_2 {

    override fun write(protocol: f_2) {
        // All encoding goes through the shared ADAPTER, so field ids and type ids are defined in
        // one place.
        ADAPTER.write(protocol, this)
    }

    companion object {
        @JvmField
        val ADAPTER: a_2<IOPerformanceRate, Builder> = IOPerformanceRateAdapter()
    }

    class Builder : c<IOPerformanceRate> {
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
         * Copies all nine values, so build() on an unmodified copy gives an instance equal to
         * source under data class equality.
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

        fun decaySeconds(decaySeconds: Long?) = apply { this.decaySeconds = decaySeconds }
        fun meanReadLatencyMicroseconds(meanReadLatencyMicroseconds: Int?) = apply { this.meanReadLatencyMicroseconds = meanReadLatencyMicroseconds }
        fun meanReadSizeBytes(meanReadSizeBytes: Int?) = apply { this.meanReadSizeBytes = meanReadSizeBytes }
        fun meanWriteLatencyMicroseconds(meanWriteLatencyMicroseconds: Int?) = apply { this.meanWriteLatencyMicroseconds = meanWriteLatencyMicroseconds }
        fun meanWriteSizeBytes(meanWriteSizeBytes: Int?) = apply { this.meanWriteSizeBytes = meanWriteSizeBytes }
        fun millireadsPerSecond(millireadsPerSecond: Long?) = apply { this.millireadsPerSecond = millireadsPerSecond }
        fun milliwritesPerSecond(milliwritesPerSecond: Long?) = apply { this.milliwritesPerSecond = milliwritesPerSecond }
        fun readKibibytesPerSecond(readKibibytesPerSecond: Int?) = apply { this.readKibibytesPerSecond = readKibibytesPerSecond }
        /**
         * Clears all nine values, so a reused builder that is not set again builds an all-null
         * instance.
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
    class IOPerformanceRateAdapter : a_2<IOPerformanceRate, Builder> {
        /**
         * A null property is left out entirely rather than written, so reading the output back
         * yields null for it again. Fields go out in ascending id order, 1 to 9, though the reader
         * accepts any order.
         */
        override fun write(protocol: f_2, struct: IOPerformanceRate) {
            protocol.K()
            struct.decaySeconds?.let {
                // The field id and type id here must match the read branch for the same id. If one
                // side's type id changes, the reader stops storing that value.
                protocol.w(10, 1)
                MenuItemToggler.writeI64(it, protocol)
            }

            struct.millireadsPerSecond?.let {
                protocol.w(10, 2)
                MenuItemToggler.writeI64(it, protocol)
            }

            struct.milliwritesPerSecond?.let {
                protocol.w(10, 3)
                MenuItemToggler.writeI64(it, protocol)
            }

            struct.readKibibytesPerSecond?.let {
                protocol.w(8, 4)
                MenuItemToggler.writeI32(it, protocol)
            }

            struct.writeKibibytesPerSecond?.let {
                protocol.w(8, 5)
                MenuItemToggler.writeI32(it, protocol)
            }

            struct.meanReadSizeBytes?.let {
                protocol.w(8, 6)
                MenuItemToggler.writeI32(it, protocol)
            }

            struct.meanWriteSizeBytes?.let {
                protocol.w(8, 7)
                MenuItemToggler.writeI32(it, protocol)
            }

            struct.meanReadLatencyMicroseconds?.let {
                protocol.w(8, 8)
                MenuItemToggler.writeI32(it, protocol)
            }

            struct.meanWriteLatencyMicroseconds?.let {
                protocol.w(8, 9)
                MenuItemToggler.writeI32(it, protocol)
            }

            protocol.y()
            protocol.L()
        }

        /**
         * Starts from an empty builder, so every field absent from the input comes back null.
         */
        override fun read(protocol: f_2): IOPerformanceRate = read(protocol, Builder())

        /**
         * Fields absent from the input keep whatever this builder already holds, so a prefilled
         * builder supplies values for missing ids. A field id seen twice keeps the last value
         * read.
         */
        override fun read(protocol: f_2, builder: Builder): IOPerformanceRate {
            protocol.s()
            var fieldHeader: v2.a_2
            while (true) {
                fieldHeader = protocol.d()
                // This is the loop's only break, taken on the stop id 0.
                if (fieldHeader.a == 0.toByte()) {
                    break
                }

                when (fieldHeader.b.toInt()) {
                    1 -> {
                        // A known id whose type id differs from the expected one is not stored. It
                        // goes to i_2.x0 like an unknown id, and the builder's value for that
                        // field stays unchanged.
                        when (fieldHeader.a) {
                            10.toByte() -> builder.decaySeconds(protocol.i())
                            else -> i_2.x0(protocol, fieldHeader.a)
                        }
                    }
                    2 -> {
                        when (fieldHeader.a) {
                            10.toByte() -> builder.millireadsPerSecond(protocol.i())
                            else -> i_2.x0(protocol, fieldHeader.a)
                        }
                    }
                    3 -> {
                        when (fieldHeader.a) {
                            10.toByte() -> builder.milliwritesPerSecond(protocol.i())
                            else -> i_2.x0(protocol, fieldHeader.a)
                        }
                    }
                    4 -> {
                        when (fieldHeader.a) {
                            8.toByte() -> builder.readKibibytesPerSecond(protocol.g())
                            else -> i_2.x0(protocol, fieldHeader.a)
                        }
                    }
                    5 -> {
                        when (fieldHeader.a) {
                            8.toByte() -> builder.writeKibibytesPerSecond(protocol.g())
                            else -> i_2.x0(protocol, fieldHeader.a)
                        }
                    }
                    6 -> {
                        when (fieldHeader.a) {
                            8.toByte() -> builder.meanReadSizeBytes(protocol.g())
                            else -> i_2.x0(protocol, fieldHeader.a)
                        }
                    }
                    7 -> {
                        when (fieldHeader.a) {
                            8.toByte() -> builder.meanWriteSizeBytes(protocol.g())
                            else -> i_2.x0(protocol, fieldHeader.a)
                        }
                    }
                    8 -> {
                        when (fieldHeader.a) {
                            8.toByte() -> builder.meanReadLatencyMicroseconds(protocol.g())
                            else -> i_2.x0(protocol, fieldHeader.a)
                        }
                    }
                    9 -> {
                        when (fieldHeader.a) {
                            8.toByte() -> builder.meanWriteLatencyMicroseconds(protocol.g())
                            else -> i_2.x0(protocol, fieldHeader.a)
                        }
                    }
                    else -> i_2.x0(protocol, fieldHeader.a)
                }

                // Runs after every field, including those handed to i_2.x0.
                protocol.e()
            }

            protocol.t()
            return builder.build()
        }
    }
}
