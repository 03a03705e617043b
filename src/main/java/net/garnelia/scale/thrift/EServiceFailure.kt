package net.garnelia.scale.thrift

import java.util.ArrayList
import u2.b_2
import u2.c
import v2.f_2
import androidx.constraintlayout.widget.i_2

/**
 * None of the three fields is passed to Exception(), so message is null. The details live only in
 * these properties, which the generated equals and hashCode compare.
 */
data class EServiceFailure(
    val exceptionType: String?,
    val formattedMsg: String?,
    val msgParameters: List<String>?
) : Exception(), b_2 {
    override fun write(protocol: f_2) {
        ADAPTER.write(protocol, this)
    }

    companion object {
        @JvmField
        val ADAPTER: u2.a_2<EServiceFailure, Builder> = EServiceFailureAdapter()
    }

    // Thrift type ids: 0 = stop, 11 = string, 15 = list
    class EServiceFailureAdapter : u2.a_2<EServiceFailure, Builder> {
        override fun read(protocol: f_2): EServiceFailure = read(protocol, Builder())

        override fun write(protocol: f_2, struct: EServiceFailure) {
            protocol.K()
            if (struct.exceptionType != null) {
                protocol.w(11, 1)
                protocol.J(struct.exceptionType)
                protocol.x()
            }
            if (struct.formattedMsg != null) {
                protocol.w(11, 2)
                protocol.J(struct.formattedMsg)
                protocol.x()
            }
            // A null list leaves out field 3 and reads back as null. An empty list is written with
            // size 0 and reads back as an empty list, not null.
            if (struct.msgParameters != null) {
                protocol.w(15, 3)
                // Element type 11 and the count are written before the elements. The count must
                // equal the number of strings that follow, because read loops exactly that many
                // times.
                protocol.B(11, struct.msgParameters.size)
                val msgParametersIterator = struct.msgParameters.iterator()
                while (msgParametersIterator.hasNext()) {
                    protocol.J(msgParametersIterator.next())
                }
                protocol.C()
                protocol.x()
            }
            protocol.y()
            protocol.L()
        }

        override fun read(protocol: f_2, builder: Builder): EServiceFailure {
            var _field: v2.a_2
            protocol.s()
            while (true) {
                _field = protocol.d()
                if (_field.a == 0.toByte()) {
                    break
                }
                when (_field.b.toInt()) {
                    1 -> {
                        if (_field.a == 11.toByte()) {
                            builder.exceptionType(protocol.r())
                        } else {
                            i_2.x0(protocol, _field.a)
                        }
                    }
                    2 -> {
                        if (_field.a == 11.toByte()) {
                            builder.formattedMsg(protocol.r())
                        } else {
                            i_2.x0(protocol, _field.a)
                        }
                    }
                    3 -> {
                        if (_field.a == 15.toByte()) {
                            val listHeader: v2.c = protocol.j()
                            // listHeader.b is used as both the initial capacity and the loop
                            // count. A negative count makes the ArrayList constructor throw
                            // IllegalArgumentException.
                            val msgParameters = ArrayList<String>(listHeader.b)
                            var _i = 0
                            while (_i < listHeader.b) {
                                msgParameters.add(protocol.r())
                                _i++
                            }
                            protocol.k()
                            builder.msgParameters(msgParameters)
                        } else {
                            i_2.x0(protocol, _field.a)
                        }
                    }
                    else -> {
                        i_2.x0(protocol, _field.a)
                    }
                }
                protocol.e()
            }
            protocol.t()
            return builder.build()
        }
    }

    class Builder() : c<EServiceFailure> {
        private var exceptionType: String? = null
        private var formattedMsg: String? = null
        private var msgParameters: List<String>? = null

        constructor(source: EServiceFailure) : this() {
            this.exceptionType = source.exceptionType
            this.formattedMsg = source.formattedMsg
            // The same List reference is kept, so if the owner later changes a mutable list, the
            // object returned by build sees the change.
            this.msgParameters = source.msgParameters
        }

        fun exceptionType(exceptionType: String?): Builder = apply {
            this.exceptionType = exceptionType
        }

        fun formattedMsg(formattedMsg: String?): Builder = apply {
            this.formattedMsg = formattedMsg
        }

        fun msgParameters(msgParameters: List<String>?): Builder = apply {
            this.msgParameters = msgParameters
        }

        override fun build(): EServiceFailure = EServiceFailure(exceptionType = exceptionType,
                formattedMsg = formattedMsg, msgParameters = msgParameters)

        override fun reset() {
            exceptionType = null
            formattedMsg = null
            msgParameters = null
        }
    }

    override fun toString(): String = "EServiceFailure(exceptionType=$exceptionType, formattedMsg=$formattedMsg, msgParameters=$msgParameters)"
}
