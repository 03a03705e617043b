package net.garnelia.scale.thrift

import u2.b_2
import u2.c
import v2.f_2
import androidx.constraintlayout.widget.i_2

/**
 * A data class needs at least one property, so equals, hashCode and toString are written by hand.
 * All instances compare equal and share one hash code.
 */
class EInvalidSession : Exception(), b_2 {
    override fun write(protocol: f_2) {
        ADAPTER.write(protocol, this)
    }

    companion object {
        @JvmField
        val ADAPTER: u2.a_2<EInvalidSession, Builder> = EInvalidSessionAdapter()
    }

    // Thrift type id 0 = stop; every other field is skipped
    class EInvalidSessionAdapter : u2.a_2<EInvalidSession, Builder> {
        override fun read(protocol: f_2): EInvalidSession = read(protocol, Builder())

        override fun write(protocol: f_2, struct: EInvalidSession) {
            protocol.K()
            protocol.y()
            protocol.L()
        }

        /**
         * No field is stored. Every field before the stop id goes to i_2.x0, and the result always
         * equals any other EInvalidSession.
         */
        override fun read(protocol: f_2, builder: Builder): EInvalidSession {
            var _field: v2.a_2
            protocol.s()
            while (true) {
                _field = protocol.d()
                if (_field.a == 0.toByte()) {
                    break
                }
                when (_field.b.toInt()) {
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

    class Builder() : c<EInvalidSession> {
        constructor(source: EInvalidSession) : this()

        override fun build(): EInvalidSession = EInvalidSession()

        override fun reset() {
        }
    }

    override fun equals(other: Any?): Boolean = other is EInvalidSession

    override fun hashCode(): Int = EInvalidSession::class.java.hashCode()

    override fun toString(): String = "EInvalidSession()"
}
