package net.garnelia.scale.thrift

import a0.e_2
import androidx.constraintlayout.widget.i_2
import u2.a_2
import u2.b_2
import u2.c
import v2.f_2

/**
 * uuid is field 1 (string) and localOnly is field 2 (bool). uuid has no default, so it must always
 * be passed, even as null.
 */
data class NodeFilter (
    @JvmField val uuid: String?,
    @JvmField val localOnly: Boolean? = false
): b_2
{
    override fun write(protocol: f_2)
    {
        ADAPTER.write(protocol, this)
    }

    class NodeFilterAdapter : a_2<NodeFilter, Builder>
    {
        override fun read(protocol: f_2): NodeFilter
        {
            return read(protocol, Builder())
        }

        // Thrift type ids: 0 = stop, 2 = bool, 11 = string
        override fun read(protocol: f_2, builder: Builder): NodeFilter
        {
            protocol.s()
            while (true)
            {
                val field = protocol.d()
                if (field.a == 0.toByte()) break
                when (field.b.toInt())
                {
                    1 -> if (field.a == 11.toByte()) builder.uuid(protocol.r()) else i_2.x0(protocol, field.a)
                    2 -> if (field.a == 2.toByte()) builder.localOnly(protocol.a()) else i_2.x0(protocol, field.a)
                    else -> i_2.x0(protocol, field.a)
                }
                protocol.e()
            }
            protocol.t()
            return builder.build()
        }

        // Thrift type ids: 2 = bool, 11 = string
        override fun write(protocol: f_2, struct: NodeFilter)
        {
            protocol.K()
            // Null fields are left out, so localOnly = null reads back as false, and an absent
            // uuid reads back as null.
            if (struct.uuid != null)
            {
                protocol.w(11, 1)
                protocol.J(struct.uuid)
                protocol.x()
            }
            if (struct.localOnly != null)
            {
                protocol.w(2, 2)
                e_2.v(struct.localOnly, protocol)
            }
            protocol.y()
            protocol.L()
        }
    }

    companion object {
        @JvmField
        val ADAPTER: a_2<NodeFilter, Builder> = NodeFilterAdapter();
    }

    class Builder() : c<NodeFilter>
    {
        private var uuid: String? = null
        private var localOnly: Boolean? = false
        constructor(source: NodeFilter) : this()
        {
            this.uuid = source.uuid;
            this.localOnly = source.localOnly;
        }

        fun uuid(uuid: String?): Builder {
            this.uuid = uuid
            return this
        }

        fun localOnly(localOnly: Boolean?): Builder {
            this.localOnly = localOnly
            return this
        }

        /**
         * Matches the new-Builder defaults, so a reused builder starts clean. A builder passed to
         * read() is not reset there.
         */
        override fun reset() {
            this.uuid = null;
            this.localOnly = false;
        }

        override fun build(): NodeFilter {
            return NodeFilter(uuid, localOnly);
        }
    }
}
