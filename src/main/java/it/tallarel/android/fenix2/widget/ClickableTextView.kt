package it.tallarel.android.fenix2.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.CornerPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.text.Selection
import android.text.Spannable
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.TextView

import it.tallarel.android.fenix2.tweet.DisplayEntitySpan
import it.tallarel.android.fenix2.tweet.entities.display.DisplayEntity

/**
 * A [TextView] that handle click on spans of type [ClickableSpan] and on [DisplayEntity] through [DisplayEntitySpan].
 * It also change the text highlight when an entity is pressed.
 */
class ClickableTextView : TextView {
    /**
     * Span pressed at ACTION_DOWN. performLongClick reads it to decide whether a long press
     * belongs to an entity.
     */
    private var currentPressedSpan : ClickableSpan? = null
    /**
     * Set after an entity long click, so the ACTION_UP that ends the same gesture does not also
     * fire the span's onClick.
     */
    private var discardSpanClick = false

    /**
     * Set the listener for long click on entities.
     */
    var entityLongClick: ((DisplayEntity) -> Unit)?=null
        set(value) {
            field = value
            // Without this the view never calls performLongClick, so the listener could not fire.
            isLongClickable = true
        }

    private val highlightPaint = Paint()
    private val highlightPath = Path()

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    private fun init() {
        highlightPaint.apply {
            color = Color.TRANSPARENT
            style = Paint.Style.FILL
            pathEffect = CornerPathEffect(10f)
        }
        currentPressedSpan = null
    }

    override fun performLongClick(): Boolean {
        return if (currentPressedSpan != null && currentPressedSpan is DisplayEntitySpan && entityLongClick != null) {
            (currentPressedSpan as DisplayEntitySpan).entity.let {
                entityLongClick?.invoke(it)
            }
            discardSpanClick = true
            currentPressedSpan = null
            true
        } else {
            super.performLongClick()
        }
    }

    fun setPressedColor(color: Int) {
        highlightPaint.color = color
        // Alpha is set after color, since assigning color replaces alpha. 50 of 255 keeps the
        // highlight translucent.
        highlightPaint.alpha = 50
    }

    override fun setText(text: CharSequence, type: BufferType) {
        // handleTouch finds spans only in a Spannable; a NORMAL buffer would store a SpannedString.
        super.setText(text, if (type == BufferType.NORMAL) BufferType.SPANNABLE else type)
        currentPressedSpan = null
        discardSpanClick = false
    }

    override fun onTouchEvent(event: MotionEvent):Boolean {
        // super still runs for the base behavior, such as long press detection. The result reports
        // whether a span was hit, or keeps the gesture for the view's own click listener.
        val handled = super.onTouchEvent(event)
        return handleTouch(event) || (handled && hasOnClickListeners())
    }

    private fun handleTouch(event: MotionEvent):Boolean {
        if (text !is Spannable) return false

        var span: ClickableSpan? = null

        val buffer = text as Spannable

        val action = event.action
        if (action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_DOWN
                || action == MotionEvent.ACTION_MOVE) {

            var x = event.x.toInt()
            var y = event.y.toInt()

            // Converts touch coordinates into layout coordinates: remove padding, then add scroll.
            x -= totalPaddingLeft
            y -= totalPaddingTop

            x += scrollX
            y += scrollY

            layout.apply {
                val line = getLineForVertical(y)
                val offset = getOffsetForHorizontal(line, x.toFloat())

                var link: Array<ClickableSpan>? = null
                // getOffsetForHorizontal snaps to the nearest character even beyond the text. This
                // check stops a tap in the blank area after a short line from hitting a span at
                // its end.
                if (x.toFloat() in getLineLeft(line)..getLineRight(line)) {
                    link = buffer.getSpans(offset, offset, ClickableSpan::class.java)
                }

                if (link != null && link.isNotEmpty()) {
                    span = link[0]

                    if (action == MotionEvent.ACTION_UP) {
                        if (!discardSpanClick)
                            span!!.onClick(this@ClickableTextView)
                        discardSpanClick = false
                        currentPressedSpan = null
                        Selection.removeSelection(buffer)
                    } else if (action == MotionEvent.ACTION_DOWN) {
                        currentPressedSpan = span
                        // A new gesture: a long press that ended off the span or was cancelled
                        // discards nothing here.
                        discardSpanClick = false
                        // This selection covers the whole span and is what onDraw highlights.
                        Selection.setSelection(buffer, buffer.getSpanStart(span), buffer.getSpanEnd(span))
                    }
                } else {
                    Selection.removeSelection(buffer)
                    currentPressedSpan = null
                }
            }
        } else {
            Selection.removeSelection(buffer)
            currentPressedSpan = null
        }
        // Returning false on ACTION_DOWN away from a span means the view gets no further events of
        // that gesture, unless onTouchEvent keeps it for a click listener.
        return span != null
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val selStart = selectionStart
        val selEnd = selectionEnd
        // Draws the current selection. The paint stays transparent until setPressedColor is
        // called.
        layout.getSelectionPath(selStart, selEnd, highlightPath)
        canvas.drawPath(highlightPath, highlightPaint)
    }
}
