package net.garnelia.scale.thrift

import androidx.constraintlayout.widget.i_2
import u2.a_2
import u2.b_2
import u2.c
import v2.f_2

/**
 * Field ids 1, 2 and 4 are shared by read and write. A null property is left out of the output
 * entirely.
 */
data class LogStream(
  @JvmField val outputPath: String?,
  @JvmField val maskStr: String?,
  @JvmField val filters: List<LogFilter>?
) : b_2 {
  override fun write(protocol: f_2) = ADAPTER.write(protocol, this)

  companion object {
    @JvmField
    val ADAPTER: a_2<LogStream, Builder> = LogStreamAdapter()
  }

  class LogStreamAdapter : a_2<LogStream, Builder> {
    override fun read(protocol: f_2, builder: Builder): LogStream {
      protocol.s()
      while (true) {
        val field = protocol.d()
        // Type codes: 0 = stop, 11 = string, 15 = list
        if (field.a.toInt() == 0) { break }
        // A repeated field id replaces the earlier value. Any id without a case, including 3, goes
        // to i_2.x0.
        when (field.b.toInt()) {
          1 -> when (field.a.toInt()) {
            11 -> builder.outputPath(protocol.r())
            else -> i_2.x0(protocol, field.a)
          }
          2 -> when (field.a.toInt()) {
            11 -> builder.maskStr(protocol.r())
            else -> i_2.x0(protocol, field.a)
          }
          4 -> when (field.a.toInt()) {
            15 -> {
              val listMeta = protocol.j()
              // listMeta.b both sizes the list and bounds the loop. A negative count makes the
              // ArrayList constructor throw.
              val list = ArrayList<LogFilter>(listMeta.b)
              for (i in 0 until listMeta.b) {
                list.add(LogFilter.ADAPTER.read(protocol))
              }
              protocol.k()
              builder.filters(list)
            }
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

    override fun write(protocol: f_2, struct: LogStream) {
      protocol.K()
      struct.outputPath?.let {
        protocol.w(11, 1)
        protocol.J(it)
        protocol.x()
      }
      struct.maskStr?.let {
        protocol.w(11, 2)
        protocol.J(it)
        protocol.x()
      }
      struct.filters?.let {
        protocol.w(15, 4)
        // 12 is the struct type code. An empty list is still written with size 0 and reads back as
        // an empty list, not null.
        protocol.B(12, it.size)
        for (filter in it) {
          LogFilter.ADAPTER.write(protocol, filter)
        }
        protocol.C()
        protocol.x()
      }
      protocol.y()
      protocol.L()
    }
  }

  class Builder() : c<LogStream> {
    private var outputPath: String? = null
    private var maskStr: String? = null
    private var filters: List<LogFilter>? = null

    /**
     * The copy keeps the source's filters list reference, so both share one list.
     */
    constructor(source: LogStream) : this() {
      this.outputPath = source.outputPath
      this.maskStr = source.maskStr
      this.filters = source.filters
    }

    fun outputPath(outputPath: String?) = apply { this.outputPath = outputPath }

    fun maskStr(maskStr: String?) = apply { this.maskStr = maskStr }

    fun filters(filters: List<LogFilter>?) = apply { this.filters = filters }

    override fun build(): LogStream {
      return LogStream(
        this.outputPath,
        this.maskStr,
        this.filters
      )
    }

    override fun reset() {
      this.outputPath = null
      this.maskStr = null
      this.filters = null
    }
  }
}
