/*
 * Lets a RecyclerView row be swiped left to uncover a row of colored icon buttons drawn beneath
 * it, and optionally dragged up or down to reorder entries. While ItemTouchHelper draws a swipe,
 * onChildDraw asks the subclass for that row's buttons, caches them by position and paints them in
 * the uncovered strip. onSwiped then makes that row's buttons the active set and keeps the row
 * open. A touch listener on the list sends taps on the open row to its buttons and closes the row
 * when a press lands elsewhere, by queuing its position for a rebind. Drag steps and the final
 * order go to the list's ServerInfoListAdapter.
 */
package net.garnelia.utils

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import java.util.LinkedList
import java.util.Queue

import net.garnelia.GarneLiaApp
import net.garnelia.services.ServerListFragment

/**
 * Subclasses supply each row's buttons through instantiateUnderlayButton; getMovementFlags reads
 * dragEnabled on every call, so changing it affects later gestures.
 */
@SuppressLint("ClickableViewAccessibility")
abstract class SwipeHelper(context: Context, private val recyclerView: RecyclerView, var dragEnabled: Boolean = false) : ItemTouchHelper.Callback() {

    private var buttons: MutableList<UnderlayButton>
    private val gestureDetector: GestureDetector
    /**
     * Adapter position of the open row, or a negative value when none is open; the touch listener
     * does nothing while it is negative.
     */
    private var swipedPos = -1
    /**
     * Fraction of the row width a swipe must pass; onSwiped replaces it with a value built from
     * the button count and the button width in pixels.
     */
    private var swipeThreshold = 0.1f
    /**
     * Buttons built during the current swipe, keyed by adapter position, so
     * instantiateUnderlayButton runs once per row until onSwiped empties the map.
     */
    private val buttonsBuffer: MutableMap<Int, MutableList<UnderlayButton>>
    /**
     * Positions waiting for notifyItemChanged, so their rows are rebound and drawn closed.
     */
    private val recoverQueue: Queue<Int>
    /**
     * Width given to each button, from 48 dp via ITmanUtils.
     */
    private val buttonWidth = ITmanUtils.convertDpToPixel(48f, GarneLiaApp.currentActivity)
    /**
     * Set by onMove and reset by clearView, so the order is saved once per drag.
     */
    private var dragging = false

