/*
 * Represents a configuration entry made of three optional strings, uuid, key and value, and
 * carries it over a Thrift Protocol as fields 1, 2 and 3. ConfigKeyAdapter.write emits only the
 * non-null fields and then a stop marker. read loops over the incoming fields, feeds the matching
 * ones into a Builder, skips the rest, and builds at the stop marker. Builder's copy constructor
 * also lets callers take an instance, change some fields and build a new one.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

data class ConfigKey(
  @JvmField
  val uuid: String?,
  @JvmField
  val key: String?,
  @JvmField
  val value: String?
) : Struct {
  override fun toString(): String {
    return "ConfigKey(uuid=${uuid}, key=${key}, value=${value})"
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ConfigKey) return false
    if (uuid != other.uuid) return false
    if (key != other.key) return false
    if (value != other.value) return false
    return true
  }

  /**
   * Fields are folded in order with multiplier 31, counting null as 0. For example, with only key
   * set and key.hashCode() = h, uuid gives 0, key gives 31 * 0 + h = h, and value gives 31 * h + 0
   * = 31h.
   */
  override fun hashCode(): Int {
    var result = uuid?.hashCode() ?: 0
    result = 31 * result + (key?.hashCode() ?: 0)
    result = 31 * result + (value?.hashCode() ?: 0)
    return result
  }

  override fun write(protocol: Protocol) {
    ADAPTER.write(protocol, this)
  }

  class Builder() : StructBuilder<ConfigKey> {
    private var uuid: String? = null

    private var key: String? = null

    private var value: String? = null

    /**
     * Copies all three fields, so build() on an untouched copy produces an instance equal to
     * source.
     */
    constructor(source: ConfigKey) : this() {
      this.uuid = source.uuid
      this.key = source.key
      this.value = source.value
    }

    fun uuid(uuid: String?) = apply { this.uuid = uuid }

    fun key(key: String?) = apply { this.key = key }

    fun value(value: String?) = apply { this.value = value }

    override fun build(): ConfigKey = ConfigKey(
      uuid = uuid,
      key = key,
      value = value
    )

    /**
     * Clears all three fields, the same state as a fresh Builder(), so the builder can be reused.
     */
    override fun reset() {
      uuid = null
      key = null
      value = null
    }
  }

  companion object {
    @JvmField
    val ADAPTER: Adapter<ConfigKey, Builder> = ConfigKeyAdapter()
  }

  class ConfigKeyAdapter() : Adapter<ConfigKey, Builder> {
    override fun read(protocol: Protocol): ConfigKey = read(protocol, Builder())

    /**
     * Each of the three ids is accepted only with the TType.STRING type that write uses. A wrong
     * type is skipped, and that field keeps the builder's prior value. If an id repeats, the last
     * value read wins.
     */
    override fun read(protocol: Protocol, builder: Builder): ConfigKey {
      protocol.readStructBegin()
      while (true) {
        val field = protocol.readFieldBegin()
        // field type 0 marks the end of the struct
        if (field.typeId == 0.toByte()) break
        when (field.fieldId) {
          1.toShort() -> if (field.typeId == 11.toByte())
              builder.uuid(protocol.readString()) else ProtocolUtil.skip(protocol, field.typeId)
          2.toShort() -> if (field.typeId == 11.toByte())
              builder.key(protocol.readString()) else ProtocolUtil.skip(protocol, field.typeId)
          3.toShort() -> if (field.typeId == 11.toByte())
              builder.value(protocol.readString()) else ProtocolUtil.skip(protocol, field.typeId)
          else -> ProtocolUtil.skip(protocol, field.typeId)}
        protocol.readFieldEnd()
      }
      protocol.readStructEnd()
      return builder.build()
    }

    /**
     * Fields go out in id order 1, 2, 3. An all-null entry writes only the struct begin, the stop
     * marker and the struct end, and reads back as an all-null ConfigKey.
     */
    override fun write(protocol: Protocol, struct: ConfigKey) {
      protocol.writeStructBegin("ConfigKey")
      if (struct.uuid != null) {
        protocol.writeFieldBegin("uuid", 1, TType.STRING)
        protocol.writeString(struct.uuid)
        protocol.writeFieldEnd()
      }
      if (struct.key != null) {
        protocol.writeFieldBegin("key", 2, TType.STRING)
        protocol.writeString(struct.key)
        protocol.writeFieldEnd()
      }
      if (struct.value != null) {
        protocol.writeFieldBegin("value", 3, TType.STRING)
        protocol.writeString(struct.value)
        protocol.writeFieldEnd()
      }
      protocol.writeFieldStop()
      protocol.writeStructEnd()
    }
  }
}
