/*
 * Displays one title as a single centered TextView inside this FrameLayout and swaps that title
 * when a SetSpinnerTitleEvent arrives on the EventBus. The view registers with the bus when
 * attached to a window and unregisters when detached. On attach, init shows the entry of titleList
 * at the configured first index. setTextView builds every displayed title from the color, font and
 * size fields. Those fields must be set before a title is drawn, because later changes to them do
 * not restyle the current TextView.
 */
package fr.solrivo.smartguide.widgetcontroller.text

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.Spanned
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

import de.greenrobot.event.EventBus

import fr.solrivo.smartguide.utils.Utils
import fr.solrivo.smartguide.utils.assets.SMAAssetManager
import fr.solrivo.smartguide.widgetcontroller.text.dataview.DataTitle
import fr.solrivo.smartguide.widgetcontroller.text.eventbus.SetSpinnerTitleEvent

class SwitchTitleView : FrameLayout {
    private val TAG: String = "TitleView"

    /**
     * Defaults to the shared EventBus; attach and detach use it with !!, so setBus(null) makes
     * those calls throw.
     */
    private var bus: EventBus? = EventBus.getDefault()
    private var currentContext: Context
    protected fun getCurrentContext(): Context = currentContext
    protected fun setCurrentContext(contextCurrent: Context) {
        currentContext = contextCurrent
    }

    private var eventIdx = 0
    public fun getEventIdx(): Int {
        return eventIdx
    }

    public fun setEventIdx(idx: Int) {
        eventIdx = idx
    }

    private var assetManager: SMAAssetManager? = null
    public fun getAssetManager(): SMAAssetManager? {
        return assetManager
    }

    fun setAssetManager(asset: SMAAssetManager?) {
        assetManager = asset
    }

    protected fun getBus(): EventBus? {
        return bus
    }

    protected fun setBus(value : EventBus?) {
        bus = value
    }

    constructor(context: Context) : super(context) {
        currentContext = context
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        currentContext = context
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        currentContext = context
    }

    /**
     * Registration must come before init so that the event subscription is active while the view
     * is on screen; init only draws the starting title.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        bus!!.register(this)
        init()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        bus!!.unregister(this)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
    }

    private var currentPosition: Int = 0
    fun getCurrentPosition(): Int {
        return currentPosition
    }

    fun setCurrentPosition(value : Int) {
        currentPosition = value
    }

    private var TITLE_SWITCH_FIRST_TITLE_SELECTED: Int = 0
    public fun getTITLE_SWITCH_FIRST_TITLE_SELECTED(): Int {
        return TITLE_SWITCH_FIRST_TITLE_SELECTED
    }

    public fun setTITLE_SWITCH_FIRST_TITLE_SELECTED(firstTitle: Int) {
        TITLE_SWITCH_FIRST_TITLE_SELECTED = firstTitle
    }

    /**
     * Parsed by Color.parseColor on every redraw, so a malformed string throws
     * IllegalArgumentException there rather than here.
     */
    private var TITLE_SWITCH_TEXT_COLOR: String = "#000000"
    public fun getTITLE_SWITCH_TEXT_COLOR(): String {
        return TITLE_SWITCH_TEXT_COLOR
    }
    public fun setTITLE_SWITCH_TEXT_COLOR(color: String) {
        TITLE_SWITCH_TEXT_COLOR = color
    }

    private var DROP_DOWN_TITLE_COLOR: String = "#000000"
    fun getDROP_DOWN_TITLE_COLOR(): String {
        return DROP_DOWN_TITLE_COLOR
    }
    public fun setDROP_DOWN_TITLE_COLOR(color: String) {
        DROP_DOWN_TITLE_COLOR = color
    }

    private var BACKGROUND_DROPDOWN_COLOR: String = "#FFFFFF"
    public fun getBACKGROUND_DROPDOWN_COLOR(): String {
        return BACKGROUND_DROPDOWN_COLOR
    }
    public fun setBACKGROUND_DROPDOWN_COLOR(color: String) {
        BACKGROUND_DROPDOWN_COLOR = color
    }

    /**
     * A null or empty name skips the font lookup, so the assetManager is needed only when a name
     * is set.
     */
    private var TITLE_SWITCH_TEXT_FONT: String? = ""
    public fun getTITLE_SWITCH_TEXT_FONT(): String? {
        return TITLE_SWITCH_TEXT_FONT
    }
    fun setTITLE_SWITCH_TEXT_FONT(value : String?){
        TITLE_SWITCH_TEXT_FONT = value
    }

    private var DROP_DOWN_COLOR_DIVIDER: String = "#555555"
    public fun getDROP_DOWN_COLOR_DIVIDER(): String {
        return DROP_DOWN_COLOR_DIVIDER
    }
    public fun setDROP_DOWN_COLOR_DIVIDER(value: String) {
        DROP_DOWN_COLOR_DIVIDER = value
    }
    private var DROP_DOWN_COLOR_VALIDATE: String = "#000000"
    public fun getDROP_DOWN_COLOR_VALIDATE(): String {
        return DROP_DOWN_COLOR_VALIDATE
    }

    public fun setDROP_DOWN_COLOR_VALIDATE(color: String) {
        DROP_DOWN_COLOR_VALIDATE = color
    }

    private var COLOR_SPINNER_ON_OFF: String = "#000000"
    public fun getCOLOR_SPINNER_ON_OFF(): String {
        return COLOR_SPINNER_ON_OFF
    }

