package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

data class Cluster(
  @JvmField val uuid: String?,
  @JvmField val filesystemID: String?,
  @JvmField val clusterName: String?,
  @JvmField val icosVersion: String?,
  @JvmField val latestTaskTag: TaskTagStatus?,
  @JvmField val brand: String?,
  @JvmField val isRESTAPIEnabled: Boolean?
) : Struct {

  override fun write(protocol: Protocol) {
    ADAPTER.write(protocol, this)
  }
  
  class ClusterAdapter : Adapter<Cluster, Cluster.Builder> {
    override fun read(protocol: Protocol): Cluster = read(protocol, Builder())
    
    @Suppress("NAME_SHADOWING")
    override fun read(protocol: Protocol, builder: Builder): Cluster {
      protocol.readStructBegin()
      while (true) {
        val field = protocol.readFieldBegin()
        val type = field.typeId
        when {
          // A zero type stops the loop before protocol.readFieldEnd(), so that call is skipped for the
          // terminator.
          type == 0.toByte() -> break
          (field.fieldId == 1.toShort()) &&
              (type == 11.toByte()) -> builder.uuid(protocol.readString())
          (field.fieldId == 2.toShort()) &&
              (type == 11.toByte()) -> builder.filesystemID(protocol.readString())
          (field.fieldId == 3.toShort()) &&
              (type == 11.toByte()) -> builder.clusterName(protocol.readString())
          (field.fieldId == 4.toShort()) &&
              (type == 11.toByte()) -> builder.icosVersion(protocol.readString())
          (field.fieldId == 5.toShort()) &&
              (type == 12.toByte()) -> builder.latestTaskTag(TaskTagStatus.ADAPTER.read(protocol))
          (field.fieldId == 6.toShort()) &&
              (type == 11.toByte()) -> builder.brand(protocol.readString())
          (field.fieldId == 7.toShort()) &&
              (type == 2.toByte()) -> builder.isRESTAPIEnabled(protocol.readBool())
          else -> ProtocolUtil.skip(protocol, type)
        }
        protocol.readFieldEnd()
      }
      protocol.readStructEnd()
      return builder.build()
    }
    
    /**
     * Fields go out in ascending id order, each only when non-null. Ids and tags must stay paired
     * with the reader's branches, or the value falls to the ProtocolUtil.skip branch on read.
     */
    override fun write(protocol: Protocol, struct: Cluster) {
      protocol.writeStructBegin("Cluster")
      val uuid = struct.uuid
      if (uuid != null) {
        protocol.writeFieldBegin("uuid", 1, TType.STRING)
        protocol.writeString(uuid)
        protocol.writeFieldEnd()
      }
      val filesystemID = struct.filesystemID
      if (filesystemID != null) {
        protocol.writeFieldBegin("filesystemID", 2, TType.STRING)
        protocol.writeString(filesystemID)
        protocol.writeFieldEnd()
      }
      val clusterName = struct.clusterName
      if (clusterName != null) {
        protocol.writeFieldBegin("clusterName", 3, TType.STRING)
        protocol.writeString(clusterName)
        protocol.writeFieldEnd()
      }
      val icosVersion = struct.icosVersion
      if (icosVersion != null) {
        protocol.writeFieldBegin("icosVersion", 4, TType.STRING)
        protocol.writeString(icosVersion)
        protocol.writeFieldEnd()
      }
      val latestTaskTag = struct.latestTaskTag
      if (latestTaskTag != null) {
        // Tag 12 marks the nested TaskTagStatus. It is written by its own adapter between the
        // field header and protocol.writeFieldEnd(), matching the nested read in the reader.
        protocol.writeFieldBegin("latestTaskTag", 5, TType.STRUCT)
        TaskTagStatus.ADAPTER.write(protocol, latestTaskTag)
        protocol.writeFieldEnd()
      }
      val brand = struct.brand
      if (brand != null) {
        protocol.writeFieldBegin("brand", 6, TType.STRING)
        protocol.writeString(brand)
        protocol.writeFieldEnd()
      }
      val isRESTAPIEnabled = struct.isRESTAPIEnabled
      if (isRESTAPIEnabled != null) {
        protocol.writeFieldBegin("isRESTAPIEnabled", 7, TType.BOOL)
        protocol.writeBool(isRESTAPIEnabled)
        protocol.writeFieldEnd()
      }
      protocol.writeFieldStop()
      protocol.writeStructEnd()
    }
  }
  
  class Builder() : StructBuilder<Cluster> {
    private var uuid: String? = null
    private var filesystemID: String? = null
    private var clusterName: String? = null
    private var icosVersion: String? = null
    private var latestTaskTag: TaskTagStatus? = null
    private var brand: String? = null
    private var isRESTAPIEnabled: Boolean? = null
    /**
     * Constructs a new Builder with all the same values as [source].
     */
    constructor(source: Cluster) : this() {
      this.uuid = source.uuid
      this.filesystemID = source.filesystemID
      this.clusterName = source.clusterName
      this.icosVersion = source.icosVersion
      this.latestTaskTag = source.latestTaskTag
      this.brand = source.brand
      this.isRESTAPIEnabled = source.isRESTAPIEnabled
    }
    /**
     * Sets the optional [uuid] property on the new [Cluster] instance.
     */
    fun uuid(uuid: String?) = apply {
      this.uuid = uuid
    }
    /**
     * Sets the optional [filesystemID] property on the new [Cluster] instance.
     */
    fun filesystemID(filesystemID: String?) = apply {
      this.filesystemID = filesystemID
    }
    /**
     * Sets the optional [clusterName] property on the new [Cluster] instance.
     */
    fun clusterName(clusterName: String?) = apply {
      this.clusterName = clusterName
    }
    /**
     * Sets the optional [icosVersion] property on the new [Cluster] instance.
     */
    fun icosVersion(icosVersion: String?) = apply {
      this.icosVersion = icosVersion
    }
    /**
     * Sets the optional [latestTaskTag] property on the new [Cluster] instance.
     */
    fun latestTaskTag(latestTaskTag: TaskTagStatus?) = apply {
      this.latestTaskTag = latestTaskTag
    }
    /**
     * Sets the optional [brand] property on the new [Cluster] instance.
     */
    fun brand(brand: String?) = apply {
      this.brand = brand
    }
    /**
     * Sets the optional [isRESTAPIEnabled] property on the new [Cluster] instance.
     */
    fun isRESTAPIEnabled(isRESTAPIEnabled: Boolean?) = apply {
      this.isRESTAPIEnabled = isRESTAPIEnabled
    }
    
    /**
     * Sets all optional properties to null.
     */
    override fun reset() {
      uuid = null
      filesystemID = null
      clusterName = null
      icosVersion = null
      latestTaskTag = null
      brand = null
      isRESTAPIEnabled = null
    }
    
    /**
     * Returns a new [Cluster] instance with the fields that were set on this [Builder].
     */
    override fun build(): Cluster = Cluster(
        uuid,
        filesystemID,
        clusterName,
        icosVersion,
        latestTaskTag,
        brand,
        isRESTAPIEnabled
    )
  }
  
  companion object {
    /**
     * This instance of ClusterAdapter can be used to write Cluster instances to a protocol or read a protocol into Cluster instances.
     */
    @JvmField
    val ADAPTER: Adapter<Cluster, Builder> = ClusterAdapter()
  }
}