    // Passes a confirmed tap to the buttons until one of them handles it
    private val gestureListener = object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            for (button in buttons) {
                if (button.onClick(e.x, e.y)) break
            }
            return true
        }
    }

    init {
        buttons = mutableListOf<UnderlayButton> ()
        buttonsBuffer = hashMapOf<Int, MutableList<SwipeHelper.UnderlayButton>> ()

        // Queue of positions to redraw; a position is never queued twice
        recoverQueue = object : LinkedList<Int> () {
            override fun add(element: Int) : Boolean {
                if (contains(element))
                    return false

                return super.add(element)
            }
        }

        gestureDetector = GestureDetector(context, gestureListener)

        // Always returns false, so the list and ItemTouchHelper still receive every event. Only
        // the vertical band of the open row is tested. If that row is off screen its holder is
        // null and the rect stays empty, so any press closes the row.
        recyclerView.setOnTouchListener { _, event ->
            if (swipedPos < 0) return@setOnTouchListener false

            val point = Point(event.rawX.toInt(), event.rawY.toInt())
            val swipedViewHolder = recyclerView.findViewHolderForAdapterPosition(swipedPos)
            var swipedItem: View? = null
            if (swipedViewHolder != null) {
                swipedItem = swipedViewHolder.itemView
            }
            val rect = Rect()
            swipedItem?.getGlobalVisibleRect(rect)

            if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_MOVE) {
                if (rect.top < point.y && rect.bottom > point.y)
                    gestureDetector.onTouchEvent(event)
                else if (event.action == MotionEvent.ACTION_DOWN) {
                    recoverQueue.add(swipedPos)
                    swipedPos = -1
                    recoverSwipedItem()
                }
            }
            false
        }
        attachSwipe()
    }

    // Attaches an ItemTouchHelper driven by this callback to the list
    private fun attachSwipe() {
        val itemTouchHelper = ItemTouchHelper(this)
        itemTouchHelper.attachToRecyclerView(recyclerView)
    }

    private fun drawButtons(
        c: Canvas,
        itemView: View,
        buttons: List<UnderlayButton>,
        pos: Int,
        dX: Float
    )
    {
        var right = itemView.right.toFloat()
        // Each button gets an equal share of the uncovered strip; the first button in the list
        // sits at the right edge and the rest follow leftward.
        val dividedWidth = dX * -1 / buttons.size

        for (button in buttons) {
            val left = right - dividedWidth
            button.onDraw(
                c,
                RectF(left, itemView.top.toFloat(), right, itemView.bottom.toFloat()),
                pos
            )
            right = left
        }
    }

    abstract fun instantiateUnderlayButton(viewHolder: RecyclerView.ViewHolder, underlayButtons: MutableList<UnderlayButton>, pos: Int)

    /**
     * Runs when a gesture ends; the dragging flag makes the order persist once after a drag and
     * not at all after a plain swipe.
     */
    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        if (dragging) {
            dragging = false
            (recyclerView.adapter as ServerListFragment.ServerInfoListAdapter).updateServerOrder(viewHolder.absoluteAdapterPosition)
        }
    }

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // Swiping is allowed only to the left; vertical dragging is allowed only when dragEnabled
        // is set.
        return makeMovementFlags(if (dragEnabled) (ItemTouchHelper.UP or ItemTouchHelper.DOWN) else 0, ItemTouchHelper.LEFT)
    }

    override fun getSwipeEscapeVelocity(defaultValue: Float): Float {
        // A fling at a tenth of the default speed already counts as a swipe.
        return 0.1f * defaultValue
    }

    override fun getSwipeThreshold(viewHolder: RecyclerView.ViewHolder): Float {
        return swipeThreshold
    }

    override fun getSwipeVelocityThreshold(defaultValue: Float): Float {
        // Raises the fling speed ItemTouchHelper will take into account to five times the default.
        return 5f * defaultValue
    }

    override fun onChildDraw(
        c: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        val pos = viewHolder.absoluteAdapterPosition
        val itemView = viewHolder.itemView

        // A row with no adapter position clears the open-row state and returns before super draws
        // it.
        if (pos < 0) {
            swipedPos = pos
            return
        }

        // Example: a row 1080 px wide with two 144 px buttons and dX = -540 gives newDX = 2 * -540
        // * 144 / 1080 = -144, so each button gets 72 px; a full-width drag gives -288, exactly
        // both buttons.
        var newDX = dX
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            if (dX < 0) {
                // Reuses the cached list for this position, so repeated frames of one swipe don't
                // rebuild the buttons.
                val buttons = if (buttonsBuffer.containsKey(pos)) buttonsBuffer[pos] ?: mutableListOf() else {
                    val buttons = mutableListOf<UnderlayButton>()
                    instantiateUnderlayButton(viewHolder, buttons, viewHolder.absoluteAdapterPosition)
                    buttonsBuffer[pos] = buttons
                    buttons
                }

                // Limit the swipe to the total width of the buttons
                newDX = buttons.size * dX * buttonWidth / itemView.width
                drawButtons(c, itemView, buttons, pos, newDX)
            }
        }
        super.onChildDraw(
            c,
            recyclerView,
            viewHolder,
            newDX,
            dY,
            actionState,
            isCurrentlyActive
        )
    }

    /**
     * Each step of a drag is passed to moveServer, and returning true tells ItemTouchHelper the
     * move took place.
     */
    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        if (dragEnabled) {
            if (!dragging) dragging = true
            (recyclerView.adapter as ServerListFragment.ServerInfoListAdapter).moveServer(viewHolder.absoluteAdapterPosition, target.absoluteAdapterPosition)
        }
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, i: Int) {
        val pos = viewHolder.absoluteAdapterPosition
        // A different row that was open is queued, so it is redrawn closed.
        if (swipedPos != pos)
            recoverQueue.add(swipedPos)

        swipedPos = pos

        // The swiped row's cached buttons become the ones taps are tested against; with no cached
        // list, the active list is emptied.
        if (buttonsBuffer.containsKey(swipedPos)) {
            buttons = buttonsBuffer[swipedPos]!!
        }
        else buttons.clear()

        buttonsBuffer.clear()
        // Example: two 144 px buttons give 1440, far above a whole row width, so distance alone
        // can't complete another swipe; with no buttons the threshold drops to 0.
        swipeThreshold = buttons.size * 5f * buttonWidth
        recoverSwipedItem()
    }

    @Synchronized
    private fun recoverSwipedItem() {
        while (!recoverQueue.isEmpty()) {
            val pos = recoverQueue.poll() ?: continue
            if (pos > -1) {
                recyclerView.adapter!!.notifyItemChanged(pos)
            }
        }
    }

    fun updateMovementFlags() {
        makeMovementFlags(if (dragEnabled) (ItemTouchHelper.UP or ItemTouchHelper.DOWN) else 0, ItemTouchHelper.LEFT)
    }

    /**
     * A single action beneath a row: it paints its color rectangle and icon, and remembers where
     * it was drawn so a later tap can be matched.
     */
    class UnderlayButton (imageResId: Drawable, color: Int, private val clickListener: (pos: Int) -> Unit) {

        private var pos: Int = 0
        private var clickRegion: RectF? = null
        private val paint: Paint = Paint().apply { this.color = color}
        val icon: Drawable = imageResId
        private val buttonMargin = ITmanUtils.convertDpToPixel(12f, GarneLiaApp.currentActivity.applicationContext).toInt()

        /**
         * Can match only after onDraw has set the region; the listener receives the position
         * recorded at the last draw.
         */
        fun onClick(x: Float, y: Float): Boolean {
            if (clickRegion != null && clickRegion!!.contains(x, y)) {
                clickListener.invoke(pos)
                return true
            }
            return false
        }

        fun onDraw(
            c: Canvas,
            rect: RectF,
            pos: Int
        )
        {
            c.drawRect(rect, paint)
            // The icon is inset by 12 dp on every side of the button rectangle.
            icon.setBounds(
                rect.left.toInt() + buttonMargin,
                rect.top.toInt() + buttonMargin,
                rect.right.toInt() - buttonMargin,
                rect.bottom.toInt() - buttonMargin
            )
            icon.draw(c)
            // The region and position are updated on every frame, so taps match the most recent
            // drawing.
            clickRegion = rect
            this.pos = pos
        }
    }
}
