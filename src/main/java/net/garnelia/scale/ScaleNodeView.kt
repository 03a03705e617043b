/*
 * Draws a node card showing either stacked memory bars (mode true, the default) or a list of
 * drives with usage bars (mode false). onDraw reads node, vms and mode, which the caller sets.
 * Until node and vms are both assigned, it only draws an outline of the whole view. Otherwise a
 * dark header shows the LAN IP and a total, and the body below is filled from the bottom up. One
 * shared Paint is restyled between draws, so each step sets the colour and style it needs.
 */
package net.garnelia.scale

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View

import net.garnelia.GarneLiaApp
import net.garnelia.R
import net.garnelia.scale.thrift.Node
import net.garnelia.scale.thrift.VirDomain
import net.garnelia.utils.ITmanUtils

class ScaleNodeView: View {
    constructor(context: Context): super(context)

    constructor(context: Context, attr: AttributeSet): super(context, attr)

    /**
     * Must be assigned before content is drawn; onDraw checks isInitialized and draws no content
     * until both node and vms are set.
     */
    lateinit var node: Node
    lateinit var vms: List<VirDomain>
    lateinit var ip: String
    /**
     * When false, onDraw draws drive usage and returns before any memory drawing.
     */
    var mode: Boolean = true

    private val paint = Paint()
    /**
     * The bitmap is tiled in both directions to fill the Dom0 block.
     */
    private val paintPattern = Paint(Paint.FILTER_BITMAP_FLAG).also {
        it.shader = BitmapShader(
            BitmapFactory.decodeResource(resources, R.drawable.scale_system_pattern),
            Shader.TileMode.REPEAT,
            Shader.TileMode.REPEAT
        )
    }

    init {
        // This width applies to every STROKE outline drawn with paint.
        paint.strokeWidth = 4f
    }

    private val colourBlue: Int = 0xFF5C7F92.toInt()
    private val colourLightGray: Int = 0xFFC5C3C6.toInt()
    private val colourDarkGray: Int = 0xFF535353.toInt()

