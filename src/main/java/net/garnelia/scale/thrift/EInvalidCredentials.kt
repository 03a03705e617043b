package net.garnelia.scale.thrift

import u2.b_2
import u2.c
import v2.f_2
import androidx.constraintlayout.widget.i_2

/**
 * formattedMsg is not passed to Exception(), so message stays null. toString and the generated
 * equals and hashCode use formattedMsg only.
 */
data class EInvalidCredentials(
    val formattedMsg: String?
) : Exception(), b_2 {
    override fun write(protocol: f_2) {
        ADAPTER.write(protocol, this)
    }

    companion object {
        @JvmField
        val ADAPTER: u2.a_2<EInvalidCredentials, Builder> = EInvalidCredentialsAdapter()
    }

    // Thrift type ids: 0 = stop, 11 = string
    class EInvalidCredentialsAdapter : u2.a_2<EInvalidCredentials, Builder> {
        override fun read(protocol: f_2): EInvalidCredentials = read(protocol,
                Builder())

        override fun write(protocol: f_2, struct: EInvalidCredentials) {
            protocol.K()
            if (struct.formattedMsg != null) {
                protocol.w(11, 1)
                protocol.J(struct.formattedMsg)
                protocol.x()
            }
            protocol.y()
            protocol.L()
        }

        /**
         * If field 1 is absent, or arrives with a type id other than 11, formattedMsg is left
         * null.
         */
        override fun read(protocol: f_2, builder: Builder): EInvalidCredentials {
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
                            builder.formattedMsg(protocol.r())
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

    class Builder() : c<EInvalidCredentials> {
        private var formattedMsg: String? = null

        /**
         * Copies formattedMsg so that an existing value can be rebuilt with changes.
         */
        constructor(source: EInvalidCredentials) : this() {
            this.formattedMsg = source.formattedMsg
        }

        fun formattedMsg(formattedMsg: String?): Builder = apply {
            this.formattedMsg = formattedMsg
        }

        override fun build(): EInvalidCredentials = EInvalidCredentials(formattedMsg = formattedMsg)

        override fun reset() {
            formattedMsg = null
        }
    }

    override fun toString(): String = "EInvalidCredentials(formattedMsg=$formattedMsg)"
}
