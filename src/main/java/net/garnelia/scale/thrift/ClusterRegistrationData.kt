package net.garnelia.scale.thrift

import androidx.constraintlayout.widget.i_2
import u2.a_2
import u2.b_2
import u2.c
import v2.f_2

data class ClusterRegistrationData(
  @JvmField val xmlToSubmit: String?,
  @JvmField val clusterID: String?
) : b_2 {

  override fun write(protocol: f_2) {
    ADAPTER.write(protocol, this)
  }
  
  class ClusterRegistrationDataAdapter : a_2<ClusterRegistrationData, ClusterRegistrationData.Builder> {
    override fun read(protocol: f_2): ClusterRegistrationData = read(protocol, Builder())
    
    @Suppress("NAME_SHADOWING")
    override fun read(protocol: f_2, builder: Builder): ClusterRegistrationData {
      protocol.s()
      while (true) {
        val field = protocol.d()
        val type = field.a
        when {
          // The loop exits on type 0 before protocol.e(), so no field-end call is made for the
          // terminator.
          type == 0.toByte() -> break
          (field.b == 1.toShort()) &&
              (type == 11.toByte()) -> builder.xmlToSubmit(protocol.r())
          (field.b == 2.toShort()) &&
              (type == 11.toByte()) -> builder.clusterID(protocol.r())
          else -> i_2.x0(protocol, type)
        }
        protocol.e()
      }
      protocol.t()
      return builder.build()
    }
    
    /**
     * xmlToSubmit is written before clusterID, in id order. Either one is left out entirely when
     * null, and the ids here must match those the reader checks.
     */
    override fun write(protocol: f_2, struct: ClusterRegistrationData) {
      protocol.K()
      val xmlToSubmit = struct.xmlToSubmit
      if (xmlToSubmit != null) {
        protocol.w(11, 1)
        protocol.J(xmlToSubmit)
        protocol.x()
      }
      val clusterID = struct.clusterID
      if (clusterID != null) {
        protocol.w(11, 2)
        protocol.J(clusterID)
        protocol.x()
      }
      protocol.y()
      protocol.L()
    }
  }
  
  /**
   * build() requires no field, so an instance with both values null is valid and writes no fields.
   */
  class Builder() : c<ClusterRegistrationData> {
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
    val ADAPTER: a_2<ClusterRegistrationData, Builder> = ClusterRegistrationDataAdapter()
  }
}
