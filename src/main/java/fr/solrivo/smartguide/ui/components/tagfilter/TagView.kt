package fr.solrivo.smartguide.ui.components.tagfilter

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView

/**
 * Shows its tags as chips in the tags' colours, wrapping onto new lines. A tap on a chip is
 * passed to the [OnTagClickListener] with the tag's position.
 */
class TagView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {
    val tags: MutableList<Tag> = mutableListOf()
    private var onTagClickListener: OnTagClickListener? = null
    // The text size in force when this view is created.
    private val textSize = TagConstants.DEFAULT_TAG_TEXT_SIZE.toFloat()
    private val spacing = dpToPx(8f)

    fun setOnTagClickListener(l: OnTagClickListener) {
        this.onTagClickListener = l
    }

    /**
     * Add tags after the current ones and show them.
     * @param tags: the tags to add.
     */
    fun addTags(tags: List<Tag>) {
        this.tags.addAll(tags)
        drawTags()
    }

    /**
     * Deselect every tag and give it the given colours.
     * @param layoutColor: the background colour, "#RRGGBB".
     * @param textColor: the text colour.
     * @param borderColor: the border colour.
     */
    fun unselectAllTags(layoutColor: String, textColor: String, borderColor: String) {
        for (tag in this.tags) {
            tag.layoutColor = Color.parseColor(layoutColor)
            tag.tagTextColor = Color.parseColor(textColor)
            tag.layoutBorderColor = Color.parseColor(borderColor)
            tag.selected = false
        }
        drawTags()
    }

    /**
     * Show the tags with their current titles and colours.
     */
    fun drawTags() {
        // Chips are made again only when the tags changed; otherwise they are recoloured in place.
        if (childCount != this.tags.size) {
            removeAllViews()
            for ((position, tag) in this.tags.withIndex()) {
                val chip = TextView(context)
                chip.setPadding(dpToPx(12f), dpToPx(6f), dpToPx(12f), dpToPx(6f))
                chip.setOnClickListener { onTagClickListener?.onTagClick(position, tag) }
                addView(chip)
            }
        }
        for ((position, tag) in this.tags.withIndex()) {
            val chip = getChildAt(position) as TextView
            chip.text = tag.title
            chip.typeface = tag.typeface
            chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
            chip.setTextColor(tag.tagTextColor)
            val background = GradientDrawable()
            background.cornerRadius = dpToPx(16f).toFloat()
            background.setColor(tag.layoutColor)
            background.setStroke(dpToPx(1f), tag.layoutBorderColor)
            chip.background = background
        }
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val unlimited = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
        val lineWidth = if (unlimited) Int.MAX_VALUE
                else MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        val childWidthSpec = if (unlimited) MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                else MeasureSpec.makeMeasureSpec(maxOf(lineWidth, 0), MeasureSpec.AT_MOST)
        for (i in 0 until childCount) {
            getChildAt(i).measure(childWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        }
        val (width, height) = placeChips(lineWidth, false)
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        placeChips(r - l - paddingLeft - paddingRight, true)
    }

    /**
     * Put the measured chips in lines of at most lineWidth, starting a new line when a chip does
     * not fit.
     * @param lineWidth: the width available for a line.
     * @param layout: whether to lay the chips out, or only measure.
     * @return the width and height used, padding included.
     */
    private fun placeChips(lineWidth: Int, layout: Boolean): Pair<Int, Int> {
        var x = 0
        var y = 0
        var lineHeight = 0
        var usedWidth = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (x > 0 && x + child.measuredWidth > lineWidth) {
                x = 0
                y += lineHeight + spacing
                lineHeight = 0
            }
            if (layout) {
                child.layout(paddingLeft + x, paddingTop + y,
                        paddingLeft + x + child.measuredWidth, paddingTop + y + child.measuredHeight)
            }
            usedWidth = maxOf(usedWidth, x + child.measuredWidth)
            lineHeight = maxOf(lineHeight, child.measuredHeight)
            x += child.measuredWidth + spacing
        }
        return Pair(usedWidth + paddingLeft + paddingRight, y + lineHeight + paddingTop + paddingBottom)
    }

    private fun dpToPx(dp: Float): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics).toInt()
    }
}