    public fun setCOLOR_SPINNER_ON_OFF(color: String) {
        COLOR_SPINNER_ON_OFF = color
    }

    private var TITLE_FONT_SIZE: Double = 16.0
    public fun getTITLE_FONT_SIZE(): Double {
        return TITLE_FONT_SIZE
    }

    public fun setTITLE_FONT_SIZE(size: Double) {
        TITLE_FONT_SIZE = size
    }



    /**
     * Shows nothing when titleList is null or too short; with index 2, a list of size 2 is skipped
     * while a list of size 3 shows its entry at index 2.
     */
    protected fun init() {
        if (titleList != null) {
            if (titleList!!.size > TITLE_SWITCH_FIRST_TITLE_SELECTED) {
                setTitle(titleList!![TITLE_SWITCH_FIRST_TITLE_SELECTED])
            }
        }
    }

    private var titleList: ArrayList<DataTitle>? = null
    protected fun getTitleList(): ArrayList<DataTitle>? {
        return titleList
    }

    protected fun setTitleList(value: ArrayList<DataTitle>?) {
        titleList = value
    }

    fun initData(asset: SMAAssetManager?) {
        assetManager = asset
    }


    fun initData(titlesList: ArrayList<DataTitle>?, asset: SMAAssetManager?) {
        assetManager = asset
        titleList = titlesList
    }

    /**
     * Resets titleList to a new empty list, so init displays nothing until an event supplies a
     * title.
     */
    fun initData(title: String?, asset: SMAAssetManager?) {
        assetManager = asset
        titleList = ArrayList<DataTitle>()
    }

    /**
     * Wraps the whole list in one DataTitle with idx 0, so only events with eventIdx 0 can replace
     * it.
     */
    fun initData(asset: SMAAssetManager?, titles: List<String>) {
        assetManager = asset
        titleList = ArrayList<DataTitle>()
        titleList!!.add(DataTitle(titles, 0, 0))
    }


    /**
     * Only titles that are a String or a Spanned are drawn; a title of any other type leaves the
     * current view unchanged.
     */
    fun setTitle(dataTitle: DataTitle) {
        if (dataTitle.title is String || dataTitle.title is Spanned) {
            setTextView(Utils.stringToSpanned(dataTitle.title))
        }
    }

    /**
     * The explicit textSize overrides TITLE_FONT_SIZE. The color is reparsed only when it differs
     * from the default that setTextView already applied.
     */
    fun setTitle(title: String, font: Typeface?, textSize: Float, textColor: String?) {
        val textView: TextView = setTextView(Utils.stringToSpanned(title))
        if (font != null) {
            textView.setTypeface(font)
        }
        textView.setTextSize(textSize)
        if ((textColor != null) && (textColor != TITLE_SWITCH_TEXT_COLOR)) {
            textView.setTextColor(Color.parseColor(textColor))
        }
    }

    /**
     * Each call discards all existing children and adds a fresh TextView, so the frame holds at
     * most one title at a time. Text beyond two lines is cut with a trailing ellipsis.
     */
    private fun setTextView(title: Spanned): TextView {
        val titleView = TextView(currentContext)
        titleView.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        titleView.text = title
        titleView.gravity = Gravity.CENTER
        titleView.textSize = TITLE_FONT_SIZE.toFloat()
        titleView.setMaxLines(2)
        titleView.setTextColor(Color.parseColor(TITLE_SWITCH_TEXT_COLOR))
        titleView.ellipsize = TextUtils.TruncateAt.END
        if ((TITLE_SWITCH_TEXT_FONT != null) && (TITLE_SWITCH_TEXT_FONT != "")) {
            // Requires assetManager to be set whenever a font name is configured; the typeface is
            // applied only if the lookup finds one.
            if (assetManager!!.getTypeFace(TITLE_SWITCH_TEXT_FONT!!) != null) {
                titleView.typeface = assetManager!!.getTypeFace(TITLE_SWITCH_TEXT_FONT!!)
            }
        }
        removeAllViewsInLayout()
        addView(titleView)
        return titleView
    }



    /**
     * Replaces every entry whose idx matches, not just the first, so duplicate idx values are all
     * overwritten.
     */
    private fun replaceDataTitleAtPosition(dataTitle: DataTitle) {
        for (i in 0..titleList!!.size - 1) {
            if (dataTitle.idx == titleList!![i].idx) {
                titleList!!.set(i, dataTitle)
            }
        }
    }


    fun setText(title: String) {
        setTextView(Utils.stringToSpanned(title))
    }

     /**
      * titleList must be set before any event arrives. Only entries whose idx equals
      * event.eventIdx react. With two or more titles, the whole list becomes the DataTitle's
      * title. With exactly one title, that title alone is used, and with none the event is
      * ignored.
      */
     fun onEvent(event: SetSpinnerTitleEvent) {
        for (i in 0..titleList!!.size - 1) {
            if (event.eventIdx == titleList!![i].idx) {
                val titles = event.titles
                if (titles.size > 1) {
                    // The list entry is updated before drawing, so a later init or redraw reads
                    // the new title rather than the old one.
                    replaceDataTitleAtPosition(DataTitle(titles, event.eventIdx, 0))
                    setTitle(DataTitle(titles, event.eventIdx, 0))
                } else {
                    if (titles.size == 1) {
                        replaceDataTitleAtPosition(DataTitle(titles.get(0), event.eventIdx, 0))
                        setTitle(DataTitle(titles.get(0), event.eventIdx, 0))
                    }
                }
            }
        }
    }
}
