package net.garnelia.scale.thrift

import a0.e_2
import androidx.constraintlayout.widget.i_2
import u2.a_2
import u2.b_2
import u2.c
import v2.f_2

/**
 * interval defaults to 60 here and in the Builder. Since write omits null fields, a
 * MonitoringConfig with interval = null reads back with interval 60, while other null fields read
 * back null.
 */
data class MonitoringConfig(
  @JvmField val uuid: String?,
  @JvmField val clusterName: String?,
  @JvmField val interval: Long? = 60L,
  @JvmField val publishers: List<MonitoringPublisher>?,
  @JvmField val subscribers: List<MonitoringSubscriber>?,
  @JvmField val latestTaskTag: TaskTagStatus?
) : b_2 {
  override fun write(protocol: f_2) = ADAPTER.write(protocol, this)

  companion object {
    @JvmField
    val ADAPTER: a_2<MonitoringConfig, Builder> = MonitoringConfigAdapter()
  }

  class MonitoringConfigAdapter : a_2<MonitoringConfig, Builder> {
    /**
     * The given builder is filled in place. Fields absent from the input keep whatever the builder
     * already held, so pass a fresh or reset builder for a clean read.
     */
    override fun read(protocol: f_2, builder: Builder): MonitoringConfig {
      protocol.s()
      while (true) {
        val field = protocol.d()
        // Type codes: 0 = stop, 10 = i64, 11 = string, 12 = struct, 15 = list
        if (field.a.toInt() == 0) { break }
        // Ids 1 to 6 must match the ids used in write. A repeated id overwrites the earlier value,
        // and unknown ids or mismatched types go to i_2.x0.
        when (field.b.toInt()) {
          1 -> when (field.a.toInt()) {
            11 -> builder.uuid(protocol.r())
            else -> i_2.x0(protocol, field.a)
          }
          2 -> when (field.a.toInt()) {
            11 -> builder.clusterName(protocol.r())
            else -> i_2.x0(protocol, field.a)
          }
          3 -> when (field.a.toInt()) {
            10 -> builder.interval(protocol.i())
            else -> i_2.x0(protocol, field.a)
          }
          4 -> when (field.a.toInt()) {
            15 -> {
              // listMeta.b sizes the list and bounds the loop. A negative count makes the
              // ArrayList constructor throw.
              val listMeta = protocol.j()
              val list = ArrayList<MonitoringPublisher>(listMeta.b)
              for (i in 0 until listMeta.b) {
                list.add(MonitoringPublisher.ADAPTER.read(protocol))
              }
              protocol.k()
              builder.publishers(list)
            }
            else -> i_2.x0(protocol, field.a)
          }
          5 -> when (field.a.toInt()) {
            15 -> {
              val listMeta = protocol.j()
              val list = ArrayList<MonitoringSubscriber>(listMeta.b)
              for (i in 0 until listMeta.b) {
                list.add(MonitoringSubscriber.ADAPTER.read(protocol))
              }
              protocol.k()
              builder.subscribers(list)
            }
            else -> i_2.x0(protocol, field.a)
          }
          6 -> when (field.a.toInt()) {
            12 -> builder.latestTaskTag(TaskTagStatus.ADAPTER.read(protocol))
            else -> i_2.x0(protocol, field.a)
          }
          else -> i_2.x0(protocol, field.a)
        }
        protocol.e()
      }
      protocol.t()
      return builder.build()
    }

    override fun read(protocol: f_2) = read(protocol, Builder())

    override fun write(protocol: f_2, struct: MonitoringConfig) {
      protocol.K()
      struct.uuid?.let {
        protocol.w(11, 1)
        protocol.J(it)
        protocol.x()
      }
      struct.clusterName?.let {
        protocol.w(11, 2)
        protocol.J(it)
        protocol.x()
      }
      struct.interval?.let {
        protocol.w(10, 3)
        e_2.x(it, protocol)
      }
      struct.publishers?.let {
        protocol.w(15, 4)
        // 12 is the struct type code. An empty list is written with size 0 and reads back as an
        // empty list rather than null.
        protocol.B(12, it.size)
        for (publisher in it) {
          MonitoringPublisher.ADAPTER.write(protocol, publisher)
        }
        protocol.C()
        protocol.x()
      }
      struct.subscribers?.let {
        protocol.w(15, 5)
        protocol.B(12, it.size)
        for (subscriber in it) {
          MonitoringSubscriber.ADAPTER.write(protocol, subscriber)
        }
        protocol.C()
        protocol.x()
      }
      struct.latestTaskTag?.let {
        protocol.w(12, 6)
        TaskTagStatus.ADAPTER.write(protocol, it)
        protocol.x()
      }
      protocol.y()
      protocol.L()
    }
  }

  class Builder() : c<MonitoringConfig> {
    private var uuid: String? = null
    private var clusterName: String? = null
    private var interval: Long? = 60L
    private var publishers: List<MonitoringPublisher>? = null
    private var subscribers: List<MonitoringSubscriber>? = null
    private var latestTaskTag: TaskTagStatus? = null

    /**
     * List and struct references are taken from the source as they are, not copied.
     */
    constructor(source: MonitoringConfig) : this() {
      this.uuid = source.uuid
      this.clusterName = source.clusterName
      this.interval = source.interval
      this.publishers = source.publishers
      this.subscribers = source.subscribers
      this.latestTaskTag = source.latestTaskTag
    }

    fun uuid(uuid: String?) = apply { this.uuid = uuid }

    fun clusterName(clusterName: String?) = apply { this.clusterName = clusterName }

    fun interval(interval: Long?) = apply { this.interval = interval }

    fun publishers(publishers: List<MonitoringPublisher>?) = apply { this.publishers = publishers }

    fun subscribers(subscribers: List<MonitoringSubscriber>?) = apply { this.subscribers = subscribers }

    fun latestTaskTag(latestTaskTag: TaskTagStatus?) = apply { this.latestTaskTag = latestTaskTag }

    override fun build(): MonitoringConfig {
      return MonitoringConfig(
        this.uuid,
        this.clusterName,
        this.interval,
        this.publishers,
        this.subscribers,
        this.latestTaskTag
      )
    }

    /**
     * interval goes back to 60, not null, so a reset builder matches a new one.
     */
    override fun reset() {
      this.uuid = null
      this.clusterName = null
      this.interval = 60L
      this.publishers = null
      this.subscribers = null
      this.latestTaskTag = null
    }
  }
}
