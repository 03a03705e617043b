/*
 * Holds a record of node attributes as a Thrift struct, with a mutable Builder and an adapter that
 * encodes it to and decodes it from a Thrift Protocol stream. On write, Node.write hands itself to
 * the shared ADAPTER, which emits each non-null property under a fixed field id and wire type. On
 * read, the adapter feeds each recognised field into a Builder and calls build once it meets the
 * stop marker. The constructor and the Builder share the same defaults for networkStatus,
 * currentDisposition and desiredDisposition, so a field absent from the stream ends up with the
 * same value as one left out of a constructor call. The adapter tables, the Builder's copy
 * constructor, reset and build must all stay aligned with the property list here.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.ThriftException
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

/**
 * Every property is nullable, and null means the field is left off the wire entirely. Field ids
 * run from 1 to 28, but no property uses id 7, so an incoming field 7 is treated like any unknown
 * id. The three enum-typed properties have defaults, so they are non-null unless a caller passes
 * null explicitly.
 */
data class Node(
    val uuid: String?,
    val backplaneIP: String?,
    val lanIP: String?,
    val configState: Int?,
    val activeVersion: Long?,
    val capacity: Long?,
    val drives: List<Drive>?,
    val vips: List<String>?,
    val memSize: Long?,
    val numCPUs: Int?,
    val CPUhz: Long?,
    val numNUMANodes: Int?,
    val numSockets: Int?,
    val numCores: Int?,
    val numThreads: Int?,
    val networkStatus: NodeNetworkStatus? = NodeNetworkStatus.UNKNOWN,
    val supportsVirtualization: Boolean?,
    val virtualizationOnline: Boolean?,
    val pairedNodeUUID: String?,
    val scribeInstanceName: String?,
    val peerID: Int?,
    val numSlots: Int?,
    val systemMemUsageBytes: Long?,
    val memUsagePercentage: Double?,
    val gpus: List<GPU>?,
    val currentDisposition: NodeDisposition? = NodeDisposition.UNKNOWN,
    val desiredDisposition: NodeDisposition? = NodeDisposition.IN
) : Struct {
  /**
   * Serialization always goes through the companion ADAPTER, so changes to the wire format belong
   * in NodeAdapter.write. Decoding the result with ADAPTER.read gives back an equal Node, except
   * that enum fields which were null come back as their defaults.
   */
  override fun write(protocol: Protocol) {
    ADAPTER.write(protocol, this)
  }

  /**
   * Each setter uses apply and returns the same builder, so calls can be chained. build copies the
   * current values into a new immutable Node, and the builder can be used again afterwards or
   * cleared with reset.
   */
  class Builder : StructBuilder<Node> {
    private var uuid: String? = null

    private var backplaneIP: String? = null

    private var lanIP: String? = null

    private var configState: Int? = null

    private var activeVersion: Long? = null

    private var capacity: Long? = null

    private var drives: List<Drive>? = null

    private var vips: List<String>? = null

    private var memSize: Long? = null

    private var numCPUs: Int? = null

    private var CPUhz: Long? = null

    private var numNUMANodes: Int? = null

    private var numSockets: Int? = null

    private var numCores: Int? = null

    private var numThreads: Int? = null

    /**
     * Starts at UNKNOWN, the same default the Node constructor uses, so a decoded stream with no
     * field 17 yields UNKNOWN rather than null.
     */
    private var networkStatus: NodeNetworkStatus? = NodeNetworkStatus.UNKNOWN

    private var supportsVirtualization: Boolean? = null

    private var virtualizationOnline: Boolean? = null

    private var pairedNodeUUID: String? = null

    private var scribeInstanceName: String? = null

    private var peerID: Int? = null

    private var numSlots: Int? = null

    private var systemMemUsageBytes: Long? = null

    private var memUsagePercentage: Double? = null

    private var gpus: List<GPU>? = null

    /**
     * Starts at UNKNOWN, matching the constructor default used when field 27 never arrives.
     */
    private var currentDisposition: NodeDisposition? = NodeDisposition.UNKNOWN

    /**
     * Starts at IN, not UNKNOWN, matching the constructor default for desiredDisposition when
     * field 28 is missing.
     */
    private var desiredDisposition: NodeDisposition? = NodeDisposition.IN

    constructor()

    /**
     * Seeds the builder from an existing Node so only a few properties need changing. List
     * properties are assigned by reference, so the new builder holds the same list objects as the
     * source.
     */
    constructor(source: Node) {
      this.uuid = source.uuid
      this.backplaneIP = source.backplaneIP
      this.lanIP = source.lanIP
      this.configState = source.configState
      this.activeVersion = source.activeVersion
      this.capacity = source.capacity
      this.drives = source.drives
      this.vips = source.vips
      this.memSize = source.memSize
      this.numCPUs = source.numCPUs
      this.CPUhz = source.CPUhz
      this.numNUMANodes = source.numNUMANodes
      this.numSockets = source.numSockets
      this.numCores = source.numCores
      this.numThreads = source.numThreads
      this.networkStatus = source.networkStatus
      this.supportsVirtualization = source.supportsVirtualization
      this.virtualizationOnline = source.virtualizationOnline
      this.pairedNodeUUID = source.pairedNodeUUID
      this.scribeInstanceName = source.scribeInstanceName
      this.peerID = source.peerID
      this.numSlots = source.numSlots
      this.systemMemUsageBytes = source.systemMemUsageBytes
      this.memUsagePercentage = source.memUsagePercentage
      this.gpus = source.gpus
      this.currentDisposition = source.currentDisposition
      this.desiredDisposition = source.desiredDisposition
    }

    /**
     * Passing null clears the value, and build then produces a Node whose uuid is omitted on
     * write.
     */
    fun uuid(uuid: String?) = apply {
      this.uuid = uuid
    }

    fun backplaneIP(backplaneIP: String?) = apply {
      this.backplaneIP = backplaneIP
    }

    fun lanIP(lanIP: String?) = apply {
      this.lanIP = lanIP
    }

    fun configState(configState: Int?) = apply {
      this.configState = configState
    }

    fun activeVersion(activeVersion: Long?) = apply {
      this.activeVersion = activeVersion
    }

    fun capacity(capacity: Long?) = apply {
      this.capacity = capacity
    }

    /**
     * The list is stored as given, with no copy, so later changes to a mutable list the caller
     * still holds show up in the built Node.
     */
    fun drives(drives: List<Drive>?) = apply {
      this.drives = drives
    }

    fun vips(vips: List<String>?) = apply {
      this.vips = vips
    }

    fun memSize(memSize: Long?) = apply {
      this.memSize = memSize
    }

    fun numCPUs(numCPUs: Int?) = apply {
      this.numCPUs = numCPUs
    }

    fun CPUhz(CPUhz: Long?) = apply {
      this.CPUhz = CPUhz
    }

    fun numNUMANodes(numNUMANodes: Int?) = apply {
      this.numNUMANodes = numNUMANodes
    }

    fun numSockets(numSockets: Int?) = apply {
      this.numSockets = numSockets
    }

    fun numCores(numCores: Int?) = apply {
      this.numCores = numCores
    }

    fun numThreads(numThreads: Int?) = apply {
      this.numThreads = numThreads
    }

    /**
     * Passing null overrides the UNKNOWN default, and the field is then not written at all. A
     * reader of that output gets UNKNOWN back, not null.
     */
    fun networkStatus(networkStatus: NodeNetworkStatus?) = apply {
      this.networkStatus = networkStatus
    }

    fun supportsVirtualization(supportsVirtualization: Boolean?) = apply {
      this.supportsVirtualization = supportsVirtualization
    }

    fun virtualizationOnline(virtualizationOnline: Boolean?) = apply {
      this.virtualizationOnline = virtualizationOnline
    }

    fun pairedNodeUUID(pairedNodeUUID: String?) = apply {
      this.pairedNodeUUID = pairedNodeUUID
    }

    fun scribeInstanceName(scribeInstanceName: String?) = apply {
      this.scribeInstanceName = scribeInstanceName
    }

    fun peerID(peerID: Int?) = apply {
      this.peerID = peerID
    }

    fun numSlots(numSlots: Int?) = apply {
      this.numSlots = numSlots
    }

    fun systemMemUsageBytes(systemMemUsageBytes: Long?) = apply {
      this.systemMemUsageBytes = systemMemUsageBytes
    }

    fun memUsagePercentage(memUsagePercentage: Double?) = apply {
      this.memUsagePercentage = memUsagePercentage
    }

    fun gpus(gpus: List<GPU>?) = apply {
      this.gpus = gpus
    }

    fun currentDisposition(currentDisposition: NodeDisposition?) = apply {
      this.currentDisposition = currentDisposition
    }

    fun desiredDisposition(desiredDisposition: NodeDisposition?) = apply {
      this.desiredDisposition = desiredDisposition
    }

    /**
     * Restores the state of a fresh Builder(), not an all-null state. The three enum fields go
     * back to UNKNOWN, UNKNOWN and IN, and every other field is set to null.
     */
    override fun reset() {
      this.uuid = null
      this.backplaneIP = null
      this.lanIP = null
      this.configState = null
      this.activeVersion = null
      this.capacity = null
      this.drives = null
      this.vips = null
      this.memSize = null
      this.numCPUs = null
      this.CPUhz = null
      this.numNUMANodes = null
      this.numSockets = null
      this.numCores = null
      this.numThreads = null
      this.networkStatus = NodeNetworkStatus.UNKNOWN
      this.supportsVirtualization = null
      this.virtualizationOnline = null
      this.pairedNodeUUID = null
      this.scribeInstanceName = null
      this.peerID = null
      this.numSlots = null
      this.systemMemUsageBytes = null
      this.memUsagePercentage = null
      this.gpus = null
      this.currentDisposition = NodeDisposition.UNKNOWN
      this.desiredDisposition = NodeDisposition.IN
    }

    /**
     * Arguments are positional and must follow the constructor's declaration order exactly.
     * Swapping two same-typed neighbours, such as numCores and numThreads, would still compile but
     * would silently mix up the values.
     */
    override fun build(): Node = Node(uuid, backplaneIP, lanIP, configState, activeVersion,
        capacity, drives, vips, memSize, numCPUs, CPUhz, numNUMANodes, numSockets, numCores,
        numThreads, networkStatus, supportsVirtualization, virtualizationOnline, pairedNodeUUID,
        scribeInstanceName, peerID, numSlots, systemMemUsageBytes, memUsagePercentage, gpus,
        currentDisposition, desiredDisposition)
  }

  /**
   * Holds no state of its own, so the single instance in ADAPTER can serve every read and write.
   */
  class NodeAdapter : Adapter<Node, Builder> {
    /**
     * Reads field headers in a loop until a stop header arrives, then builds. Each known id is
     * checked against its expected Thrift type code: 11 is string, 8 is i32, 10 is i64, 2 is bool,
     * 4 is double and 15 is list. The caller's builder is not reset first, so any value already
     * set on it survives unless the stream carries that field.
     */
    override fun read(protocol: Protocol, builder: Builder): Node {
      protocol.readStructBegin()
      while (true) {
        val t = protocol.readFieldBegin()
        // A field type of 0 marks the end of the struct
        if (t.typeId == 0.toByte()) {
          protocol.readStructEnd()
          return builder.build()
        }
        // Unknown fields and fields of an unexpected type are skipped
        when (t.fieldId.toInt()) {
          // For example, field 1 sent with type 11 becomes uuid. If field 1 arrives with type 8,
          // the i32 is skipped and uuid keeps whatever the builder already held.
          1 -> when (t.typeId.toInt()) {
            11 -> builder.uuid(protocol.readString())
            else -> ProtocolUtil.skip(protocol, t.typeId)
          }
          2 -> when (t.typeId.toInt()) {
            11 -> builder.backplaneIP(protocol.readString())
            else -> ProtocolUtil.skip(protocol, t.typeId)
          }
          3 -> when (t.typeId.toInt()) {
            11 -> builder.lanIP(protocol.readString())
            else -> ProtocolUtil.skip(protocol, t.typeId)
          }
          4 -> when (t.typeId.toInt()) {
            8 -> builder.configState(protocol.readI32())
            else -> ProtocolUtil.skip(protocol, t.typeId)
          }
          5 -> when (t.typeId.toInt()) {
            10 -> builder.activeVersion(protocol.readI64())
            else -> ProtocolUtil.skip(protocol, t.typeId)
          }
          6 -> when (t.typeId.toInt()) {
            10 -> builder.capacity(protocol.readI64())
            else -> ProtocolUtil.skip(protocol, t.typeId)
          }
          8 -> when (t.typeId.toInt()) {
            15 -> {
              // The header's size is used both as the initial capacity and as the loop count. For
              // example, size 3 reads exactly three Drive structs through Drive.ADAPTER.
              // readListEnd runs only after the last element so the protocol stays in step with
              // the stream.
              val listHeader = protocol.readListBegin()
              builder.drives(ArrayList<Drive>(listHeader.size).apply {
                repeat(listHeader.size) {
                  this += Drive.ADAPTER.read(protocol)
                }
                protocol.readListEnd()
              })
            }
            else -> ProtocolUtil.skip(protocol, t.typeId)
          }
          9 -> when (t.typeId.toInt()) {
            15 -> {
              val listHeader = protocol.readListBegin()
              // Reads the header's count of strings one after another. A size of 0 yields an empty
              // list, not null, so the built Node still writes a field 9 containing no elements.
              builder.vips(ArrayList<String>(listHeader.size).apply {
                repeat(listHeader.size) {
                  this += protocol.readString()
                }
                protocol.readListEnd()
              })
            }
            else -> ProtocolUtil.skip(protocol, t.typeId)
          }
          10 -> when (t.typeId.toInt()) {
            10 -> builder.memSize(protocol.readI64())
            else -> ProtocolUtil.skip(protocol, t.typeId)
          }
          11 -> when (t.typeId.toInt()) {
            8 -> builder.numCPUs(protocol.readI32())
            else -> ProtocolUtil.skip(protocol, t.typeId)
          }
          12 -> when (t.typeId.toInt()) {
            10 -> builder.CPUhz(protocol.readI64())
            else -> ProtocolUtil.skip(protocol, t.typeId)
          }
          13 -> when (t.typeId.toInt()) {
            8 -> builder.numNUMANodes(protocol.readI32())
            else -> ProtocolUtil.skip(protocol, t.typeId)
          }
          14 -> when (t.typeId.toInt()) {
            8 -> builder.numSockets(protocol.readI32())
            else -> ProtocolUtil.skip(protocol, t.typeId)
          }
          15 -> when (t.typeId.toInt()) {
            8 -> builder.numCores(protocol.readI32())
            else -> ProtocolUtil.skip(protocol, t.typeId)
          }
          16 -> when (t.typeId.toInt()) {
            8 -> builder.numThreads(protocol.readI32())
            else -> ProtocolUtil.skip(protocol, t.typeId)
          }
          17 -> when (t.typeId.toInt()) {
            8 -> {
              // A type mismatch is skipped quietly, but an integer that findByValue does not
              // recognise throws PROTOCOL_ERROR and aborts the whole read. No partial Node is
              // returned in that case.
              val value = protocol.readI32()
              builder.networkStatus(NodeNetworkStatus.findByValue(value)
                  ?: throw ThriftException(ThriftException.Kind.PROTOCOL_ERROR, "Unexpected value for enum type NodeNetworkStatus: $value"))
            }
            else -> ProtocolUtil.skip(protocol, t.typeId)
          }
          18 -> when (t.typeId.toInt()) {
            2 -> builder.supportsVirtualization(protocol.readBool())
            else -> ProtocolUtil.skip(protocol, t.typeId)
          }
          19 -> when (t.typeId.toInt()) {
            2 -> builder.virtualizationOnline(protocol.readBool())
            else -> ProtocolUtil.skip(protocol, t.typeId)
          }
          20 -> when (t.typeId.toInt()) {
            11 -> builder.pairedNodeUUID(protocol.readString())
            else -> ProtocolUtil.skip(protocol, t.typeId)
          }
          21 -> when (t.typeId.toInt()) {
            11 -> builder.scribeInstanceName(protocol.readString())
            else -> ProtocolUtil.skip(protocol, t.typeId)
          }
          22 -> when (t.typeId.toInt()) {
            8 -> builder.peerID(protocol.readI32())
            else -> ProtocolUtil.skip(protocol, t.typeId)
          }
          23 -> when (t.typeId.toInt()) {
            8 -> builder.numSlots(protocol.readI32())
            else -> ProtocolUtil.skip(protocol, t.typeId)
          }
          24 -> when (t.typeId.toInt()) {
            10 -> builder.systemMemUsageBytes(protocol.readI64())
            else -> ProtocolUtil.skip(protocol, t.typeId)
          }
          25 -> when (t.typeId.toInt()) {
            4 -> builder.memUsagePercentage(protocol.readDouble())
            else -> ProtocolUtil.skip(protocol, t.typeId)
          }
          26 -> when (t.typeId.toInt()) {
            15 -> {
              val listHeader = protocol.readListBegin()
              // Works the same way as the drives list, but each element is decoded by GPU.ADAPTER,
              // in the order the stream sends them.
              builder.gpus(ArrayList<GPU>(listHeader.size).apply {
                repeat(listHeader.size) {
                  this += GPU.ADAPTER.read(protocol)
                }
                protocol.readListEnd()
              })
            }
            else -> ProtocolUtil.skip(protocol, t.typeId)
          }
          27 -> when (t.typeId.toInt()) {
            8 -> {
              val value = protocol.readI32()
              // An unrecognised integer here throws and aborts the read, the same way
              // networkStatus does.
              builder.currentDisposition(NodeDisposition.findByValue(value)
                  ?: throw ThriftException(ThriftException.Kind.PROTOCOL_ERROR, "Unexpected value for enum type NodeDisposition: $value"))
            }
            else -> ProtocolUtil.skip(protocol, t.typeId)
          }
          28 -> when (t.typeId.toInt()) {
            8 -> {
              val value = protocol.readI32()
              // An unrecognised value throws just as for field 27. A missing field 28 leaves the
              // builder's value, which is IN on a fresh builder.
              builder.desiredDisposition(NodeDisposition.findByValue(value)
                  ?: throw ThriftException(ThriftException.Kind.PROTOCOL_ERROR, "Unexpected value for enum type NodeDisposition: $value"))
            }
            else -> ProtocolUtil.skip(protocol, t.typeId)
          }
          else -> ProtocolUtil.skip(protocol, t.typeId)
        }
        // Runs after every field header, including skipped and unknown ones, so each
        // readFieldBegin is matched by a readFieldEnd.
        protocol.readFieldEnd()
      }
    }

    /**
     * Uses a fresh Builder so the three enum defaults apply and no values carry over from earlier
     * reads.
     */
    override fun read(protocol: Protocol): Node = read(protocol, Builder())

    /**
     * Writes only non-null properties, in ascending field-id order, then a stop marker. For
     * example, a Node with desiredDisposition = null writes no field 28, and reading that output
     * back gives desiredDisposition = IN.
     */
    override fun write(protocol: Protocol, struct: Node) {
      protocol.writeStructBegin("Node")
      if (struct.uuid != null) {
        protocol.writeFieldBegin("uuid", 1, TType.STRING)
        protocol.writeString(struct.uuid)
        protocol.writeFieldEnd()
      }
      if (struct.backplaneIP != null) {
        protocol.writeFieldBegin("backplaneIP", 2, TType.STRING)
        protocol.writeString(struct.backplaneIP)
        protocol.writeFieldEnd()
      }
      if (struct.lanIP != null) {
        protocol.writeFieldBegin("lanIP", 3, TType.STRING)
        protocol.writeString(struct.lanIP)
        protocol.writeFieldEnd()
      }
      if (struct.configState != null) {
        protocol.writeFieldBegin("configState", 4, TType.I32)
        protocol.writeI32(struct.configState)
        protocol.writeFieldEnd()
      }
      if (struct.activeVersion != null) {
        protocol.writeFieldBegin("activeVersion", 5, TType.I64)
        protocol.writeI64(struct.activeVersion)
        protocol.writeFieldEnd()
      }
      if (struct.capacity != null) {
        protocol.writeFieldBegin("capacity", 6, TType.I64)
        protocol.writeI64(struct.capacity)
        protocol.writeFieldEnd()
      }
      if (struct.drives != null) {
        protocol.writeFieldBegin("drives", 8, TType.LIST)
        // Type code 12 marks struct elements, matching the Drive values written below. The size
        // goes into the header before the elements so the reader knows how many to read.
        protocol.writeListBegin(12.toByte(), struct.drives.size)
        struct.drives.forEach {
          Drive.ADAPTER.write(protocol, it)
        }
        protocol.writeListEnd()
        protocol.writeFieldEnd()
      }
      if (struct.vips != null) {
        protocol.writeFieldBegin("vips", 9, TType.LIST)
        // Type code 11 marks string elements. The reader uses the written size to know how many
        // strings follow.
        protocol.writeListBegin(11.toByte(), struct.vips.size)
        struct.vips.forEach {
          protocol.writeString(it)
        }
        protocol.writeListEnd()
        protocol.writeFieldEnd()
      }
      if (struct.memSize != null) {
        protocol.writeFieldBegin("memSize", 10, TType.I64)
        protocol.writeI64(struct.memSize)
        protocol.writeFieldEnd()
      }
      if (struct.numCPUs != null) {
        protocol.writeFieldBegin("numCPUs", 11, TType.I32)
        protocol.writeI32(struct.numCPUs)
        protocol.writeFieldEnd()
      }
      if (struct.CPUhz != null) {
        protocol.writeFieldBegin("CPUhz", 12, TType.I64)
        protocol.writeI64(struct.CPUhz)
        protocol.writeFieldEnd()
      }
      if (struct.numNUMANodes != null) {
        protocol.writeFieldBegin("numNUMANodes", 13, TType.I32)
        protocol.writeI32(struct.numNUMANodes)
        protocol.writeFieldEnd()
      }
      if (struct.numSockets != null) {
        protocol.writeFieldBegin("numSockets", 14, TType.I32)
        protocol.writeI32(struct.numSockets)
        protocol.writeFieldEnd()
      }
      if (struct.numCores != null) {
        protocol.writeFieldBegin("numCores", 15, TType.I32)
        protocol.writeI32(struct.numCores)
        protocol.writeFieldEnd()
      }
      if (struct.numThreads != null) {
        protocol.writeFieldBegin("numThreads", 16, TType.I32)
        protocol.writeI32(struct.numThreads)
        protocol.writeFieldEnd()
      }
      if (struct.networkStatus != null) {
        protocol.writeFieldBegin("networkStatus", 17, TType.I32)
        // The enum is written as its integer value. The reader maps it back with findByValue and
        // fails if the value is unknown on its side.
        protocol.writeI32(struct.networkStatus.value)
        protocol.writeFieldEnd()
      }
      if (struct.supportsVirtualization != null) {
        protocol.writeFieldBegin("supportsVirtualization", 18, TType.BOOL)
        protocol.writeBool(struct.supportsVirtualization)
        protocol.writeFieldEnd()
      }
      if (struct.virtualizationOnline != null) {
        protocol.writeFieldBegin("virtualizationOnline", 19, TType.BOOL)
        protocol.writeBool(struct.virtualizationOnline)
        protocol.writeFieldEnd()
      }
      if (struct.pairedNodeUUID != null) {
        protocol.writeFieldBegin("pairedNodeUUID", 20, TType.STRING)
        protocol.writeString(struct.pairedNodeUUID)
        protocol.writeFieldEnd()
      }
      if (struct.scribeInstanceName != null) {
        protocol.writeFieldBegin("scribeInstanceName", 21, TType.STRING)
        protocol.writeString(struct.scribeInstanceName)
        protocol.writeFieldEnd()
      }
      if (struct.peerID != null) {
        protocol.writeFieldBegin("peerID", 22, TType.I32)
        protocol.writeI32(struct.peerID)
        protocol.writeFieldEnd()
      }
      if (struct.numSlots != null) {
        protocol.writeFieldBegin("numSlots", 23, TType.I32)
        protocol.writeI32(struct.numSlots)
        protocol.writeFieldEnd()
      }
      if (struct.systemMemUsageBytes != null) {
        protocol.writeFieldBegin("systemMemUsageBytes", 24, TType.I64)
        protocol.writeI64(struct.systemMemUsageBytes)
        protocol.writeFieldEnd()
      }
      if (struct.memUsagePercentage != null) {
        protocol.writeFieldBegin("memUsagePercentage", 25, TType.DOUBLE)
        protocol.writeDouble(struct.memUsagePercentage)
        protocol.writeFieldEnd()
      }
      if (struct.gpus != null) {
        protocol.writeFieldBegin("gpus", 26, TType.LIST)
        // Written in list order with struct element type 12, matching what the field 26 branch of
        // read expects.
        protocol.writeListBegin(12.toByte(), struct.gpus.size)
        struct.gpus.forEach {
          GPU.ADAPTER.write(protocol, it)
        }
        protocol.writeListEnd()
        protocol.writeFieldEnd()
      }
      if (struct.currentDisposition != null) {
        protocol.writeFieldBegin("currentDisposition", 27, TType.I32)
        // The same integer encoding as networkStatus. A value unknown to the reader's
        // NodeDisposition makes that reader throw.
        protocol.writeI32(struct.currentDisposition.value)
        protocol.writeFieldEnd()
      }
      if (struct.desiredDisposition != null) {
        protocol.writeFieldBegin("desiredDisposition", 28, TType.I32)
        protocol.writeI32(struct.desiredDisposition.value)
        protocol.writeFieldEnd()
      }
      // Emits the type-0 stop header that ends the read loop. Without it, a reader would go on
      // treating the following bytes as more fields.
      protocol.writeFieldStop()
      protocol.writeStructEnd()
    }
  }

  companion object {
    @JvmField
    val ADAPTER: Adapter<Node, Builder> = NodeAdapter()
  }
}
