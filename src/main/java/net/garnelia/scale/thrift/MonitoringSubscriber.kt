package net.garnelia.scale.thrift

import a0.e_2

import androidx.constraintlayout.widget.i_2

import u2.b_2
import u2.c

import v2.f_2

/**
 * Every field is nullable. A null field is left out on write and stays null on read, so an absent
 * field and a null one look the same.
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
) : b_2 {
  override fun write(protocol: f_2) {
    ADAPTER.write(protocol, this)
  }

  /**
   * write and read must agree on field ids 1 to 9 and their Thrift type codes (11 string, 8 i32,
   * 10 i64). Renumbering or retyping a field breaks exchange with peers that use the current ids.
   */
  class MonitoringSubscriberAdapter : u2.a_2<MonitoringSubscriber, Builder> {
    override fun write(protocol: f_2, struct: MonitoringSubscriber) {
      protocol.K()
      // Null fields are skipped entirely rather than written as empty values.
      if (struct.host != null) {
        protocol.w(11, 1)
        protocol.J(struct.host)
        protocol.x()
      }
      if (struct.port != null) {
        protocol.w(8, 2)
        e_2.w(struct.port, protocol)
      }
      if (struct.type != null) {
        protocol.w(11, 3)
        protocol.J(struct.type)
        protocol.x()
      }
      if (struct.db != null) {
        protocol.w(11, 4)
        protocol.J(struct.db)
        protocol.x()
      }
      if (struct.user != null) {
        protocol.w(11, 5)
        protocol.J(struct.user)
        protocol.x()
      }
      if (struct.password != null) {
        protocol.w(11, 6)
        protocol.J(struct.password)
        protocol.x()
      }
      if (struct.sslMode != null) {
        protocol.w(11, 7)
        protocol.J(struct.sslMode)
        protocol.x()
      }
      if (struct.writer != null) {
        protocol.w(11, 8)
        protocol.J(struct.writer)
        protocol.x()
      }
      if (struct.commitInterval != null) {
        protocol.w(10, 9)
        e_2.x(struct.commitInterval, protocol)
      }
      protocol.y()
      protocol.L()
    }

    override fun read(protocol: f_2): MonitoringSubscriber {
      val builder = Builder()
      return read(protocol, builder)
    }

    /**
     * Fields missing from the input keep whatever the given builder already holds. Pass a new or
     * reset builder to get nulls for them.
     */
    override fun read(protocol: f_2, builder: Builder): MonitoringSubscriber {
      protocol.s()
      while (true) {
        val fieldHeader = protocol.d()
        val ftype = fieldHeader.a
        // Type 0 marks the end of the struct's fields
        if (ftype.toInt() == 0) {
          break
        }
        // An unknown id, or a known id with an unexpected type, goes to i_2.x0 instead of being
        // stored. This lets data carrying extra fields still be read.
        when (fieldHeader.b) {
          1 -> when (ftype.toInt()) {
            11 -> {
              builder.host(protocol.r())
            }

            else -> {
              i_2.x0(protocol, ftype)
            }
          }

          2 -> when (ftype.toInt()) {
            8 -> {
              builder.port(protocol.g())
            }

            else -> {
              i_2.x0(protocol, ftype)
            }
          }

          3 -> when (ftype.toInt()) {
            11 -> {
              builder.type(protocol.r())
            }

            else -> {
              i_2.x0(protocol, ftype)
            }
          }

          4 -> when (ftype.toInt()) {
            11 -> {
              builder.db(protocol.r())
            }

            else -> {
              i_2.x0(protocol, ftype)
            }
          }

          5 -> when (ftype.toInt()) {
            11 -> {
              builder.user(protocol.r())
            }

            else -> {
              i_2.x0(protocol, ftype)
            }
          }

          6 -> when (ftype.toInt()) {
            11 -> {
              builder.password(protocol.r())
            }

            else -> {
              i_2.x0(protocol, ftype)
            }
          }

          7 -> when (ftype.toInt()) {
            11 -> {
              builder.sslMode(protocol.r())
            }

            else -> {
              i_2.x0(protocol, ftype)
            }
          }

          8 -> when (ftype.toInt()) {
            11 -> {
              builder.writer(protocol.r())
            }

            else -> {
              i_2.x0(protocol, ftype)
            }
          }

          9 -> when (ftype.toInt()) {
            10 -> {
              builder.commitInterval(protocol.i())
            }

            else -> {
              i_2.x0(protocol, ftype)
            }
          }

          else -> i_2.x0(protocol, ftype)
        }
        protocol.e()
      }
      protocol.t()
      // No field is required, so building never fails on missing input.
      return builder.build()
    }
  }

  class Builder() : c<MonitoringSubscriber> {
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
     * Starts from an existing struct so a single field can be changed without restating the
     * others.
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

    override fun build(): MonitoringSubscriber {
      return MonitoringSubscriber(host, port, type, db, user, password, sslMode, writer,
          commitInterval)
    }

    /**
     * Returns every field to null, matching a new Builder(). Needed before reusing one builder
     * across read(protocol, builder) calls.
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
    @JvmField
    val ADAPTER: u2.a_2<MonitoringSubscriber, Builder> = MonitoringSubscriberAdapter()
  }
}
