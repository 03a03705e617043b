package net.garnelia.scale.thrift

import androidx.constraintlayout.widget.i_2
import support.MenuItemToggler
import u2.a_2
import u2.b_2
import u2.c
import v2.f_2

data class Cluster(
  @JvmField val uuid: String?,
  @JvmField val filesystemID: String?,
  @JvmField val clusterName: String?,
  @JvmField val icosVersion: String?,
  @JvmField val latestTaskTag: TaskTagStatus?,
  @JvmField val brand: String?,
  @JvmField val isRESTAPIEnabled: Boolean?
) : b_2 {

  override fun write(protocol: f_2) {
    ADAPTER.write(protocol, this)
  }
  
  class ClusterAdapter : a_2<Cluster, Cluster.Builder> {
    override fun read(protocol: f_2): Cluster = read(protocol, Builder())
    
    @Suppress("NAME_SHADOWING")
    override fun read(protocol: f_2, builder: Builder): Cluster {
      protocol.s()
      while (true) {
        val field = protocol.d()
        val type = field.a
        when {
          // A zero type stops the loop before protocol.e(), so that call is skipped for the
          // terminator.
          type == 0.toByte() -> break
          (field.b == 1.toShort()) &&
              (type == 11.toByte()) -> builder.uuid(protocol.r())
          (field.b == 2.toShort()) &&
              (type == 11.toByte()) -> builder.filesystemID(protocol.r())
          (field.b == 3.toShort()) &&
              (type == 11.toByte()) -> builder.clusterName(protocol.r())
          (field.b == 4.toShort()) &&
              (type == 11.toByte()) -> builder.icosVersion(protocol.r())
          (field.b == 5.toShort()) &&
              (type == 12.toByte()) -> builder.latestTaskTag(TaskTagStatus.ADAPTER.read(protocol))
          (field.b == 6.toShort()) &&
              (type == 11.toByte()) -> builder.brand(protocol.r())
          (field.b == 7.toShort()) &&
              (type == 2.toByte()) -> builder.isRESTAPIEnabled(protocol.a())
          else -> i_2.x0(protocol, type)
        }
        protocol.e()
      }
      protocol.t()
      return builder.build()
    }
    
    /**
     * Fields go out in ascending id order, each only when non-null. Ids and tags must stay paired
     * with the reader's branches, or the value falls to the i_2.x0 branch on read.
     */
    override fun write(protocol: f_2, struct: Cluster) {
      protocol.K()
      val uuid = struct.uuid
      if (uuid != null) {
        protocol.w(11, 1)
        protocol.J(uuid)
        protocol.x()
      }
      val filesystemID = struct.filesystemID
      if (filesystemID != null) {
        protocol.w(11, 2)
        protocol.J(filesystemID)
        protocol.x()
      }
      val clusterName = struct.clusterName
      if (clusterName != null) {
        protocol.w(11, 3)
        protocol.J(clusterName)
        protocol.x()
      }
      val icosVersion = struct.icosVersion
      if (icosVersion != null) {
        protocol.w(11, 4)
        protocol.J(icosVersion)
        protocol.x()
      }
      val latestTaskTag = struct.latestTaskTag
      if (latestTaskTag != null) {
        // Tag 12 marks the nested TaskTagStatus. It is written by its own adapter between the
        // field header and protocol.x(), matching the nested read in the reader.
        protocol.w(12, 5)
        TaskTagStatus.ADAPTER.write(protocol, latestTaskTag)
        protocol.x()
      }
      val brand = struct.brand
      if (brand != null) {
        protocol.w(11, 6)
        protocol.J(brand)
        protocol.x()
      }
      val isRESTAPIEnabled = struct.isRESTAPIEnabled
      if (isRESTAPIEnabled != null) {
        // Unlike every other field, no protocol.x() follows here, because the call below already
        // ends the field; adding one would end it twice.
        protocol.w(2, 7)
        // Writes the bool value and ends the field.
        MenuItemToggler.v(isRESTAPIEnabled, protocol)
      }
      protocol.y()
      protocol.L()
    }
  }
  
  class Builder() : c<Cluster> {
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
    val ADAPTER: a_2<Cluster, Builder> = ClusterAdapter()
  }
}
