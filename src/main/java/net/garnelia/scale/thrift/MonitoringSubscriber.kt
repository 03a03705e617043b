/*
 * Holds nine optional settings and converts them to and from a Thrift protocol stream. Writing
 * goes through the shared ADAPTER, which emits each non-null field under a fixed id from 1 to 9
 * and then a stop marker. Reading loops over field headers, fills a Builder, and builds the value
 * once the stop marker arrives. The field ids and wire types in write and read must stay paired,
 * or values written by one side are skipped by the other.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil




/**
 * Every property is nullable; null means the field is absent on the wire, so a write/read round
 * trip keeps nulls as nulls.
 */
data class MonitoringSubscriber(
  val host: String?,
  val port: Int?,
  val type: String?,
  val db: String?,
  val user: String?,
  val password: String?,
  val sslMode: String?,
  val writer: String?,
  val commitInterval: Long?
) : Struct {
  /**
   * Delegates to the companion ADAPTER, so all serialization logic lives in one place.
   */
  override fun write(protocol: Protocol) {
    ADAPTER.write(protocol, this)
  }

  /**
   * Holds no state of its own, so one instance can serve every read and write.
   */
  class MonitoringSubscriberAdapter : Adapter<MonitoringSubscriber, Builder> {
    override fun write(protocol: Protocol, struct: MonitoringSubscriber) {
      protocol.writeStructBegin("MonitoringSubscriber")
      // Null fields are left out entirely rather than written empty, so a reader leaves the
      // matching builder value untouched.
      if (struct.host != null) {
        protocol.writeFieldBegin("host", 1, TType.STRING)
        protocol.writeString(struct.host)
        protocol.writeFieldEnd()
      }
      if (struct.port != null) {
        protocol.writeFieldBegin("port", 2, TType.I32)
        protocol.writeI32(struct.port)
        protocol.writeFieldEnd()
      }
      if (struct.type != null) {
        protocol.writeFieldBegin("type", 3, TType.STRING)
        protocol.writeString(struct.type)
        protocol.writeFieldEnd()
      }
      if (struct.db != null) {
        protocol.writeFieldBegin("db", 4, TType.STRING)
        protocol.writeString(struct.db)
        protocol.writeFieldEnd()
      }
      if (struct.user != null) {
        protocol.writeFieldBegin("user", 5, TType.STRING)
        protocol.writeString(struct.user)
        protocol.writeFieldEnd()
      }
      if (struct.password != null) {
        protocol.writeFieldBegin("password", 6, TType.STRING)
        protocol.writeString(struct.password)
        protocol.writeFieldEnd()
      }
      if (struct.sslMode != null) {
        protocol.writeFieldBegin("sslMode", 7, TType.STRING)
        protocol.writeString(struct.sslMode)
        protocol.writeFieldEnd()
      }
      if (struct.writer != null) {
        protocol.writeFieldBegin("writer", 8, TType.STRING)
        protocol.writeString(struct.writer)
        protocol.writeFieldEnd()
      }
      if (struct.commitInterval != null) {
        // Uses I64, which the read side matches as wire type 10; changing one side alone would
        // make the value be skipped.
        protocol.writeFieldBegin("commitInterval", 9, TType.I64)
        protocol.writeI64(struct.commitInterval)
        protocol.writeFieldEnd()
      }
      // The stop marker is what ends the reader's loop, so it must precede writeStructEnd.
      protocol.writeFieldStop()
      protocol.writeStructEnd()
    }

    /**
     * Uses a fresh Builder on each call, so nothing carries over between reads.
     */
    override fun read(protocol: Protocol): MonitoringSubscriber {
      val builder = Builder()
      return read(protocol, builder)
    }

    /**
     * The given builder is not reset first; any field missing from the stream keeps whatever value
     * the builder already held.
     */
    override fun read(protocol: Protocol, builder: Builder): MonitoringSubscriber {
      protocol.readStructBegin()
      while (true) {
        val fieldHeader = protocol.readFieldBegin()
        val ftype = fieldHeader.typeId
        // Type 0 marks the end of the struct's fields
        if (ftype.toInt() == 0) {
          break
        }
        // An unknown id, or a known id with an unexpected type, goes to ProtocolUtil.skip instead of being
        // stored. This lets data carrying extra fields still be read.
        when (fieldHeader.fieldId.toInt()) {
          1 -> when (ftype.toInt()) {
            // 11 is the string wire type, matching TType.STRING in write.
            11 -> {
              builder.host(protocol.readString())
            }

            else -> {
              ProtocolUtil.skip(protocol, ftype)
            }
          }

          2 -> when (ftype.toInt()) {
            // 8 is the I32 wire type, matching TType.STRING's counterpart TType.I32 used for port
            // in write.
            8 -> {
              builder.port(protocol.readI32())
            }

            else -> {
              ProtocolUtil.skip(protocol, ftype)
            }
          }

          3 -> when (ftype.toInt()) {
            11 -> {
              builder.type(protocol.readString())
            }

            else -> {
              ProtocolUtil.skip(protocol, ftype)
            }
          }

          4 -> when (ftype.toInt()) {
            11 -> {
              builder.db(protocol.readString())
            }

            else -> {
              ProtocolUtil.skip(protocol, ftype)
            }
          }

          5 -> when (ftype.toInt()) {
            11 -> {
              builder.user(protocol.readString())
            }

            else -> {
              ProtocolUtil.skip(protocol, ftype)
            }
          }

          6 -> when (ftype.toInt()) {
            11 -> {
              builder.password(protocol.readString())
            }

            else -> {
              ProtocolUtil.skip(protocol, ftype)
            }
          }

          7 -> when (ftype.toInt()) {
            11 -> {
              builder.sslMode(protocol.readString())
            }

            else -> {
              ProtocolUtil.skip(protocol, ftype)
            }
          }

          8 -> when (ftype.toInt()) {
            11 -> {
              builder.writer(protocol.readString())
            }

            else -> {
              ProtocolUtil.skip(protocol, ftype)
            }
          }

          9 -> when (ftype.toInt()) {
            // 10 is the I64 wire type used for commitInterval.
            10 -> {
              builder.commitInterval(protocol.readI64())
            }

            else -> {
              ProtocolUtil.skip(protocol, ftype)
            }
          }

          else -> ProtocolUtil.skip(protocol, ftype)
        }
        // Called after every field, including skipped ones, to keep the protocol's field framing
        // balanced.
        protocol.readFieldEnd()
      }
      protocol.readStructEnd()
      // If an id appears twice, the later value wins: a stream with port 80 and then port 8080
      // builds port 8080.
      return builder.build()
    }
  }

  /**
   * Mutable and not thread-safe; the no-arg form starts with all nine values null.
   */
  class Builder() : StructBuilder<MonitoringSubscriber> {
    private var host: String? = null

    private var port: Int? = null

    private var type: String? = null

    private var db: String? = null

    private var user: String? = null

    private var password: String? = null

    private var sslMode: String? = null

    private var writer: String? = null

    private var commitInterval: Long? = null

    /**
     * Seeds a builder from an existing value, e.g. Builder(s).port(5433).build() gives a copy of s
     * with only port changed.
     */
    constructor(source: MonitoringSubscriber) : this() {
      host = source.host
      port = source.port
      type = source.type
      db = source.db
      user = source.user
      password = source.password
      sslMode = source.sslMode
      writer = source.writer
      commitInterval = source.commitInterval
    }

    /**
     * Passing null clears the value; returning this allows chained calls.
     */
    fun host(host: String?): Builder {
      this.host = host
      return this
    }

    fun port(port: Int?): Builder {
      this.port = port
      return this
    }

    fun type(type: String?): Builder {
      this.type = type
      return this
    }

    fun db(db: String?): Builder {
      this.db = db
      return this
    }

    fun user(user: String?): Builder {
      this.user = user
      return this
    }

    fun password(password: String?): Builder {
      this.password = password
      return this
    }

    fun sslMode(sslMode: String?): Builder {
      this.sslMode = sslMode
      return this
    }

    fun writer(writer: String?): Builder {
      this.writer = writer
      return this
    }

    fun commitInterval(commitInterval: Long?): Builder {
      this.commitInterval = commitInterval
      return this
    }

    /**
     * Performs no validation, so a value with every field null is accepted.
     */
    override fun build(): MonitoringSubscriber {
      return MonitoringSubscriber(host, port, type, db, user, password, sslMode, writer,
          commitInterval)
    }

    /**
     * Returns the builder to its no-arg state, so it can be reused with read(protocol, builder)
     * without leaking earlier values.
     */
    override fun reset() {
      host = null
      port = null
      type = null
      db = null
      user = null
      password = null
      sslMode = null
      writer = null
      commitInterval = null
    }
  }

  companion object {
    /**
     * Exposes ADAPTER as a static field to Java callers; the single instance is shared by every
     * write call.
     */
    @JvmField
    val ADAPTER: Adapter<MonitoringSubscriber, Builder> = MonitoringSubscriberAdapter()
  }
}
