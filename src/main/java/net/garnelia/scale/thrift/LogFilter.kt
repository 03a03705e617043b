package net.garnelia.scale.thrift

import a0.e_2

import androidx.constraintlayout.widget.i_2

import u2.a_2
import u2.b_2
import u2.c

import v2.f_2

data class LogFilter(
    val sourceFilePath: String?, 
    val maskStr: String?, 
    val includeInLogOutput: Boolean?
) : b_2 {
    /**
     * Nulls print as "null". For example, LogFilter("a", null, true) gives
     * "LogFilter(sourceFilePath=a, maskStr=null, includeInLogOutput=true)".
     */
    override fun toString(): String = buildString {
        append("LogFilter(")
        append("sourceFilePath=")
        append(sourceFilePath)
        append(", ")
        append("maskStr=")
        append(maskStr)
        append(", ")
        append("includeInLogOutput=")
        append(includeInLogOutput)
        append(')')
    }

    override fun write(protocol: f_2) {
        ADAPTER.write(protocol, this)
    }

    companion object {
        @JvmField
        val ADAPTER: a_2<LogFilter, Builder> = LogFilterAdapter()
    }

    class Builder() : c<LogFilter> {
        private var sourceFilePath: String? = null

        private var maskStr: String? = null

        private var includeInLogOutput: Boolean? = null

        constructor(source: LogFilter) : this() {
            this.sourceFilePath = source.sourceFilePath
            this.maskStr = source.maskStr
            this.includeInLogOutput = source.includeInLogOutput
        }

        fun sourceFilePath(sourceFilePath: String?): Builder {
            this.sourceFilePath = sourceFilePath
            return this
        }

        fun maskStr(maskStr: String?): Builder {
            this.maskStr = maskStr
            return this
        }

        fun includeInLogOutput(includeInLogOutput: Boolean?): Builder {
            this.includeInLogOutput = includeInLogOutput
            return this
        }

        /**
         * Returns all three fields to null so the builder can be reused for another read.
         */
        override fun reset() {
            this.sourceFilePath = null
            this.maskStr = null
            this.includeInLogOutput = null
        }

        override fun build(): LogFilter = LogFilter(
            sourceFilePath = this.sourceFilePath, 
            maskStr = this.maskStr, 
            includeInLogOutput = this.includeInLogOutput
        )
    }

    // Thrift type ids: 0 stop, 2 bool, 11 string
    class LogFilterAdapter : a_2<LogFilter, Builder> {
        override fun write(protocol: f_2, struct: LogFilter) {
            protocol.K()
            if (struct.sourceFilePath != null) {
                protocol.w(11, 1)
                protocol.J(struct.sourceFilePath)
                protocol.x()
            }
            if (struct.maskStr != null) {
                protocol.w(11, 2)
                protocol.J(struct.maskStr)
                protocol.x()
            }
            if (struct.includeInLogOutput != null) {
                // includeInLogOutput uses field id 4, not 3. read() matches on 4 with type 2, so
                // both sides must change together.
                protocol.w(2, 4)
                e_2.v(struct.includeInLogOutput, protocol)
            }
            protocol.y()
            protocol.L()
        }

        override fun read(protocol: f_2): LogFilter = read(protocol, Builder())

        /**
         * Matched field ids are 1, 2 and 4, so an id 3 falls to the else branch. Fields absent
         * from the stream keep the builder's existing values. A repeated id keeps the last value
         * read.
         */
        override fun read(protocol: f_2, builder: Builder): LogFilter {
            protocol.s()
            while (true) {
                val _field = protocol.d()
                if (_field.a == 0.toByte()) {
                    break
                }
                when (_field.b.toInt()) {
                    1 -> if (_field.a == 11.toByte()) {
                        builder.sourceFilePath(protocol.r())
                    } else {
                        i_2.x0(protocol, _field.a)
                    }
                    2 -> if (_field.a == 11.toByte()) {
                        builder.maskStr(protocol.r())
                    } else {
                        i_2.x0(protocol, _field.a)
                    }
                    // A field with id 4 but a type other than 2 does not set includeInLogOutput.
                    // It goes to i_2.x0 like an unknown field.
                    4 -> if (_field.a == 2.toByte()) {
                        builder.includeInLogOutput(protocol.a())
                    } else {
                        i_2.x0(protocol, _field.a)
                    }
                    else -> i_2.x0(protocol, _field.a)
                }
                protocol.e()
            }
            protocol.t()
            return builder.build()
        }
    }
}
