/*
 * Carries a monitoring setup across a Thrift protocol: two strings, an interval, publisher and
 * subscriber lists and a nested TaskTagStatus. The companion ADAPTER does all encoding and
 * decoding. The writer emits each non-null field under ids 1 to 6 and ends with a stop marker. The
 * reader loops until that marker, routes each id to a Builder setter and calls build() at the end.
 * Nested values pass through MonitoringPublisher.ADAPTER, MonitoringSubscriber.ADAPTER and
 * TaskTagStatus.ADAPTER in both directions. The interval defaults to 60 in the constructor, in a
 * fresh Builder and after reset(), so a missing interval field reads back as 60.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

/**
 * Only interval has a default. Later parameters have none, so Kotlin callers must use named
 * arguments to rely on it, and Java callers see a constructor that takes all six values.
 */
data class MonitoringConfig(
  @JvmField val uuid: String?,
  @JvmField val clusterName: String?,
  @JvmField val interval: Long? = 60L,
  @JvmField val publishers: List<MonitoringPublisher>?,
  @JvmField val subscribers: List<MonitoringSubscriber>?,
  @JvmField val latestTaskTag: TaskTagStatus?
) : Struct {
  override fun write(protocol: Protocol) = ADAPTER.write(protocol, this)

  companion object {
    @JvmField
    val ADAPTER: Adapter<MonitoringConfig, Builder> = MonitoringConfigAdapter()
  }

  class MonitoringConfigAdapter : Adapter<MonitoringConfig, Builder> {
    override fun read(protocol: Protocol, builder: Builder): MonitoringConfig {
      protocol.readStructBegin()
      while (true) {
        val field = protocol.readFieldBegin()
        // Type codes: 0 = stop, 10 = i64, 11 = string, 12 = struct, 15 = list
        if (field.typeId.toInt() == 0) { break }
        // Ids 1 to 6 must match the ids used in write. A repeated id overwrites the earlier value,
        // and unknown ids or mismatched types go to ProtocolUtil.skip.
        when (field.fieldId.toInt()) {
          1 -> when (field.typeId.toInt()) {
            11 -> builder.uuid(protocol.readString())
            else -> ProtocolUtil.skip(protocol, field.typeId)
          }
          2 -> when (field.typeId.toInt()) {
            11 -> builder.clusterName(protocol.readString())
            else -> ProtocolUtil.skip(protocol, field.typeId)
          }
          3 -> when (field.typeId.toInt()) {
            // readI64 yields a Long, so any 64-bit value is accepted here, including zero or a
            // negative number, with no range check.
            10 -> builder.interval(protocol.readI64())
            else -> ProtocolUtil.skip(protocol, field.typeId)
          }
          4 -> when (field.typeId.toInt()) {
            15 -> {
              // listMeta.size sizes the list and bounds the loop. A negative count makes the
              // ArrayList constructor throw.
              val listMeta = protocol.readListBegin()
              val list = ArrayList<MonitoringPublisher>(listMeta.size)
              for (i in 0 until listMeta.size) {
                list.add(MonitoringPublisher.ADAPTER.read(protocol))
              }
              protocol.readListEnd()
              // A list with count 0 still sets an empty, non-null list. Only an absent field 4
              // leaves publishers null, and the same holds for subscribers under field 5.
              builder.publishers(list)
            }
            else -> ProtocolUtil.skip(protocol, field.typeId)
          }
          5 -> when (field.typeId.toInt()) {
            15 -> {
              val listMeta = protocol.readListBegin()
              val list = ArrayList<MonitoringSubscriber>(listMeta.size)
              for (i in 0 until listMeta.size) {
                list.add(MonitoringSubscriber.ADAPTER.read(protocol))
              }
              protocol.readListEnd()
              builder.subscribers(list)
            }
            else -> ProtocolUtil.skip(protocol, field.typeId)
          }
          6 -> when (field.typeId.toInt()) {
            // TaskTagStatus.ADAPTER.read decodes the nested struct from the same protocol,
            // continuing from the current position before readFieldEnd is called here.
            12 -> builder.latestTaskTag(TaskTagStatus.ADAPTER.read(protocol))
            else -> ProtocolUtil.skip(protocol, field.typeId)
          }
          else -> ProtocolUtil.skip(protocol, field.typeId)
        }
        protocol.readFieldEnd()
      }
      protocol.readStructEnd()
      return builder.build()
    }

    /**
     * A fresh Builder starts with interval 60, so input without field 3 gives interval = 60.
     */
    override fun read(protocol: Protocol) = read(protocol, Builder())

    override fun write(protocol: Protocol, struct: MonitoringConfig) {
      protocol.writeStructBegin("MonitoringConfig")
      struct.uuid?.let {
        protocol.writeFieldBegin("uuid", 1, TType.STRING)
        protocol.writeString(it)
        protocol.writeFieldEnd()
      }
      struct.clusterName?.let {
        protocol.writeFieldBegin("clusterName", 2, TType.STRING)
        protocol.writeString(it)
        protocol.writeFieldEnd()
      }
      // A null interval is not written. For example, Builder().interval(null).build() has interval
      // null, but writing it and reading it back gives 60.
      struct.interval?.let {
        protocol.writeFieldBegin("interval", 3, TType.I64)
        protocol.writeI64(it)
        protocol.writeFieldEnd()
      }
      struct.publishers?.let {
        protocol.writeFieldBegin("publishers", 4, TType.LIST)
        // 12 is the Thrift struct type code, used as the element type for both the publishers and
        // subscribers lists.
        protocol.writeListBegin(12, it.size)
        for (publisher in it) {
          MonitoringPublisher.ADAPTER.write(protocol, publisher)
        }
        protocol.writeListEnd()
        protocol.writeFieldEnd()
      }
      struct.subscribers?.let {
        protocol.writeFieldBegin("subscribers", 5, TType.LIST)
        protocol.writeListBegin(12, it.size)
        for (subscriber in it) {
          MonitoringSubscriber.ADAPTER.write(protocol, subscriber)
        }
        protocol.writeListEnd()
        protocol.writeFieldEnd()
      }
      struct.latestTaskTag?.let {
        protocol.writeFieldBegin("latestTaskTag", 6, TType.STRUCT)
        TaskTagStatus.ADAPTER.write(protocol, it)
        protocol.writeFieldEnd()
      }
      // This ends the field sequence. The reader's loop stops when it sees this type-0 marker.
      protocol.writeFieldStop()
      protocol.writeStructEnd()
    }
  }

  class Builder() : StructBuilder<MonitoringConfig> {
    private var uuid: String? = null
    private var clusterName: String? = null
    /**
     * This matches the constructor default, so build() on a fresh builder gives an interval of 60.
     */
    private var interval: Long? = 60L
    private var publishers: List<MonitoringPublisher>? = null
    private var subscribers: List<MonitoringSubscriber>? = null
    private var latestTaskTag: TaskTagStatus? = null

    /**
     * Every value is copied as it stands, including a null interval. The list and TaskTagStatus
     * references are shared with source, not duplicated.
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

    override fun reset() {
      this.uuid = null
      this.clusterName = null
      // reset() restores 60 rather than null, so a reset builder matches a fresh one.
      this.interval = 60L
      this.publishers = null
      this.subscribers = null
      this.latestTaskTag = null
    }
  }
}