    override fun onDraw(canvas: Canvas?) {
        canvas ?: return
        val w = width
        val h = height
        var topOffset = 0f
        // Stays at the view height when no content is drawn, so the final rectangle covers the
        // whole view.
        var bottomOffset = h.toFloat()

        paint.color = colourDarkGray

        if (this::node.isInitialized && this::vms.isInitialized) {
            // Header
            paint.style = Paint.Style.FILL
            paint.textSize = ITmanUtils.convertDpToPixel(16f, GarneLiaApp.currentActivity)
            // The header height is the text size plus 36 pixels of padding, and the extra 1 below
            // leaves a gap before the body.
            topOffset = paint.textSize + 36f
            canvas.drawRect(0f, 0f, w.toFloat(), topOffset, paint)
            topOffset += 1f

            // Interior
            paint.color = 0xFFFFFFFF.toInt()
            canvas.drawRect(0f, topOffset,
                w.toFloat(), h.toFloat(), paint)

            // Outline
            paint.color = colourDarkGray
            paint.style = Paint.Style.STROKE
            canvas.drawRect(0f, topOffset,
                w.toFloat(), h.toFloat(), paint)

            // LAN IP
            paint.color = colourLightGray
            paint.style = Paint.Style.FILL
            // A baseline at text size plus 16 keeps the text inside the header with 20 pixels left
            // below it.
            canvas.drawText(node.lanIP ?: "", 16f, paint.textSize + 16f, paint)

            if (!mode) {
                // Total disk size
                val diskSize = node.capacity ?: 0L
                var s = ScaleSession.formatDisk(diskSize)
                // The text is right-aligned by subtracting its measured width and a 16 pixel
                // margin.
                canvas.drawText(s, w - paint.measureText(s) - 16f, paint.textSize + 16f, paint)
                paint.textSize = ITmanUtils.convertDpToPixel(12f, GarneLiaApp.currentActivity)

                paint.color = colourDarkGray
                topOffset += 8f
                for (drive in node.drives ?: listOf()) {
                    s = "SLOT:${drive.slot}"
                    // Usage comes only from the disk under the "scribe" key; a missing drive entry
                    // counts as zero.
                    val disk = drive.disks?.get("scribe")
                    val capacity = disk?.capacityBytes ?: 0L
                    val used = disk?.usedBytes ?: 0L
                    // A capacity below 1 is replaced by 1 so the division never divides by zero;
                    // for example, 250 used of 1000 gives 25.
                    val pct = (used * 100f) / (if (capacity >= 1) capacity else 1)
                    val diskTxt = "${ITmanUtils.formatDigits(pct.toDouble(), 2)}% / ${ScaleSession.formatDisk(capacity)} ${drive.type}"
                    canvas.drawText(s, 8f, topOffset + paint.textSize, paint)
                    canvas.drawText(diskTxt, w - paint.measureText(diskTxt) - 8f, topOffset + paint.textSize, paint)
                    // Each drive takes a text row (text size plus 8), then a 12 pixel bar, then 12
                    // more pixels before the next row.
                    topOffset += paint.textSize + 8f
                    paint.color = colourLightGray
                    canvas.drawRect(10f, topOffset + 12f, w - 10f, topOffset, paint)
                    paint.color = colourDarkGray
                    // The filled width scales the inner width w-20 by pct and adds the 10 pixel
                    // margin; at 25% on a 420 pixel view, the bar ends at 110.
                    canvas.drawRect(10f, topOffset + 12f, (w - 20f) * pct / 100f + 10f, topOffset, paint)

                    topOffset += 24f
                }
                // Skips the memory drawing and the final outline.
                return
            }

            // Total memory
            val memory = node.memSize ?: 0L
            var s = ScaleSession.formatMem(memory)
            canvas.drawText(s, w - paint.measureText(s) - 16f, paint.textSize + 16f, paint)

            // Dom0 mem
            val dom0Mem = node.systemMemUsageBytes ?: 0L

            // Memory left besides Dom0
            val runningVmsMem = memory - dom0Mem

            paint.color = 0xFF000000.toInt()
            paint.style = Paint.Style.STROKE

            paint.textSize = ITmanUtils.convertDpToPixel(10f, GarneLiaApp.currentActivity)

            // Draw Dom0 bar
            val dom0Height = (h - topOffset) * dom0Mem / runningVmsMem.toFloat()
            bottomOffset = h - dom0Height
            canvas.drawRect(0f, bottomOffset, w.toFloat(), h.toFloat(), paintPattern)
            canvas.drawRect(0f, bottomOffset, w.toFloat(), h.toFloat(), paint)

            // Draw running VM bars, smallest first from the bottom up
            val runningVmsCursor = bottomOffset
            var vmAllocation = 0L
            var vm: VirDomain
            val runningVmsBytes: Long = runningVmsMem - dom0Mem

            for (i in 0..vms.size.minus(1)) {
                // Sorting by ascending memory places the smallest VM directly above the Dom0
                // block.
                vm = vms.sortedBy { it.mem }[i]
                val vmMem = vm.mem ?: 0L
                // Every block is scaled from the same fixed cursor, so each VM gets a share of the
                // same vertical span.
                val blockHeight = (runningVmsCursor - topOffset) * vmMem / runningVmsBytes.toFloat()
                vmAllocation += vmMem

                // Labels are drawn only when the block is taller than the text plus 12 pixels.
                if (blockHeight > paint.textSize + 12f) {
                    paint.color = colourBlue
                    paint.style = Paint.Style.FILL
                    // Places the label baseline just inside the top edge of the block.
                    val textOffset = paint.textSize + bottomOffset - blockHeight + 6f
                    canvas.drawText(vm.name ?: "Unknown", 16f, textOffset, paint)
                    canvas.drawText(ScaleSession.formatMem(vmMem), w - paint.measureText(
                        ScaleSession.formatMem(vmMem)
                    ) - 16f, textOffset, paint)
                    paint.color = 0xFF000000.toInt()
                    paint.style = Paint.Style.STROKE
                }

                // Moves the cursor up past this block before drawing its outline.
                bottomOffset -= blockHeight
                canvas.drawRect(0f, bottomOffset + blockHeight, w.toFloat(), bottomOffset, paint)
            }

            // Free memory
            paint.color = colourLightGray
            paint.style = Paint.Style.FILL
            canvas.drawRect(0f, topOffset, w.toFloat(), bottomOffset, paint)
            paint.color = colourBlue
            // The free amount is total memory minus Dom0 minus the memory of all VMs.
            var allocation = ScaleSession.formatMem(runningVmsMem - vmAllocation)
            var y = paint.textSize + 6f
            // The Free label is drawn only if the free region is taller than the text plus 4
            // pixels.
            if (bottomOffset > paint.textSize + 4f + topOffset) {
                canvas.drawText("Free", 16f, y + topOffset, paint)
                canvas.drawText(allocation, w - paint.measureText(allocation) - 16f, y + topOffset, paint)
            }
            paint.color = 0xFF000000.toInt()
            paint.style = Paint.Style.STROKE
        }

        // Uses the current paint state; in memory mode this outlines the free region, and with no
        // content it outlines the whole view.
        canvas.drawRect(0f, topOffset, w.toFloat(), bottomOffset, paint)
    }
}
