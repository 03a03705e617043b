/*
 * Holds the eight optional login fields for a cluster connection and moves them to and from a
 * Thrift protocol. Decoding goes through RemoteClusterAuthInfoAdapter, which fills a Builder field
 * by field and then calls build. Encoding goes through the same adapter, reached from write via
 * the shared ADAPTER. Builder and constructor share the defaults true for secureConnection and 0
 * for receiveTimeoutSeconds, so input that lacks fields 7 or 8 decodes to those values, not to
 * null.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

/**
 * Authentication info for cluster login.
 */
data class RemoteClusterAuthInfo
    /**
     * Constructs new instance.
     *
     * @param sessionID
     *          Session ID of the login session.
     * @param associatedConnectionUUID
     *          An optional associated connection UUID.
     * @param secureConnection
     *          Defaults to true.
     * @param receiveTimeoutSeconds
     *          The receive timeout in seconds. Defaults to 0.
     */
    (
        /**
         * The contact node IP address.
         */
        val ipAddress: String?,

        val sessionID: String?,

        val username: String?,

        val password: String?,

        val associatedConnectionUUID: String?,

        /**
         * The connection timeout in seconds.
         */
        val connectionTimeoutSeconds: Int?,

        val secureConnection: Boolean? = true,

        val receiveTimeoutSeconds: Int? = 0,

        ) : Struct {

  // Delegates to the shared ADAPTER, so this and ADAPTER.write(protocol, x) produce the same
  // bytes.
  override fun write(protocol: Protocol) {
    ADAPTER.write(protocol, this)
  }

  // Mutable counterpart used by the adapter's read. Its field defaults match the constructor
  // defaults, so a fresh Builder built at once equals RemoteClusterAuthInfo(null, null, null,
  // null, null, null).
  class Builder : StructBuilder<RemoteClusterAuthInfo> {
    private var ipAddress: String? = null
    private var sessionID: String? = null
    private var username: String? = null
    private var password: String? = null
    private var associatedConnectionUUID: String? = null
    private var connectionTimeoutSeconds: Int? = null
    private var secureConnection: Boolean? = true
    private var receiveTimeoutSeconds: Int? = 0

    constructor()

    /**
     * Copies all eight fields, so a builder can start from an existing instance and change only a
     * few values before build.
     */
    constructor(source: RemoteClusterAuthInfo) {
      ipAddress = source.ipAddress
      sessionID = source.sessionID
      username = source.username
      password = source.password
      associatedConnectionUUID = source.associatedConnectionUUID
      connectionTimeoutSeconds = source.connectionTimeoutSeconds
      secureConnection = source.secureConnection
      receiveTimeoutSeconds = source.receiveTimeoutSeconds
    }

    /**
     * Each setter returns the same Builder through apply so calls can be chained; passing null
     * clears the field.
     */
    fun ipAddress(ipAddress: String?) = apply {
      this.ipAddress = ipAddress
    }

    fun sessionID(sessionID: String?) = apply {
      this.sessionID = sessionID
    }

    fun username(username: String?) = apply {
      this.username = username
    }

    fun password(password: String?) = apply {
      this.password = password
    }

    fun associatedConnectionUUID(associatedConnectionUUID: String?) = apply {
      this.associatedConnectionUUID = associatedConnectionUUID
    }

    fun connectionTimeoutSeconds(connectionTimeoutSeconds: Int?) = apply {
      this.connectionTimeoutSeconds = connectionTimeoutSeconds
    }

    fun secureConnection(secureConnection: Boolean?) = apply {
      this.secureConnection = secureConnection
    }

    fun receiveTimeoutSeconds(receiveTimeoutSeconds: Int?) = apply {
      this.receiveTimeoutSeconds = receiveTimeoutSeconds
    }

    /**
     * Every field is passed explicitly, so the builder's current value replaces the constructor
     * default; after secureConnection(null) the result holds null, not true.
     */
    override fun build() = RemoteClusterAuthInfo (
        ipAddress = ipAddress,
        sessionID = sessionID,
        username = username,
        password = password,
        associatedConnectionUUID = associatedConnectionUUID,
        connectionTimeoutSeconds = connectionTimeoutSeconds,
        secureConnection = secureConnection,
        receiveTimeoutSeconds = receiveTimeoutSeconds,
    )

    /**
     * Returns the builder to the state the no-arg constructor gives, including true and 0 rather
     * than null for the last two fields.
     */
    override fun reset() {
      ipAddress = null
      sessionID = null
      username = null
      password = null
      associatedConnectionUUID = null
      connectionTimeoutSeconds = null
      secureConnection = true
      receiveTimeoutSeconds = 0
    }
  }

  // Thrift field type ids: 0 = stop, 2 = bool, 8 = i32, 11 = string.
  class RemoteClusterAuthInfoAdapter : Adapter<RemoteClusterAuthInfo, Builder> {
    /**
     * Writes fields in id order 1 to 8 and leaves out each null field entirely; a null
     * secureConnection is therefore absent on the wire and reads back as true.
     */
    override fun write(protocol: Protocol, struct: RemoteClusterAuthInfo) {
      protocol.writeStructBegin("RemoteClusterAuthInfo")
      struct.ipAddress?.let {
        protocol.writeFieldBegin("ipAddress", 1, TType.STRING)
        protocol.writeString(it)
        protocol.writeFieldEnd()
      }
      struct.sessionID?.let {
        protocol.writeFieldBegin("sessionID", 2, TType.STRING)
        protocol.writeString(it)
        protocol.writeFieldEnd()
      }
      struct.username?.let {
        protocol.writeFieldBegin("username", 3, TType.STRING)
        protocol.writeString(it)
        protocol.writeFieldEnd()
      }
      struct.password?.let {
        protocol.writeFieldBegin("password", 4, TType.STRING)
        protocol.writeString(it)
        protocol.writeFieldEnd()
      }
      struct.associatedConnectionUUID?.let {
        protocol.writeFieldBegin("associatedConnectionUUID", 5, TType.STRING)
        protocol.writeString(it)
        protocol.writeFieldEnd()
      }
      struct.connectionTimeoutSeconds?.let {
        protocol.writeFieldBegin("connectionTimeoutSeconds", 6, TType.I32)
        protocol.writeI32(it)
        protocol.writeFieldEnd()
      }
      struct.secureConnection?.let {
        protocol.writeFieldBegin("secureConnection", 7, TType.BOOL)
        protocol.writeBool(it)
        protocol.writeFieldEnd()
      }
      struct.receiveTimeoutSeconds?.let {
        protocol.writeFieldBegin("receiveTimeoutSeconds", 8, TType.I32)
        protocol.writeI32(it)
        protocol.writeFieldEnd()
      }
      // The stop marker ends the field list; read relies on it to leave its loop.
      protocol.writeFieldStop()
      protocol.writeStructEnd()
    }

    /**
     * Starts from a fresh Builder; the two-argument overload lets a caller pass a pre-filled
     * builder, whose values stay for any field missing from the input.
     */
    override fun read(protocol: Protocol) = read(protocol, Builder())

    override fun read(protocol: Protocol, builder: Builder): RemoteClusterAuthInfo {
      protocol.readStructBegin()

      // Reads one field header per pass until the stop type id appears; the loop has no other
      // exit.
      while (true) {
        val fieldHeader = protocol.readFieldBegin()
        if (fieldHeader.typeId == 0.toByte()) {
          break
        }
        // Ids outside 1 to 8 are skipped with their declared type, so decoding continues past
        // them. If an id appears twice, the later value overwrites the earlier one in the builder.
        when (fieldHeader.fieldId.toInt()) {
          // When the type id does not match, nothing is stored. The field goes to ProtocolUtil.skip with its
          // type id instead.
          1 -> when (fieldHeader.typeId) {
            11.toByte() -> builder.ipAddress(protocol.readString())
            else -> ProtocolUtil.skip(protocol, fieldHeader.typeId)
          }
          2 -> when (fieldHeader.typeId) {
            11.toByte() -> builder.sessionID(protocol.readString())
            else -> ProtocolUtil.skip(protocol, fieldHeader.typeId)
          }
          3 -> when (fieldHeader.typeId) {
            11.toByte() -> builder.username(protocol.readString())
            else -> ProtocolUtil.skip(protocol, fieldHeader.typeId)
          }
          4 -> when (fieldHeader.typeId) {
            11.toByte() -> builder.password(protocol.readString())
            else -> ProtocolUtil.skip(protocol, fieldHeader.typeId)
          }
          5 -> when (fieldHeader.typeId) {
            11.toByte() -> builder.associatedConnectionUUID(protocol.readString())
            else -> ProtocolUtil.skip(protocol, fieldHeader.typeId)
          }
          6 -> when (fieldHeader.typeId) {
            // Field 6 is accepted only as i32; a string sent under id 6 is skipped and
            // connectionTimeoutSeconds stays null.
            8.toByte() -> builder.connectionTimeoutSeconds(protocol.readI32())
            else -> ProtocolUtil.skip(protocol, fieldHeader.typeId)
          }
          7 -> when (fieldHeader.typeId) {
            // Field 7 is accepted only as bool; if it is sent with another type, secureConnection
            // keeps the builder's value, true for a fresh builder.
            2.toByte() -> builder.secureConnection(protocol.readBool())
            else -> ProtocolUtil.skip(protocol, fieldHeader.typeId)
          }
          8 -> when (fieldHeader.typeId) {
            8.toByte() -> builder.receiveTimeoutSeconds(protocol.readI32())
            else -> ProtocolUtil.skip(protocol, fieldHeader.typeId)
          }
          else -> ProtocolUtil.skip(protocol, fieldHeader.typeId)
        }
        // Called after every field, whether stored or skipped, to keep the protocol's field
        // framing balanced.
        protocol.readFieldEnd()
      }

      protocol.readStructEnd()

      // Turns everything gathered so far into an instance; fields never seen keep the builder's
      // defaults.
      return builder.build()
    }
  }

  companion object {
    @JvmField val ADAPTER: Adapter<RemoteClusterAuthInfo, Builder> = RemoteClusterAuthInfoAdapter()
  }
}
