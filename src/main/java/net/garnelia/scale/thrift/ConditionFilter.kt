/*
 * Carries filter settings and serializes them over a Thrift Protocol as field ids 1 to 7: a name,
 * a list of node UUID strings, four optional booleans and an optional Int.
 * ConditionFilterAdapter.read drives a Builder from the wire and calls build once the stop marker
 * arrives. write emits each non-null field in id order and then the stop marker. Every field is
 * nullable and absent fields are not written, so a null value comes back null after a round trip.
 * Unknown ids and mismatched types are skipped rather than treated as errors.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

data class ConditionFilter(
  @JvmField
  val name: String?,
  @JvmField
  val nodeUUIDs: List<String>?,
  @JvmField
  val includeSet: Boolean?,
  @JvmField
  val includeNotOK: Boolean?,
  @JvmField
  val singleNodeOnly: Boolean?,
  @JvmField
  val includeModifiedWithin: Boolean?,
  @JvmField
  val modifiedWithin: Int?
) : Struct {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ConditionFilter) return false
    if (name != other.name) return false
    if (nodeUUIDs != other.nodeUUIDs) return false
    if (includeSet != other.includeSet) return false
    if (includeNotOK != other.includeNotOK) return false
    if (singleNodeOnly != other.singleNodeOnly) return false
    if (includeModifiedWithin != other.includeModifiedWithin) return false
    if (modifiedWithin != other.modifiedWithin) return false
    return true
  }

  /**
   * Combines the field hashes with the usual multiplier 31, in declaration order, counting null as
   * 0. For example, if only modifiedWithin = 5 is set, every earlier step stays 0 and the result
   * is 31 * 0 + 5 = 5.
   */
  override fun hashCode(): Int {
    var result = name?.hashCode() ?: 0
    result = 31 * result + (nodeUUIDs?.hashCode() ?: 0)
    result = 31 * result + (includeSet?.hashCode() ?: 0)
    result = 31 * result + (includeNotOK?.hashCode() ?: 0)
    result = 31 * result + (singleNodeOnly?.hashCode() ?: 0)
    result = 31 * result + (includeModifiedWithin?.hashCode() ?: 0)
    result = 31 * result + (modifiedWithin?.hashCode() ?: 0)
    return result
  }

  /**
   * Lists print through List.toString, so nodeUUIDs appears as [a, b], and any null field appears
   * as null.
   */
  override fun toString(): String {
    return "ConditionFilter(name=" + name + ", " + "nodeUUIDs=" + nodeUUIDs + ", " + "includeSet=" +
        includeSet + ", " + "includeNotOK=" + includeNotOK + ", " + "singleNodeOnly=" +
        singleNodeOnly + ", " + "includeModifiedWithin=" + includeModifiedWithin + ", " +
        "modifiedWithin=" + modifiedWithin + ")"
  }

  override fun write(protocol: Protocol) {
    ADAPTER.write(protocol, this)
  }

  class Builder() : StructBuilder<ConditionFilter> {
    private var name: String? = null

    private var nodeUUIDs: List<String>? = null

    private var includeSet: Boolean? = null

    private var includeNotOK: Boolean? = null

    private var singleNodeOnly: Boolean? = null

    private var includeModifiedWithin: Boolean? = null

    private var modifiedWithin: Int? = null

    constructor(source: ConditionFilter) : this() {
      this.name = source.name
      // Only the list reference is assigned, so the builder and the source share the same List
      // instance.
      this.nodeUUIDs = source.nodeUUIDs
      this.includeSet = source.includeSet
      this.includeNotOK = source.includeNotOK
      this.singleNodeOnly = source.singleNodeOnly
      this.includeModifiedWithin = source.includeModifiedWithin
      this.modifiedWithin = source.modifiedWithin
    }

    fun name(name: String?) = apply { this.name = name }

    fun nodeUUIDs(nodeUUIDs: List<String>?) = apply { this.nodeUUIDs = nodeUUIDs }

    fun includeSet(includeSet: Boolean?) = apply { this.includeSet = includeSet }

    fun includeNotOK(includeNotOK: Boolean?) = apply { this.includeNotOK = includeNotOK }

    fun singleNodeOnly(singleNodeOnly: Boolean?) = apply { this.singleNodeOnly = singleNodeOnly }

    fun includeModifiedWithin(includeModifiedWithin: Boolean?) = apply { this.includeModifiedWithin = includeModifiedWithin }

    fun modifiedWithin(modifiedWithin: Int?) = apply { this.modifiedWithin = modifiedWithin }

    override fun build(): ConditionFilter = ConditionFilter(
      name = name,
      nodeUUIDs = nodeUUIDs,
      includeSet = includeSet,
      includeNotOK = includeNotOK,
      singleNodeOnly = singleNodeOnly,
      includeModifiedWithin = includeModifiedWithin,
      modifiedWithin = modifiedWithin
    )

    /**
     * Sets every field back to null, the same state as a fresh Builder().
     */
    override fun reset() {
      name = null
      nodeUUIDs = null
      includeSet = null
      includeNotOK = null
      singleNodeOnly = null
      includeModifiedWithin = null
      modifiedWithin = null
    }
  }

  companion object {
    @JvmField
    val ADAPTER: Adapter<ConditionFilter, Builder> = ConditionFilterAdapter()
  }

  class ConditionFilterAdapter() : Adapter<ConditionFilter, Builder> {
    override fun read(protocol: Protocol): ConditionFilter = read(protocol, Builder())

    /**
     * If a caller passes its own builder, fields missing from the stream keep whatever that
     * builder already holds. If an id appears twice, the later value overwrites the earlier one.
     */
    override fun read(protocol: Protocol, builder: Builder): ConditionFilter {
      protocol.readStructBegin()
      while (true) {
        val field = protocol.readFieldBegin()
        // field type 0 marks the end of the struct
        if (field.typeId == 0.toByte()) break
        when (field.fieldId) {
          1.toShort() -> if (field.typeId == 11.toByte())
              builder.name(protocol.readString()) else ProtocolUtil.skip(protocol, field.typeId)
          // The value is decoded as a list only when its type matches the TType.LIST that write
          // uses. Otherwise the whole value is skipped, and nodeUUIDs keeps the builder's current
          // value.
          2.toShort() -> if (field.typeId == 15.toByte()) {
              val listMetadata = protocol.readListBegin()
              // The list is presized from the count in the list header. A count of 0 yields an
              // empty list rather than null, so null and empty remain distinct after a round trip.
              val list = ArrayList<String>(listMetadata.size)
              for (i in 0 until listMetadata.size) {
                // The element type in the list header is not checked here; every element is read
                // with readString.
                list += protocol.readString()
              }
              protocol.readListEnd()
              builder.nodeUUIDs(list)
          } else ProtocolUtil.skip(protocol, field.typeId)
          // Fields 3 to 6 each require the boolean type that write uses. This means, for example,
          // that an Int sent under id 3 is skipped instead of being read as a boolean.
          3.toShort() -> if (field.typeId == 2.toByte())
              builder.includeSet(protocol.readBool()) else ProtocolUtil.skip(protocol, field.typeId)
          4.toShort() -> if (field.typeId == 2.toByte())
              builder.includeNotOK(protocol.readBool()) else ProtocolUtil.skip(protocol, field.typeId)
          5.toShort() -> if (field.typeId == 2.toByte())
              builder.singleNodeOnly(protocol.readBool()) else ProtocolUtil.skip(protocol, field.typeId)
          6.toShort() -> if (field.typeId == 2.toByte())
              builder.includeModifiedWithin(protocol.readBool()) else ProtocolUtil.skip(protocol, field.typeId)
          // modifiedWithin is accepted only with the TType.I32 type that write emits for field 7.
          7.toShort() -> if (field.typeId == 8.toByte())
              builder.modifiedWithin(protocol.readI32()) else ProtocolUtil.skip(protocol, field.typeId)
          else -> ProtocolUtil.skip(protocol, field.typeId)}
        protocol.readFieldEnd()
      }
      protocol.readStructEnd()
      return builder.build()
    }

    override fun write(protocol: Protocol, struct: ConditionFilter) {
      protocol.writeStructBegin("ConditionFilter")
      if (struct.name != null) {
        protocol.writeFieldBegin("name", 1, TType.STRING)
        protocol.writeString(struct.name)
        protocol.writeFieldEnd()
      }
      // A null list omits the field entirely. An empty list is still written, as a header with
      // size 0.
      if (struct.nodeUUIDs != null) {
        protocol.writeFieldBegin("nodeUUIDs", 2, TType.LIST)
        // This element type must agree with read, which decodes every element with readString.
        protocol.writeListBegin(11.toByte(), struct.nodeUUIDs.size)
        for (nodeUUID in struct.nodeUUIDs) {
          protocol.writeString(nodeUUID)
        }
        protocol.writeListEnd()
        protocol.writeFieldEnd()
      }
      if (struct.includeSet != null) {
        protocol.writeFieldBegin("includeSet", 3, TType.BOOL)
        protocol.writeBool(struct.includeSet)
        protocol.writeFieldEnd()
      }
      if (struct.includeNotOK != null) {
        protocol.writeFieldBegin("includeNotOK", 4, TType.BOOL)
        protocol.writeBool(struct.includeNotOK)
        protocol.writeFieldEnd()
      }
      if (struct.singleNodeOnly != null) {
        protocol.writeFieldBegin("singleNodeOnly", 5, TType.BOOL)
        protocol.writeBool(struct.singleNodeOnly)
        protocol.writeFieldEnd()
      }
      if (struct.includeModifiedWithin != null) {
        protocol.writeFieldBegin("includeModifiedWithin", 6, TType.BOOL)
        protocol.writeBool(struct.includeModifiedWithin)
        protocol.writeFieldEnd()
      }
      if (struct.modifiedWithin != null) {
        protocol.writeFieldBegin("modifiedWithin", 7, TType.I32)
        protocol.writeI32(struct.modifiedWithin)
        protocol.writeFieldEnd()
      }
      // The stop marker ends the struct. read loops until it sees field type 0, so without this
      // marker a reader would carry on into whatever bytes follow.
      protocol.writeFieldStop()
      protocol.writeStructEnd()
    }
  }
}
