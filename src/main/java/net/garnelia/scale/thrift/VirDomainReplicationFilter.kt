package net.garnelia.scale.thrift

import androidx.constraintlayout.widget.i_2
import thrift.Adapter2
import thrift.MessageBuilder
import thrift.Struct
import protocol.Protocol

 /**
  * This follows the same wire rules as VirDomainReplication: null fields are omitted, and ids 1–3
  * identify the fields.
  */
 data class VirDomainReplicationFilter(
	val uuid: String?,
	val virDomainUUID: String?,
	val enabledOnly: Boolean?
) : Struct {
    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }

    class Builder : MessageBuilder<VirDomainReplicationFilter> {

		private var uuid: String? = null
		private var virDomainUUID: String? = null
		private var enabledOnly: Boolean? = null

        constructor()
        constructor(source: VirDomainReplicationFilter) : this() {
            uuid = source.uuid
			virDomainUUID = source.virDomainUUID
			enabledOnly = source.enabledOnly
        }

        /**
         * Clear a reused builder before passing it to read, because fields absent from the wire
         * are not overwritten.
         */
        override fun reset() {
            uuid = null
			virDomainUUID = null
			enabledOnly = null
        }

		fun uuid(value: String?) = apply {
			uuid = value
		}

		fun virDomainUUID(value: String?) = apply {
			virDomainUUID = value
		}

		fun enabledOnly(value: Boolean?) = apply {
			enabledOnly = value
		}

        override fun build() = VirDomainReplicationFilter(
			uuid,
			virDomainUUID,
			enabledOnly
		)
    }

	class VirDomainReplicationFilterAdapter : Adapter2<VirDomainReplicationFilter, Builder> {
        override fun write(protocol: Protocol, struct: VirDomainReplicationFilter) {
            with(protocol) {
                writeStructBegin()
				struct.uuid?.let {
					writeFieldBegin(T_STRING, 1)
					writeString(it)
					writeFieldEnd()
				}
				struct.virDomainUUID?.let {
					writeFieldBegin(T_STRING, 2)
					writeString(it)
					writeFieldEnd()
				}
				// A false enabledOnly is still written, and only null omits the field. So false
				// and unset stay distinct on the wire.
				struct.enabledOnly?.let {
					writeFieldBegin(T_BOOL, 3)
					writeBool(it)
					writeFieldEnd()
				}
                writeFieldStop()
                writeStructEnd()
            }
        }

        override fun read(protocol: Protocol) = read(protocol, Builder())

        override fun read(protocol: Protocol, builder: Builder): VirDomainReplicationFilter {
            builder.apply {
                with(protocol) {
                    readStructBegin()

                    while (true) {
                        val field = readFieldBegin()

                        // A STOP field marks the end of the struct
                        when (field.type) {
                            T_STOP -> break
						}

						// Unknown ids, or known ids with mismatched types, go to i_2.x0 without
						// touching the builder. A repeated id overwrites the earlier value.
						when (field.id) {
							1 -> {
								when (field.type) {
									T_STRING -> uuid(readString())
									else -> i_2.x0(protocol, field.type)
								}
							}
							2 -> {
								when (field.type) {
									T_STRING -> virDomainUUID(readString())
									else -> i_2.x0(protocol, field.type)
								}
							}
							3 -> {
								when (field.type) {
									T_BOOL -> enabledOnly(readBool())
									else -> i_2.x0(protocol, field.type)
								}
							}
							else -> i_2.x0(protocol, field.type)
						}

                        readFieldEnd()
                    }

                    readStructEnd()
                }
            }

            return builder.build()
        }
    }

    companion object {
        @JvmField
        val ADAPTER: Adapter2<VirDomainReplicationFilter, Builder> = VirDomainReplicationFilterAdapter()
    }
}
