/*
 * Carries a validation error as a Thrift struct that can also be thrown as an exception, with
 * three optional string fields and one optional list of strings. Values are gathered in Builder,
 * and the single shared ADAPTER writes a struct field by field and reads one back by filling a
 * Builder until the stop field. A null field is not written at all, so reading it back with a
 * fresh Builder leaves it null again. write() on the struct only hands itself to ADAPTER.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

/**
 * Exception() is built with no message or cause, so the error text is held only in these fields.
 * Equality, hashing and toString come from the overrides below and not from the data-class
 * defaults.
 */
data class EValidationError(
	  val exceptionType: String?,
	  val formattedMsg: String?,
	  val msgParameters: List<String>?,
	  val errorInField: String?) : Exception(), Struct {

	override fun toString(): String = buildString {
			append("EValidationError(")
			append("exceptionType=").append(exceptionType).append(", ")
			append("formattedMsg=").append(formattedMsg).append(", ")
			append("msgParameters=").append(msgParameters).append(", ")
			append("errorInField=").append(errorInField)
			append(')')
		}

	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other !is EValidationError) return false

		if (exceptionType != other.exceptionType) return false
		if (formattedMsg != other.formattedMsg) return false
		if (msgParameters != other.msgParameters) return false
		if (errorInField != other.errorInField) return false
		return true
	}

	/**
	 * hashCode() on a nullable value goes through Kotlin's null-safe extension, so a null field
	 * counts as 0; with all four fields null the result is 0.
	 */
	override fun hashCode(): Int {
		var result = exceptionType.hashCode()
		result = 31 * result + formattedMsg.hashCode()
		result = 31 * result + msgParameters.hashCode()
		result = 31 * result + errorInField.hashCode()
		return result
	}

	override fun write(protocol: Protocol) = ADAPTER.write(protocol, this)

	companion object {
		@JvmField
		val ADAPTER: Adapter<EValidationError, Builder> =
			  EValidationErrorAdapter()
	}

	class Builder : StructBuilder<EValidationError> {
		private var exceptionType: String? = null
		private var formattedMsg: String? = null
		private var msgParameters: List<String>? = null
		private var errorInField: String? = null

		constructor()

		/**
		 * Copies the four references from source, so the msgParameters list is the same object as
		 * in source and is not duplicated.
		 */
		constructor(source: EValidationError) {
			this.exceptionType = source.exceptionType
			this.formattedMsg = source.formattedMsg
			this.msgParameters = source.msgParameters
			this.errorInField = source.errorInField
		}

		fun exceptionType(exceptionType: String?) = apply {
			this.exceptionType = exceptionType
		}

		fun formattedMsg(formattedMsg: String?) = apply {
			this.formattedMsg = formattedMsg
		}

		fun msgParameters(msgParameters: List<String>?) = apply {
			this.msgParameters = msgParameters
		}

		fun errorInField(errorInField: String?) = apply {
			this.errorInField = errorInField
		}

		override fun build(): EValidationError {
			return EValidationError(
				  exceptionType,
				  formattedMsg,
				  msgParameters,
				  errorInField)
		}

		/**
		 * Clears every field back to null so that one Builder can be reused for another read.
		 */
		override fun reset() {
			this.exceptionType = null
			this.formattedMsg = null
			this.msgParameters = null
			this.errorInField = null
		}
	}

	class EValidationErrorAdapter : Adapter<EValidationError, Builder> {
		override fun read(protocol: Protocol): EValidationError =
			  read(protocol, Builder())

		/**
		 * Fields are set on the given builder as they arrive. A value the builder already held
		 * stays for any id missing from the stream, and an id sent twice keeps the later value.
		 */
		override fun read(protocol: Protocol, builder: Builder): EValidationError {
			protocol.readStructBegin()
			while (true) {
				val field = protocol.readFieldBegin()
				when (field.typeId) {
					// A field of type 0 marks the end of the struct
					0.toByte() -> {
						protocol.readStructEnd()
						return builder.build()
					}
					else -> when (field.fieldId.toInt()) {
						// A known id that arrives with a type code other than the one write()
						// emits is passed to ProtocolUtil.skip and is not stored.
						1 -> when (field.typeId) {
							11.toByte() -> builder.exceptionType(protocol.readString()
							)
							else -> ProtocolUtil.skip(protocol, field.typeId)
						}
						2 -> when (field.typeId) {
							11.toByte() -> builder.formattedMsg(protocol.readString()
							)
							else -> ProtocolUtil.skip(protocol, field.typeId)
						}
						3 -> when (field.typeId) {
							15.toByte() -> {
								val listMetadata = protocol.readListBegin()
								// The element count from the list header sets both the starting
								// capacity and how many strings are read. A count of 0 gives an
								// empty list, not null.
								val list = ArrayList<String>(listMetadata.size)
								for (i in 0 until listMetadata.size) {
									list.add(protocol.readString())
								}
								protocol.readListEnd()
								builder.msgParameters(list)
							}
							else -> ProtocolUtil.skip(protocol, field.typeId)
						}
						4 -> when (field.typeId) {
							11.toByte() -> builder.errorInField(protocol.readString()
							)
							else -> ProtocolUtil.skip(protocol, field.typeId)
						}
						else -> ProtocolUtil.skip(protocol, field.typeId)
					}
				}
				protocol.readFieldEnd()
			}
		}

		/**
		 * Writes fields in id order 1 to 4, leaves out nulls, and ends with writeFieldStop(),
		 * which read() takes as the type-0 end marker.
		 */
		override fun write(protocol: Protocol, struct: EValidationError) {
			protocol.writeStructBegin("EValidationError")
			if (struct.exceptionType != null) {
				protocol.writeFieldBegin("exceptionType", 1, TType.STRING)
				protocol.writeString(
					struct.exceptionType)
				protocol.writeFieldEnd()
			}
			if (struct.formattedMsg != null) {
				protocol.writeFieldBegin("formattedMsg", 2, TType.STRING)
				protocol.writeString(
					struct.formattedMsg)
				protocol.writeFieldEnd()
			}
			if (struct.msgParameters != null) {
				protocol.writeFieldBegin("msgParameters", 3, TType.LIST)
				// 11 is the Thrift string type code, the same code read() expects for list
				// elements. The header carries the size, so read() knows how many strings follow.
				protocol.writeListBegin(11.toByte(), struct.msgParameters.size)
				for (item in struct.msgParameters) {
					protocol.writeString(item)
				}
				protocol.writeListEnd()
				protocol.writeFieldEnd()
			}
			if (struct.errorInField != null) {
				protocol.writeFieldBegin("errorInField", 4, TType.STRING)
				protocol.writeString(
					struct.errorInField)
				protocol.writeFieldEnd()
			}
			protocol.writeFieldStop()
			protocol.writeStructEnd()
		}
	}
}
