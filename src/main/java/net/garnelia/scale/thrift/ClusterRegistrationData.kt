package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

data class ClusterRegistrationData(
  @JvmField val xmlToSubmit: String?,
  @JvmField val clusterID: String?
) : Struct {

  override fun write(protocol: Protocol) {
    ADAPTER.write(protocol, this)
  }
  
  class ClusterRegistrationDataAdapter : Adapter<ClusterRegistrationData, ClusterRegistrationData.Builder> {
    override fun read(protocol: Protocol): ClusterRegistrationData = read(protocol, Builder())
    
    @Suppress("NAME_SHADOWING")
    override fun read(protocol: Protocol, builder: Builder): ClusterRegistrationData {
      protocol.readStructBegin()
      while (true) {
        val field = protocol.readFieldBegin()
        val type = field.typeId
        when {
          // The loop exits on type 0 before protocol.readFieldEnd(), so no field-end call is made for the
          // terminator.
          type == 0.toByte() -> break
          (field.fieldId == 1.toShort()) &&
              (type == 11.toByte()) -> builder.xmlToSubmit(protocol.readString())
          (field.fieldId == 2.toShort()) &&
              (type == 11.toByte()) -> builder.clusterID(protocol.readString())
          else -> ProtocolUtil.skip(protocol, type)
        }
        protocol.readFieldEnd()
      }
      protocol.readStructEnd()
      return builder.build()
    }
    
    /**
     * xmlToSubmit is written before clusterID, in id order. Either one is left out entirely when
     * null, and the ids here must match those the reader checks.
     */
    override fun write(protocol: Protocol, struct: ClusterRegistrationData) {
      protocol.writeStructBegin("ClusterRegistrationData")
      val xmlToSubmit = struct.xmlToSubmit
      if (xmlToSubmit != null) {
        protocol.writeFieldBegin("xmlToSubmit", 1, TType.STRING)
        protocol.writeString(xmlToSubmit)
        protocol.writeFieldEnd()
      }
      val clusterID = struct.clusterID
      if (clusterID != null) {
        protocol.writeFieldBegin("clusterID", 2, TType.STRING)
        protocol.writeString(clusterID)
        protocol.writeFieldEnd()
      }
      protocol.writeFieldStop()
      protocol.writeStructEnd()
    }
  }
  
  /**
   * build() requires no field, so an instance with both values null is valid and writes no fields.
   */
  class Builder() : StructBuilder<ClusterRegistrationData> {
    private var xmlToSubmit: String? = null
    private var clusterID: String? = null
    /**
     * Constructs a new Builder with all the same values as [source].
     */
    constructor(source: ClusterRegistrationData) : this() {
      this.xmlToSubmit = source.xmlToSubmit
      this.clusterID = source.clusterID
    }
    /**
     * Sets the optional [xmlToSubmit] property on the new [ClusterRegistrationData] instance.
     */
    fun xmlToSubmit(xmlToSubmit: String?) = apply {
      this.xmlToSubmit = xmlToSubmit
    }
    /**
     * Sets the optional [clusterID] property on the new [ClusterRegistrationData] instance.
     */
    fun clusterID(clusterID: String?) = apply {
      this.clusterID = clusterID
    }
    
    /**
     * Sets all optional properties to null.
     */
    override fun reset() {
      xmlToSubmit = null
      clusterID = null
    }
    
    /**
     * Returns a new [ClusterRegistrationData] instance with the fields that were set on this [Builder].
     */
    override fun build(): ClusterRegistrationData = ClusterRegistrationData(
        xmlToSubmit,
        clusterID
    )
  }
  
  companion object {
    /**
     * This instance of ClusterRegistrationDataAdapter can be used to write ClusterRegistrationData instances to a protocol or read a protocol into ClusterRegistrationData instances.
     */
    @JvmField
    val ADAPTER: Adapter<ClusterRegistrationData, Builder> = ClusterRegistrationDataAdapter()
  }
}
