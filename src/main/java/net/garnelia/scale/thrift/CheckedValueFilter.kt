package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

data class CheckedValueFilter(
  @JvmField val name: String?
) : Struct {

  override fun write(protocol: Protocol) {
    ADAPTER.write(protocol, this)
  }
  
  class CheckedValueFilterAdapter : Adapter<CheckedValueFilter, CheckedValueFilter.Builder> {
    override fun read(protocol: Protocol): CheckedValueFilter = read(protocol, Builder())
    
    @Suppress("NAME_SHADOWING")
    override fun read(protocol: Protocol, builder: Builder): CheckedValueFilter {
      protocol.readStructBegin()
      while (true) {
        val field = protocol.readFieldBegin()
        val type = field.typeId
        when {
          // Type 0 ends the field list. The loop exits before protocol.readFieldEnd(), so that call runs only
          // after a real field.
          type == 0.toByte() -> break
          (field.fieldId == 1.toShort()) &&
              (type == 11.toByte()) -> builder.name(protocol.readString())
          else -> ProtocolUtil.skip(protocol, type)
        }
        protocol.readFieldEnd()
      }
      protocol.readStructEnd()
      return builder.build()
    }
    
    override fun write(protocol: Protocol, struct: CheckedValueFilter) {
      protocol.writeStructBegin("CheckedValueFilter")
      val name = struct.name
      if (name != null) {
        // Field id 1 with tag 11 is the pair the reader matches. A null name writes no field at
        // all, so it reads back as null.
        protocol.writeFieldBegin("name", 1, TType.STRING)
        protocol.writeString(name)
        protocol.writeFieldEnd()
      }
      protocol.writeFieldStop()
      protocol.writeStructEnd()
    }
  }
  
  class Builder() : StructBuilder<CheckedValueFilter> {
    private var name: String? = null
    /**
     * Constructs a new Builder with all the same values as [source].
     */
    constructor(source: CheckedValueFilter) : this() {
      this.name = source.name
    }
    /**
     * Sets the optional [name] property on the new [CheckedValueFilter] instance.
     */
    fun name(name: String?) = apply {
      this.name = name
    }
    
    /**
     * Sets all optional properties to null.
     */
    override fun reset() {
      name = null
    }
    
    /**
     * Returns a new [CheckedValueFilter] instance with the fields that were set on this [Builder].
     */
    override fun build(): CheckedValueFilter = CheckedValueFilter(
        name
    )
  }
  
  companion object {
    /**
     * This instance of CheckedValueFilterAdapter can be used to write CheckedValueFilter instances to a protocol or read a protocol into CheckedValueFilter instances.
     */
    @JvmField
    val ADAPTER: Adapter<CheckedValueFilter, Builder> = CheckedValueFilterAdapter()
  }
}
