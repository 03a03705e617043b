/*
 * Converts a record of three optional values to and from a Thrifty protocol. The Builder collects
 * values, and the adapter writes each non-null one under ids 1 to 3. It reads headers back into a
 * Builder until STOP, and the companion ADAPTER is the shared entry point that the struct's write
 * also uses.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

 /**
  * As a data class, equality compares all three properties, so two filters with the same nulls are
  * equal.
  */
 data class VirDomainReplicationFilter(
	val uuid: String?,
	val virDomainUUID: String?,
	val enabledOnly: Boolean?
) : Struct {
    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }

    class Builder : StructBuilder<VirDomainReplicationFilter> {

		private var uuid: String? = null
		private var virDomainUUID: String? = null
		private var enabledOnly: Boolean? = null

        constructor()
        /**
         * Copies all three values so a caller can adjust one and rebuild.
         */
        constructor(source: VirDomainReplicationFilter) : this() {
            uuid = source.uuid
			virDomainUUID = source.virDomainUUID
			enabledOnly = source.enabledOnly
        }

        /**
         * Clears every field back to null, needed before reusing the builder for read since read
         * leaves absent fields untouched.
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

	class VirDomainReplicationFilterAdapter : Adapter<VirDomainReplicationFilter, Builder> {
        /**
         * Omits null properties, so an all-null filter is written as just the struct begin, STOP
         * and end.
         */
        override fun write(protocol: Protocol, struct: VirDomainReplicationFilter) {
            with(protocol) {
                writeStructBegin("VirDomainReplicationFilter")
				struct.uuid?.let {
					writeFieldBegin("uuid", 1, TType.STRING)
					writeString(it)
					writeFieldEnd()
				}
				struct.virDomainUUID?.let {
					writeFieldBegin("virDomainUUID", 2, TType.STRING)
					writeString(it)
					writeFieldEnd()
				}
				struct.enabledOnly?.let {
					writeFieldBegin("enabledOnly", 3, TType.BOOL)
					writeBool(it)
					writeFieldEnd()
				}
                writeFieldStop()
                writeStructEnd()
            }
        }

        /**
         * A new Builder means missing fields decode as null.
         */
        override fun read(protocol: Protocol) = read(protocol, Builder())

        /**
         * Values already in builder survive for ids absent from the input, e.g. enabledOnly stays
         * true if the builder held true and field 3 never arrives.
         */
        override fun read(protocol: Protocol, builder: Builder): VirDomainReplicationFilter {
            builder.apply {
                with(protocol) {
                    readStructBegin()

                    while (true) {
                        val field = readFieldBegin()

                        // A STOP field marks the end of the struct
                        when (field.typeId) {
                            TType.STOP -> break
						}

						// Unknown ids, or known ids with mismatched types, go to ProtocolUtil.skip without
						// touching the builder. A repeated id overwrites the earlier value.
						when (field.fieldId.toInt()) {
							1 -> {
								when (field.typeId) {
									TType.STRING -> uuid(readString())
									else -> ProtocolUtil.skip(protocol, field.typeId)
								}
							}
							2 -> {
								when (field.typeId) {
									TType.STRING -> virDomainUUID(readString())
									else -> ProtocolUtil.skip(protocol, field.typeId)
								}
							}
							3 -> {
								when (field.typeId) {
									TType.BOOL -> enabledOnly(readBool())
									else -> ProtocolUtil.skip(protocol, field.typeId)
								}
							}
							else -> ProtocolUtil.skip(protocol, field.typeId)
						}

                        // Consumed for stored and skipped fields alike; the STOP header breaks out
                        // before this.
                        readFieldEnd()
                    }

                    readStructEnd()
                }
            }

            // Any subset of the three fields, including none, yields an instance.
            return builder.build()
        }
    }

    companion object {
        /**
         * Exposed to Java as a static field; the adapter has no fields of its own, so one instance
         * serves every call.
         */
        @JvmField
        val ADAPTER: Adapter<VirDomainReplicationFilter, Builder> = VirDomainReplicationFilterAdapter()
    }
}
