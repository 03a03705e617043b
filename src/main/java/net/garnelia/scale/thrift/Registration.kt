/*
 * Registration is a Thrift struct with ten optional fields: nine strings and one nested
 * TaskTagStatus. It also holds the code that moves the struct to and from a Thrifty Protocol.
 * Calling write on an instance hands it to the shared ADAPTER, which emits each non-null field
 * under its fixed id. Reading runs the other way: the adapter feeds each recognised field into a
 * Builder and calls build once the stop marker arrives. The Builder is the only mutable state; the
 * struct itself is immutable and compares field by field.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

/**
 * The wire ids 1 to 10 follow this declaration order and are repeated by hand in both write and
 * read, so changing an id in one place but not the other breaks round trips.
 */
data class Registration(
  @JvmField val uuid: String?,
  @JvmField val companyName: String?,
  @JvmField val contact: String?,
  @JvmField val phone: String?,
  @JvmField val email: String?,
  @JvmField val latestTaskTag: TaskTagStatus?,
  @JvmField val clusterID: String?,
  @JvmField val clusterData: String?,
  @JvmField val clusterDataHash: String?,
  @JvmField val clusterDataHashAccepted: String?
) : Struct {
  /**
   * Delegates to ADAPTER, so there is a single encoding path to keep in step with read.
   */
  override fun write(protocol: Protocol) {
    ADAPTER.write(protocol, this)
  }

  class RegistrationAdapter : Adapter<Registration, Registration.Builder> {
    override fun read(protocol: Protocol): Registration {
      // A fresh Builder ensures that fields absent from the input come back as null rather than
      // carrying values over from an earlier read.
      return read(protocol,  Builder())
    }

    override fun write(protocol: Protocol, struct: Registration) {
      // Only non-null fields are written, so a null reads back as null because the field is simply
      // missing; an empty string is non-null and is written as a present, zero-length value.
      protocol.writeStructBegin("Registration")

      if (struct.uuid != null) {
        protocol.writeFieldBegin("uuid", 1, TType.STRING)
        protocol.writeString(struct.uuid)
        protocol.writeFieldEnd()
      }

      if (struct.companyName != null) {
        protocol.writeFieldBegin("companyName", 2, TType.STRING)
        protocol.writeString(struct.companyName)
        protocol.writeFieldEnd()
      }

      if (struct.contact != null) {
        protocol.writeFieldBegin("contact", 3, TType.STRING)
        protocol.writeString(struct.contact)
        protocol.writeFieldEnd()
      }

      if (struct.phone != null) {
        protocol.writeFieldBegin("phone", 4, TType.STRING)
        protocol.writeString(struct.phone)
        protocol.writeFieldEnd()
      }

      if (struct.email != null) {
        protocol.writeFieldBegin("email", 5, TType.STRING)
        protocol.writeString(struct.email)
        protocol.writeFieldEnd()
      }

      if (struct.latestTaskTag != null) {
        protocol.writeFieldBegin("latestTaskTag", 6, TType.STRUCT)
        // The nested struct is written inline by its own adapter, between this field's begin and
        // end markers.
        TaskTagStatus.ADAPTER.write(protocol, struct.latestTaskTag)
        protocol.writeFieldEnd()
      }

      if (struct.clusterID != null) {
        protocol.writeFieldBegin("clusterID", 7, TType.STRING)
        protocol.writeString(struct.clusterID)
        protocol.writeFieldEnd()
      }

      if (struct.clusterData != null) {
        protocol.writeFieldBegin("clusterData", 8, TType.STRING)
        protocol.writeString(struct.clusterData)
        protocol.writeFieldEnd()
      }

      if (struct.clusterDataHash != null) {
        protocol.writeFieldBegin("clusterDataHash", 9, TType.STRING)
        protocol.writeString(struct.clusterDataHash)
        protocol.writeFieldEnd()
      }

      if (struct.clusterDataHashAccepted != null) {
        protocol.writeFieldBegin("clusterDataHashAccepted", 10, TType.STRING)
        protocol.writeString(struct.clusterDataHashAccepted)
        protocol.writeFieldEnd()
      }

      // The stop marker is what ends the reader's loop; without it, read would take the following
      // bytes as more fields.
      protocol.writeFieldStop()
      protocol.writeStructEnd()
    }

    /**
     * Fields may arrive in any order, and if an id repeats, the later value wins because each
     * builder setter overwrites. A builder passed in here is not reset, so fields missing from the
     * input keep whatever it already held.
     */
    override fun read(protocol: Protocol, builder: Registration.Builder): Registration {
      protocol.readStructBegin()

      while (true) {
        val field = protocol.readFieldBegin()
        when (field.typeId) {
          // Type id 0 is the Thrift stop marker; this break leaves the while loop itself, not just
          // the when.
          0.toByte() -> break
        }
        // Fields with an unknown id or an unexpected type are skipped
        when (field.fieldId.toInt()) {
          1 -> when (field.typeId) {
            // 11 is the type code of TType.STRING and 12, used for field 6, is TType.STRUCT,
            // matching what write emits. A field with a mismatched type is skipped and stays null
            // rather than causing a failure.
            11.toByte() -> builder.uuid(protocol.readString())
            else -> ProtocolUtil.skip(protocol, field.typeId)
          }
          2 -> when (field.typeId) {
            11.toByte() -> builder.companyName(protocol.readString())
            else -> ProtocolUtil.skip(protocol, field.typeId)
          }
          3 -> when (field.typeId) {
            11.toByte() -> builder.contact(protocol.readString())
            else -> ProtocolUtil.skip(protocol, field.typeId)
          }
          4 -> when (field.typeId) {
            11.toByte() -> builder.phone(protocol.readString())
            else -> ProtocolUtil.skip(protocol, field.typeId)
          }
          5 -> when (field.typeId) {
            11.toByte() -> builder.email(protocol.readString())
            else -> ProtocolUtil.skip(protocol, field.typeId)
          }
          6 -> when (field.typeId) {
            12.toByte() -> builder.latestTaskTag(TaskTagStatus.ADAPTER.read(protocol))
            else -> ProtocolUtil.skip(protocol, field.typeId)
          }
          7 -> when (field.typeId) {
            11.toByte() -> builder.clusterID(protocol.readString())
            else -> ProtocolUtil.skip(protocol, field.typeId)
          }
          8 -> when (field.typeId) {
            11.toByte() -> builder.clusterData(protocol.readString())
            else -> ProtocolUtil.skip(protocol, field.typeId)
          }
          9 -> when (field.typeId) {
            11.toByte() -> builder.clusterDataHash(protocol.readString())
            else -> ProtocolUtil.skip(protocol, field.typeId)
          }
          10 -> when (field.typeId) {
            11.toByte() -> builder.clusterDataHashAccepted(protocol.readString())
            else -> ProtocolUtil.skip(protocol, field.typeId)
          }
          else -> ProtocolUtil.skip(protocol, field.typeId)
        }

        // readFieldEnd also runs after a skipped field, which keeps the protocol in step before
        // the next readFieldBegin.
        protocol.readFieldEnd()
      }
      protocol.readStructEnd()
      // build does not check for required fields, so input containing only the stop marker yields
      // a struct with all ten fields null.
      return builder.build()
    }
  }

  /**
   * Mutable accumulator used by the adapter's read and by callers. Each setter returns the same
   * Builder so calls can chain, and build can be called more than once without clearing anything.
   */
  class Builder() : StructBuilder<Registration> {
    private var uuid: String? = null
    private var companyName: String? = null
    private var contact: String? = null
    private var phone: String? = null
    private var email: String? = null
    private var latestTaskTag: TaskTagStatus? = null
    private var clusterID: String? = null
    private var clusterData: String? = null
    private var clusterDataHash: String? = null
    private var clusterDataHashAccepted: String? = null

    /**
     * Copies references, so the new builder and the source share the same TaskTagStatus instance;
     * later setter calls on the builder leave the source untouched.
     */
    constructor(source: Registration) : this() {
      this.uuid = source.uuid
      this.companyName = source.companyName
      this.contact = source.contact
      this.phone = source.phone
      this.email = source.email
      this.latestTaskTag = source.latestTaskTag
      this.clusterID = source.clusterID
      this.clusterData = source.clusterData
      this.clusterDataHash = source.clusterDataHash
      this.clusterDataHashAccepted = source.clusterDataHashAccepted
    }

    fun uuid(uuid: String?): Builder {
      this.uuid = uuid
      return this
    }

    fun companyName(companyName: String?): Builder {
      this.companyName = companyName
      return this
    }

    fun contact(contact: String?): Builder {
      this.contact = contact
      return this
    }

    fun phone(phone: String?): Builder {
      this.phone = phone
      return this
    }

    fun email(email: String?): Builder {
      this.email = email
      return this
    }

    fun latestTaskTag(latestTaskTag: TaskTagStatus?): Builder {
      this.latestTaskTag = latestTaskTag
      return this
    }

    fun clusterID(clusterID: String?): Builder {
      this.clusterID = clusterID
      return this
    }

    fun clusterData(clusterData: String?): Builder {
      this.clusterData = clusterData
      return this
    }

    fun clusterDataHash(clusterDataHash: String?): Builder {
      this.clusterDataHash = clusterDataHash
      return this
    }

    fun clusterDataHashAccepted(clusterDataHashAccepted: String?): Builder {
      this.clusterDataHashAccepted = clusterDataHashAccepted
      return this
    }

    override fun build(): Registration = Registration(
      uuid,
      companyName,
      contact,
      phone,
      email,
      latestTaskTag,
      clusterID,
      clusterData,
      clusterDataHash,
      clusterDataHashAccepted
    )

    /**
     * Sets every field back to null so one builder can be reused for another read.
     */
    override fun reset() {
      uuid = null
      companyName = null
      contact = null
      phone = null
      email = null
      latestTaskTag = null
      clusterID = null
      clusterData = null
      clusterDataHash = null
      clusterDataHashAccepted = null
    }
  }

  companion object {
    /**
     * A single stateless adapter instance shared by all callers; JvmField exposes it to Java as a
     * static field.
     */
    @JvmField
    val ADAPTER: Adapter<Registration, Registration.Builder> = RegistrationAdapter()
  }

  override fun toString(): String {
    // Null fields print as the text null, and contact, phone and email appear in full.
    val sb = StringBuilder("Registration(uuid=").append(this.uuid).append(", companyName=").append(this.companyName).append(", contact=").append(this.contact).append(", phone=").append(this.phone).append(", email=").append(this.email).append(", latestTaskTag=").append(this.latestTaskTag).append(", clusterID=").append(this.clusterID).append(", clusterData=").append(this.clusterData).append(", clusterDataHash=").append(this.clusterDataHash).append(", clusterDataHashAccepted=").append(this.clusterDataHashAccepted).append(')')
    return sb.toString()
  }

  /**
   * Compares all ten fields with ==, so latestTaskTag is compared through its own equals; two
   * structs with every field null are equal.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) {
      return true
    } else if (other !is Registration) {
      return false
    } else {
      val o = other as Registration
      if (this.uuid != o.uuid) {
        return false
      }

      if (this.companyName != o.companyName) {
        return false
      }

      if (this.contact != o.contact) {
        return false
      }

      if (this.phone != o.phone) {
        return false
      }

      if (this.email != o.email) {
        return false
      }

      if (this.latestTaskTag != o.latestTaskTag) {
        return false
      }

      if (this.clusterID != o.clusterID) {
        return false
      }

      if (this.clusterData != o.clusterData) {
        return false
      }

      if (this.clusterDataHash != o.clusterDataHash) {
        return false
      }

      if (this.clusterDataHashAccepted != o.clusterDataHashAccepted) {
        return false
      }

      return true
    }
  }

  override fun hashCode(): Int {
    var result = 0
    // Each step multiplies the running value by 31 before adding the next field's hash, so field
    // order matters and Int overflow simply wraps. For example, with only uuid set to a string
    // whose hash is h, the result is h times 31 to the ninth power; with every field null it is 0.
    result = 31 * result + (this.uuid?.hashCode() ?: 0)
    result = 31 * result + (this.companyName?.hashCode() ?: 0)
    result = 31 * result + (this.contact?.hashCode() ?: 0)
    result = 31 * result + (this.phone?.hashCode() ?: 0)
    result = 31 * result + (this.email?.hashCode() ?: 0)
    result = 31 * result + (this.latestTaskTag?.hashCode() ?: 0)
    result = 31 * result + (this.clusterID?.hashCode() ?: 0)
    result = 31 * result + (this.clusterData?.hashCode() ?: 0)
    result = 31 * result + (this.clusterDataHash?.hashCode() ?: 0)
    result = 31 * result + (this.clusterDataHashAccepted?.hashCode() ?: 0)
    return result
  }
}
