/*
 * Converts an eight-field replication record to and from a Thrifty protocol, with a mutable
 * Builder for assembling it. Write emits each non-null property under a fixed id and type. Read
 * loops over incoming field headers and feeds each matching one into a Builder until STOP, then
 * calls build. The shared ADAPTER serves both the struct's own write and direct callers, and the
 * progress field goes through VirDomainReplicationProgress's adapter.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

 data class VirDomainReplication(
	val uuid: String?,
	val sourceDomainUUID: String?,
	val targetDomainUUID: String?,
	val connectionUUID: String?,
	val enable: Boolean?,
	val label: String?,
	val deprecated_sourceVSDInitialSerialNumber: Long?,
	val progress: VirDomainReplicationProgress?
) : Struct {
    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }

    /**
     * Used both by callers and by the adapter's read; build performs no checks, so any mix of
     * nulls yields an instance.
     */
    class Builder : StructBuilder<VirDomainReplication> {

		private var uuid: String? = null
		private var sourceDomainUUID: String? = null
		private var targetDomainUUID: String? = null
		private var connectionUUID: String? = null
		private var enable: Boolean? = null
		private var label: String? = null
		private var deprecated_sourceVSDInitialSerialNumber: Long? = null
		private var progress: VirDomainReplicationProgress? = null

        constructor()
        /**
         * Seeds every field from an existing instance so a caller can change a few values and
         * build a modified copy; progress is shared by reference, not deep-copied.
         */
        constructor(source: VirDomainReplication) : this() {
            uuid = source.uuid
			sourceDomainUUID = source.sourceDomainUUID
			targetDomainUUID = source.targetDomainUUID
			connectionUUID = source.connectionUUID
			enable = source.enable
			label = source.label
			deprecated_sourceVSDInitialSerialNumber = source.deprecated_sourceVSDInitialSerialNumber
			progress = source.progress
        }

        /**
         * Returns the builder to the all-null state of a new one, which matters when it is reused
         * for another read, since read only sets fields present in the stream.
         */
        override fun reset() {
            uuid = null
			sourceDomainUUID = null
			targetDomainUUID = null
			connectionUUID = null
			enable = null
			label = null
			deprecated_sourceVSDInitialSerialNumber = null
			progress = null
        }

		/**
		 * Each setter returns this builder via apply so calls chain; passing null clears the
		 * field.
		 */
		fun uuid(value: String?) = apply {
			uuid = value
		}

		fun sourceDomainUUID(value: String?) = apply {
			sourceDomainUUID = value
		}

		fun targetDomainUUID(value: String?) = apply {
			targetDomainUUID = value
		}

		fun connectionUUID(value: String?) = apply {
			connectionUUID = value
		}

		fun enable(value: Boolean?) = apply {
			enable = value
		}

		fun label(value: String?) = apply {
			label = value
		}

		fun deprecated_sourceVSDInitialSerialNumber(value: Long?) = apply {
			deprecated_sourceVSDInitialSerialNumber = value
		}

		fun progress(value: VirDomainReplicationProgress?) = apply {
			progress = value
		}

        override fun build() = VirDomainReplication(
			uuid,
			sourceDomainUUID,
			targetDomainUUID,
			connectionUUID,
			enable,
			label,
			deprecated_sourceVSDInitialSerialNumber,
			progress
		)
    }

	class VirDomainReplicationAdapter : Adapter<VirDomainReplication, Builder> {
        /**
         * A null property is left out of the output entirely, so a reader starting from a fresh
         * builder gets null back; enable = false is not null and is still written as BOOL field 5.
         */
        override fun write(protocol: Protocol, struct: VirDomainReplication) {
            with(protocol) {
                writeStructBegin("VirDomainReplication")
				struct.uuid?.let {
					writeFieldBegin("uuid", 1, TType.STRING)
					writeString(it)
					writeFieldEnd()
				}
				struct.sourceDomainUUID?.let {
					writeFieldBegin("sourceDomainUUID", 2, TType.STRING)
					writeString(it)
					writeFieldEnd()
				}
				struct.targetDomainUUID?.let {
					writeFieldBegin("targetDomainUUID", 3, TType.STRING)
					writeString(it)
					writeFieldEnd()
				}
				struct.connectionUUID?.let {
					writeFieldBegin("connectionUUID", 4, TType.STRING)
					writeString(it)
					writeFieldEnd()
				}
				struct.enable?.let {
					writeFieldBegin("enable", 5, TType.BOOL)
					writeBool(it)
					writeFieldEnd()
				}
				struct.label?.let {
					writeFieldBegin("label", 6, TType.STRING)
					writeString(it)
					writeFieldEnd()
				}
				struct.deprecated_sourceVSDInitialSerialNumber?.let {
					writeFieldBegin("deprecated_sourceVSDInitialSerialNumber", 7, TType.I64)
					writeI64(it)
					writeFieldEnd()
				}
				struct.progress?.let {
					writeFieldBegin("progress", 8, TType.STRUCT)
					VirDomainReplicationProgress.ADAPTER.write(this, it)
					writeFieldEnd()
				}
                // The STOP marker written here ends the reader's loop; without it read would keep
                // consuming the following bytes as fields of this struct.
                writeFieldStop()
                writeStructEnd()
            }
        }

        /**
         * Starts from a new Builder, so every field absent from the input comes back null.
         */
        override fun read(protocol: Protocol) = read(protocol, Builder())

        /**
         * Values already in the given builder act as defaults: a field missing from the stream
         * keeps what the builder held, e.g. a builder made from an existing instance yields that
         * instance's label if field 6 is absent.
         */
        override fun read(protocol: Protocol, builder: Builder): VirDomainReplication {
            builder.apply {
                with(protocol) {
                    readStructBegin()

                    while (true) {
                        val field = readFieldBegin()

                        // A STOP field marks the end of the struct
                        when (field.typeId) {
                            TType.STOP -> break
						}

						// An unknown id, or a known id with an unexpected type, is passed to
						// ProtocolUtil.skip with the protocol and type. No builder setter runs for that
						// field.
						when (field.fieldId.toInt()) {
							1 -> {
								when (field.typeId) {
									TType.STRING -> uuid(readString())
									else -> ProtocolUtil.skip(protocol, field.typeId)
								}
							}
							2 -> {
								when (field.typeId) {
									TType.STRING -> sourceDomainUUID(readString())
									else -> ProtocolUtil.skip(protocol, field.typeId)
								}
							}
							3 -> {
								when (field.typeId) {
									TType.STRING -> targetDomainUUID(readString())
									else -> ProtocolUtil.skip(protocol, field.typeId)
								}
							}
							4 -> {
								when (field.typeId) {
									TType.STRING -> connectionUUID(readString())
									else -> ProtocolUtil.skip(protocol, field.typeId)
								}
							}
							5 -> {
								when (field.typeId) {
									TType.BOOL -> enable(readBool())
									else -> ProtocolUtil.skip(protocol, field.typeId)
								}
							}
							6 -> {
								when (field.typeId) {
									TType.STRING -> label(readString())
									else -> ProtocolUtil.skip(protocol, field.typeId)
								}
							}
							7 -> {
								when (field.typeId) {
									TType.I64 -> deprecated_sourceVSDInitialSerialNumber(readI64())
									else -> ProtocolUtil.skip(protocol, field.typeId)
								}
							}
							8 -> {
								when (field.typeId) {
									// The nested struct is read through
									// VirDomainReplicationProgress.ADAPTER, which must consume it
									// fully so the next header read here lines up.
									TType.STRUCT -> progress(VirDomainReplicationProgress.ADAPTER.read(this))
									else -> ProtocolUtil.skip(protocol, field.typeId)
								}
							}
							else -> ProtocolUtil.skip(protocol, field.typeId)
						}

                        // Runs after every non-STOP field, whether stored or skipped; the STOP
                        // branch breaks before reaching this.
                        readFieldEnd()
                    }

                    readStructEnd()
                }
            }

            // The builder is not reset afterwards, so a caller-supplied builder still holds these
            // values.
            return builder.build()
        }
    }

    companion object {
        @JvmField
        val ADAPTER: Adapter<VirDomainReplication, Builder> = VirDomainReplicationAdapter()
    }
}
