/*
 * Shows a filter screen where the tags of a FilterDescription are grouped into expandable
 * categories, and stores the selected tags in AppContent under a key made from the filter index,
 * so the tour can be recomputed after each change. onCreateView inflates the layout, then
 * initDesign resolves colours, font and text size, then initContentViews loads the filter, counts
 * the stored active tags per group and hands the dataView rows to the list, whose bind callback
 * fills one TagView per group. Tag clicks pass through per-group minimum and maximum rules, and
 * setTagActive and setTagInactive keep selectedTagsCount in step with the stored tags. A switch
 * turns the whole filter on or off, and a reset button, shown only when no minimum rules exist,
 * clears the selection and applies default tags again.
 */
package fr.solrivo.smartguide.ui.fragment

import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar

import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.data.content.AppContent
import fr.solrivo.smartguide.data.structure.AppStructure
import fr.solrivo.smartguide.data.structure.ClassStyleDescription
import fr.solrivo.smartguide.data.structure.FilterDescription
import fr.solrivo.smartguide.data.structure.ViewControllerDescription
import fr.solrivo.smartguide.ui.components.list.SMADataView
import fr.solrivo.smartguide.ui.components.list.SMAListListener
import fr.solrivo.smartguide.ui.components.list.SMAListView
import fr.solrivo.smartguide.ui.components.tagfilter.OnTagClickListener
import fr.solrivo.smartguide.ui.components.tagfilter.Tag
import fr.solrivo.smartguide.ui.components.tagfilter.TagConstants
import fr.solrivo.smartguide.ui.components.tagfilter.TagView
import fr.solrivo.smartguide.ui.fragment.base.BaseFragment
import fr.solrivo.smartguide.utils.Utils

import java.util.ArrayList

import net.cachapa.expandablelayout.ExpandableLayout

/**
 * Fragment handling Tag filter.
 */
class TagFilterFragment : BaseFragment() {
    /**
     * Codes already added to a TagView, shared by every group, so a code listed in two groups is
     * added only to the first group bound; onPause and switching the filter off empty it.
     */
    private var shownTags = mutableListOf<String>()
    private var filterFab: FloatingActionButton? = null
    private var filterFrame: FrameLayout? = null
    private var cleanerFab: FloatingActionButton? = null
    private var filterSwitch: Switch? = null
    /**
     * Expandable layouts collected by bindView, which appends one on each bind; the switch handler
     * expands or collapses all of them and checks isExpanded first, so an entry added twice causes
     * no double toggle.
     */
    private var categories: MutableList<ExpandableLayout> = mutableListOf()
    /**
     * Set in initContentViews; the dataView getter, bindView and the click handlers all read it,
     * so none of them may run before that.
     */
    lateinit var filter: FilterDescription
    /**
     * Stays 0 unless the view controller gives a filter index.
     */
    private var filterIdx: Int = 0
    private var activeTagsKey: String = "ACTIVE_TAGS_"
    /**
     * Number of selected tags per group key; initCurrentNumber seeds every group key, which the !!
     * reads in the click handlers and in setTagActive and setTagInactive rely on.
     */
    private var selectedTagsCount = hashMapOf<String, Int?>()
    private var listView: SMAListView? = null
    /**
     * One TagView per bound row, used by the reset button and the switch to change every group at
     * once.
     */
    private var tagViewList: MutableList<TagView>? = null
    private var viewController: ViewControllerDescription? = null
    private var currentView: View? = null

    /**
     * Built-in defaults; initDesign replaces each with a configured value when one exists.
     */
    private var introText = ""
    private var colorIntroText = "#000000"
    private var colorTextTagOn = "#000000"
    private var colorBackgroundTagOn = "#FFFFFF"
    private var colorBorderTagOn = "#000000"
    private var colorTextTagOff = "#BABABA"
    private var colorBackgroundTagOff = "#FBFBFB"
    private var colorBorderTagOff = "#BABABA"
    private var cleanerFabBackground = "#FF0000"
    private var filterColorBackground = "#FFFFFF"
    private var colorCategoryText = "#000000"
    private var switchTextColor = "#000000"
    private var switchBackgroundColor = "#000000"
    private var font: String? = null
    /**
     * Opacity of the filter frame while the switch is off, as a fraction from 0 to 1.
     */
    private var alphaSwitchOff = 0.5
    private var alphaBackgroundColor = "#F3F3F3"
    /**
     * Text size for tags and intro text; the group titles use 1.2 times this value.
     */
    private var textSize = 16
    private var tagTypeFace: Typeface? = null
    private var classStyleDescription: ClassStyleDescription? = null


    /**
     * Each style value is looked up first in the view controller passed in the arguments, then in
     * the class style found by classPath or, failing that, by the full class name, and only then
     * falls back to a default. Configured values must already have the cast type: String for
     * colours and text, Double for the switch-off alpha and Int for the text size. Colours must be
     * strings that Color.parseColor accepts. currentView must already be inflated, since it is
     * dereferenced with !!.
     */
    override fun initDesign(classPath: String) {
        classStyleDescription =
                AppStructure.instance?.getClassStyleDescription(classPath)
        if (classStyleDescription == null) {
            classStyleDescription =
                    AppStructure.instance?.getClassStyleDescription(this.javaClass.name)
        }
        viewController =
                arguments?.getSerializable("extra_view_controller") as ViewControllerDescription

        filterColorBackground = (viewController?.getDescription(resourceString(R.string.filter_color_background)) ?: classStyleDescription?.getDescription(
            resourceString(R.string.filter_color_background)) ?: "#FFFFFF") as String
        introText = (viewController?.getDescription(resourceString(R.string.filter_intro_text)) ?: classStyleDescription?.getDescription(
            resourceString(R.string.filter_intro_text)) ?: "") as String
        colorIntroText = (viewController?.getDescription(resourceString(R.string.filter_color_intro_text)) ?: classStyleDescription?.getDescription(
            resourceString(R.string.filter_color_intro_text)) ?: "#000000") as String


        cleanerFabBackground = (viewController?.getDescription(resourceString(R.string.filter_reset_button_color)) ?: classStyleDescription?.getDescription(
            resourceString(R.string.filter_reset_button_color)) ?: "#FFFFFF") as String

        colorTextTagOff = (viewController?.getDescription(resourceString(R.string.filter_tag_text_color_off)) ?: classStyleDescription?.getDescription(
            resourceString(R.string.filter_tag_text_color_off)) ?: "#BABABA") as String
        colorBorderTagOff = (viewController?.getDescription(resourceString(R.string.filter_tag_border_color_off)) ?: classStyleDescription?.getDescription(
            resourceString(R.string.filter_tag_border_color_off)) ?: "#BABABA") as String
        colorBackgroundTagOff = (viewController?.getDescription(resourceString(R.string.filter_tag_background_color_off)) ?: classStyleDescription?.getDescription(
            resourceString(R.string.filter_tag_background_color_off)) ?: "#FBFBFB") as String
        colorTextTagOn = (viewController?.getDescription(resourceString(R.string.filter_tag_text_color_on)) ?: classStyleDescription?.getDescription(
            resourceString(R.string.filter_tag_text_color_on)) ?: "#000000") as String
        colorBorderTagOn = (viewController?.getDescription(resourceString(R.string.filter_tag_border_color_on)) ?: classStyleDescription?.getDescription(
            resourceString(R.string.filter_tag_border_color_on)) ?: "#000000") as String
        colorBackgroundTagOn = (viewController?.getDescription(resourceString(R.string.filter_tag_background_color_on)) ?: classStyleDescription?.getDescription(
            resourceString(R.string.filter_tag_background_color_on)) ?: "#FFFFFF") as String

        // With no configured typeface, font keeps its current value, null at first, and the
        // typeface steps below are then skipped.
        font = (viewController?.getDescription(resourceString(R.string.filter_tag_typeface)) ?: classStyleDescription?.getDescription(
            resourceString(R.string.filter_tag_typeface)) ?: font) as String?
        colorCategoryText = (viewController?.getDescription(resourceString(R.string.filter_color_category_text)) ?: classStyleDescription?.getDescription(
            resourceString(R.string.filter_color_category_text)) ?: "#000000") as String
        switchTextColor = (viewController?.getDescription(resourceString(R.string.filter_color_switch_text)) ?: classStyleDescription?.getDescription(
            resourceString(R.string.filter_color_switch_text)) ?: "#000000") as String
        switchBackgroundColor = (viewController?.getDescription(resourceString(R.string.filter_color_switch_background)) ?: classStyleDescription?.getDescription(
            resourceString(R.string.filter_color_switch_background)) ?: "#000000") as String
        alphaSwitchOff = (viewController?.getDescription(resourceString(R.string.filter_alpha_switch_off)) ?: classStyleDescription?.getDescription(
            resourceString(R.string.filter_alpha_switch_off)) ?: 0.5) as Double
        alphaBackgroundColor = (viewController?.getDescription(resourceString(R.string.filter_alpha_color_background)) ?: classStyleDescription?.getDescription(
            resourceString(R.string.filter_alpha_color_background)) ?: "#FFFFFF") as String
        textSize = (viewController?.getDescription(resourceString(R.string.filter_tag_text_size)) ?: classStyleDescription?.getDescription(
            resourceString(R.string.filter_tag_text_size)) ?: 16) as Int

        currentView!!.setBackgroundColor(Color.parseColor(filterColorBackground))

        // The off colours become the defaults on the shared TagConstants object rather than on
        // this fragment, so any code reading those defaults afterwards sees them.
        TagConstants.DEFAULT_TAG_LAYOUT_COLOR = Color.parseColor(colorBackgroundTagOff)
        TagConstants.DEFAULT_TAG_TEXT_COLOR = Color.parseColor(colorTextTagOff)
        TagConstants.DEFAULT_TAG_LAYOUT_BORDER_COLOR = Color.parseColor(colorBorderTagOff)

        // The switch is hidden but is still styled here, and its checked state remains the on/off
        // state of the whole filter for the other methods.
        filterSwitch = currentView!!.findViewById(R.id.switch1)
        filterSwitch?.visibility = View.GONE

        if (font != null) {
            tagTypeFace = assetManager.getTypeFace(font!!)
            filterSwitch?.typeface = tagTypeFace
        }

        filterSwitch?.highlightColor = Color.parseColor("#000000")
        filterSwitch?.setBackgroundColor(Color.parseColor(switchBackgroundColor))
        filterSwitch?.setTextColor(Color.parseColor(switchTextColor))
        // Converts 10 dp to pixels for the current display, giving equal padding on all four
        // sides.
        val dpAsPixels = Utils.dpToPx(requireActivity(), 10.0f)
        filterSwitch?.setPadding(dpAsPixels, dpAsPixels, dpAsPixels, dpAsPixels)

        TagConstants.DEFAULT_TAG_TEXT_SIZE = textSize

        val introTextView = currentView!!.findViewById<TextView>(R.id.filter_intro_text)
        // An empty intro text hides the view, but the text and style are still applied to it.
        if (introText == "") {
            introTextView.visibility = View.GONE
        }
        introTextView.text = introText
        introTextView.setTextSize(textSize.toFloat())
        introTextView.setTextColor(Color.parseColor(colorIntroText))
        if (font != null) {
            introTextView.typeface = assetManager.getTypeFace(font!!)
        }
    }


    /**
     * The order matters: initDesign needs the inflated currentView and sets the switch, colours
     * and typeface that initContentViews and the row binding read. A fresh tagViewList keeps
     * TagViews from an earlier view from being reused.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        currentView = inflater.inflate(R.layout.fragment_filter, container, false)
        tagViewList = mutableListOf()
        initDesign(this.javaClass.simpleName)
        initContentViews()
        return currentView
    }

    /**
     * Without arguments nothing is set up, and filter stays uninitialised. The view controller is
     * read again from the same argument key used by initDesign.
     */
    override fun initContentViews() {
        val arguments = arguments ?: return

        viewController =
            arguments.getSerializable("extra_view_controller") as ViewControllerDescription

        if (viewController!!.getDescription(resourceString(R.string.filter_idx)) != null) {
            filterIdx = viewController!!.getDescription(resourceString(R.string.filter_idx)) as Int
        }
        // A missing filter description for this index makes the !! throw.
        filter = AppStructure.instance?.getFilterDescription(filterIdx)!!

        // The filter index is appended only while the key still ends with "_". With index 2 the
        // key becomes "ACTIVE_TAGS_2". Later calls of initContentViews then leave it unchanged,
        // so the key for the active tags stays stable.
        if (activeTagsKey.endsWith("_")) {
            activeTagsKey += filterIdx.toString()
        }

        // The stored tags must be non-null here; initCurrentNumber turns them into the starting
        // per-group counts.
        val currentTags = AppContent.instance?.getActiveTags(activeTagsKey)

        initCurrentNumber(currentTags!!)

        // The list is filled from the dataView getter, which builds new rows on each read, and
        // each row is bound through bindView.
        listView = currentView!!.findViewById(R.id.list)
        if (listView != null) {
            listView!!.initData(1,
                    dataView,
                    object : SMAListListener {
                        override fun onBindViewHolder(itemView: View, dataView: SMADataView) {
                            bindView(itemView, dataView)
                        }
                    })
        }

        filterFab = currentView!!.findViewById(R.id.fab_filter)
        filterFrame = currentView!!.findViewById(R.id.filter_frame)
        // The filter floating button is found but always hidden.
        filterFab?.visibility = View.GONE

        cleanerFab = currentView!!.findViewById(R.id.fab_cleaner)
        // The reset button appears only when the filter has no minimum rules, so resetting can
        // never leave a group below its minimum.
        if (filter.groupsSelectionMin == null || filter.groupsSelectionMin.isEmpty()) {
            cleanerFab?.visibility = View.VISIBLE
            cleanerFab?.setImageDrawable(assetManager.getDrawable("filter_reset.png"))
            cleanerFab?.backgroundTintList = ColorStateList.valueOf(Color.parseColor(cleanerFabBackground))
            cleanerFab!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // unselectTags resets colours and counts only, so the stored tags are cleared
                    // separately on the next line.
                    unselectTags()
                    // The stored tags are cleared too, so only the defaults selected below remain.
                    AppContent.instance!!.clearActiveTags(activeTagsKey)
                    //If default tag selected for each group
                    if (filter.groupsSelectionDefault != null) {
                        for (tagView in tagViewList!!) {
                            // The group is taken from the first tag, so each TagView must hold at
                            // least one tag.
                            val catName = tagView.tags[0].category
                            if (filter.groupsSelectionDefault[catName] != null) {
                                if (filter.groupsSelectionDefault[catName]!!.isNotEmpty()) {
                                    selectTags(filter.groupsSelectionDefault[catName]!!)
                                }
                            }
                        }
                    } else {
                        //Remove tags from current tour
                        AppContent.instance!!.clearActiveTags(activeTagsKey)
                        // Without defaults the tour is recomputed here directly; with defaults it
                        // is recomputed only through setTagActive, once per default tag selected.
                        AppContent.instance!!.updateTour()
                    }
                }
            })
        } else {
            cleanerFab?.visibility = View.GONE
        }

        // A click on the switch has already changed its checked state, so isChecked is the new
        // state.
        filterSwitch?.setOnClickListener {
            val isChecked = filterSwitch!!.isChecked
            if (!isChecked) {
                //Remove tags from current tour
                AppContent.instance!!.clearActiveTags(activeTagsKey)
                // Emptying shownTags lets the next binding of rows add every tag again instead of
                // skipping codes shown before.
                shownTags = mutableListOf()
                unselectTags()
                for (category in categories) {
                    if (category.isExpanded) {
                        category.collapse()
                    }
                }
                AppContent.instance!!.updateTour()
                // The frame is dimmed to show the filter is off; turning it back on restores full
                // opacity and the normal background.
                filterFrame?.alpha = alphaSwitchOff.toFloat()
                filterFrame?.setBackgroundColor(Color.parseColor(alphaBackgroundColor))
            } else {
                filterFrame?.alpha = 1f
                filterFrame?.setBackgroundColor(Color.parseColor(filterColorBackground))
                for (category in categories) {
                    if (!category.isExpanded) {
                        category.expand()
                    }
                }
            }
        }

        // The switch label comes only from the view controller, not from the class style.
        if (viewController!!.getDescription(resourceString(R.string.filter_text_title)) != null) {
            if (filterSwitch != null) {
                filterSwitch?.text = viewController!!.getDescription(resourceString(R.string.filter_text_title)) as String
            }
        }
        // toggle flips the checked state through setChecked without running the click listener
        // above, so the frame and categories are not changed here.
        filterSwitch?.toggle()
    }

    /**
     * Create element for the listView of tags.
     * @return a list of [SMADataView]s.
     */
    private val dataView: MutableList<SMADataView>
        get() {
            // Builds one row per group key, with the group key as title and each tag code of the
            // group mapped to its Tag. Tags already in the stored active tags get the on colours
            // and selected set, so a reopened screen shows the earlier selection.
            val dataViews = mutableListOf<SMADataView>()

            if (filter.groups?.keys != null && filter.groups?.keys!!.isNotEmpty()) {
                for (key in filter.groups?.keys!!) {
                    val dataView = SMADataView(R.layout.list_row_tags)
                    dataView.title = key
                    for (tagCode in filter.groups[key]!!) {
                        var tag : Tag? = null
                        // A code without an entry in tagsTitle stores null, and bindView casts
                        // each stored value to Tag, so every code in a group needs a title.
                        if(filter.tagsTitle[tagCode] != null) {
                            tag = Tag(filter.tagsTitle[tagCode],
                                    tagCode,
                                    key,
                                    tagTypeFace)
                        }
                        if (AppContent.instance!!.getActiveTagsCode(activeTagsKey).isNotEmpty()) {
                            if (AppContent.instance!!.getActiveTagsCode(activeTagsKey).contains(tag?.code)) {
                                tag?.layoutColor = Color.parseColor(colorBackgroundTagOn)
                                tag?.tagTextColor = Color.parseColor(colorTextTagOn)
                                tag?.layoutBorderColor = Color.parseColor(colorBorderTagOn)
                                tag?.selected = true
                            }
                        }
                        dataView[tagCode] = tag
                    }
                    dataViews.add(dataView)
                }
            }

            return dataViews
        }

    /**
     * Bind element of the list to the corresponding view.
     * @param itemView: the list view.
     * @param dataView: the data view.
     */
    private fun bindView(itemView: View, dataView: SMADataView) {
        //BIND TITLE
        val textView = itemView.findViewById<TextView>(R.id.tags_header_title)
        // The header text is the tagsTitle entry for the group key itself, so group keys need
        // titles too.
        if (textView != null && dataView.title != null) {
            textView.text = filter.tagsTitle[dataView.title]
            textView.typeface = tagTypeFace
        }
        // With a text size of 16 the title is drawn at 19.2.
        textView.setTextSize(TagConstants.DEFAULT_TAG_TEXT_SIZE * 1.2f)
        textView.setTextColor(Color.parseColor(colorCategoryText))
        // Passing null as the typeface makes TextView use the default face in bold, replacing
        // tagTypeFace set above.
        textView.setTypeface(null, Typeface.BOLD)
        val spinner = itemView.findViewById<ImageView>(R.id.tags_header_spinner)
        spinner.setImageDrawable(assetManager.getDrawable("filter_arrow.png"))

        //EXPANDABLE
        val expandableLayout = itemView.findViewById<ExpandableLayout>(R.id.expandable_layout)
        // Headers expand or collapse only while the switch is on; otherwise a snackbar asks the
        // user to activate the filter.
        itemView.findViewById<RelativeLayout>(R.id.tags_header).setOnClickListener {
            if (filterSwitch!!.isChecked) {
                expandableLayout.toggle()
                // The arrow turns -180 degrees when the layout ends up expanded and +180 when
                // collapsed, so repeated clicks keep it in step with the state.
                if (expandableLayout.isExpanded) {
                    spinner.animate().rotationBy(-180f).start()
                } else {
                    spinner.animate().rotationBy(180f).start()
                }
            } else {
                Snackbar.make(currentView!!, getString(R.string.ACTIVATE_FILTER), Snackbar.LENGTH_SHORT).show()
            }

        }

        val filterSwitchVal = filterSwitch!!.isChecked
        // A row bound while the filter is off is collapsed, and the frame is dimmed the same way
        // the switch handler does.
        if (!filterSwitchVal) {
            if (expandableLayout.isExpanded) {
                expandableLayout.setExpanded(false)
                filterFrame!!.alpha = alphaSwitchOff.toFloat()
                filterFrame!!.setBackgroundColor(Color.parseColor(alphaBackgroundColor))
            }
        }

        categories.add(expandableLayout)


        //BIND TAGS
        val tagView = itemView.findViewById<TagView>(R.id.tagview)
        // Clicks act only while the switch is on and the tag is not null; every path ends with
        // drawTags so colour changes become visible.
        tagView.setOnTagClickListener(object : OnTagClickListener {
            override fun onTagClick(position: Int, tag: Tag?) {
                val filterSwitchVal = filterSwitch!!.isChecked
                if (filterSwitchVal && tag != null) {
                    // Deselecting: if the group was at its maximum, the tags dimmed by
                    // setTagUnavailable get their off colours back first. With a minimum, the tag
                    // is kept while the count is at or below it; with min 1 and count 1 the click
                    // changes nothing.
                    if (tag.selected) {
                        if (filter.groupsSelectionMax != null
                                && filter.groupsSelectionMax[tag.category] != null
                                && selectedTagsCount[tag.category]!! == filter.groupsSelectionMax[tag.category]!!) {
                            //if group selection max was reached, make the other tags from the same category available again
                            for (tagX in tagView.tags) {
                                if (!tagX.selected) {
                                    setTagAvailable(tagX)
                                }
                            }
                        }
                        if (filter.groupsSelectionMin != null
                                && filter.groupsSelectionMin[tag.category] != null) {
                            //keep at least the minimum number of selected tags in the category
                            if (selectedTagsCount[tag.category]!! > filter.groupsSelectionMin[tag.category]!!) {
                                setTagInactive(tag)
                            }
                        } else {
                            setTagInactive(tag)
                        }
                    } else {
                        // Selecting: with a maximum of 1 the group acts as a single choice. Every
                        // selected tag in this TagView is removed from the count and the stored
                        // tags, all are redrawn with off colours, then the clicked tag is made
                        // active, so the count ends at 1.
                        if (filter.groupsSelectionMax != null
                                && filter.groupsSelectionMax[tag.category] != null) {
                            if (filter.groupsSelectionMax[tag.category] == 1) {
                                for (tagX in tagView.tags) {
                                    if (tagX.selected) {
                                        selectedTagsCount[tagX.category!!] = selectedTagsCount[tagX.category]!! - 1
                                        AppContent.instance!!.removeActiveTag(tagX.code!!, activeTagsKey)
                                    }
                                }
                                tagView.unselectAllTags(colorBackgroundTagOff, colorTextTagOff, colorBorderTagOff)
                                setTagActive(tag)
                            } else if (selectedTagsCount[tag.category]!! < filter.groupsSelectionMax[tag.category]!!) {
                                //if group selection max is not reached, add tag from the category
                                setTagActive(tag)
                                // With max 3 and count 2, the click makes the count 3 and every
                                // unselected tag of the group is dimmed. When the count is already
                                // at the maximum, the click does nothing.
                                if (filter.groupsSelectionMax[tag.category]!! == selectedTagsCount[tag.category]!!) {
                                    for (tagX in tagView.tags) {
                                        if (!tagX.selected) {
                                            setTagUnavailable(tagX)
                                        }
                                    }
                                }
                            }
                        } else {
                            //Add tag to current tour
                            setTagActive(tag)
                        }
                    }
                    tagView.drawTags()
                }
            }
        })

        //Add tags to tagview
        val tagsData = ArrayList<Tag>()
        // Only codes not yet in shownTags are added, and the stored value is cast to Tag, so a
        // null entry from the getter throws here.
        for (tagCode in filter.groups[dataView.title]!!) {
            if (!shownTags.contains(tagCode)) {
                tagsData.add(dataView[tagCode] as Tag)
                shownTags.add(tagCode)
            }
        }
        tagView.addTags(tagsData)
        // With the filter off, only the colours are reset here; selectedTagsCount and the stored
        // active tags are left unchanged.
        if (!filterSwitch!!.isChecked) {
            tagView.unselectAllTags(colorBackgroundTagOff, colorTextTagOff, colorBorderTagOff)
        }

        // Each bind appends, so a row bound again adds its TagView to the list again.
        tagViewList!!.add(tagView)
    }

    /**
     * Set input tag as active
     * @param tag: The tag to process.
     */
    private fun setTagActive(tag: Tag) {
        // Colours, selected flag, count and the stored tags change together, and the tour is
        // recomputed on every call. The tag's group must be a key in selectedTagsCount, and its
        // code must be non-null.
        tag.layoutColor = Color.parseColor(colorBackgroundTagOn)
        tag.tagTextColor = Color.parseColor(colorTextTagOn)
        tag.layoutBorderColor = Color.parseColor(colorBorderTagOn)
        tag.selected = true

        //Update current tag number
        selectedTagsCount[tag.category!!] = selectedTagsCount[tag.category]!! + 1

        //Add tag to current tour
        AppContent.instance!!.addActiveTag(tag.code!!, activeTagsKey)
        AppContent.instance!!.updateTour()
    }

    /**
     * Set input tag as inactive
     * @param tag: The tag to process.
     */
    private fun setTagInactive(tag: Tag) {
        // Mirror of setTagActive: off colours, the count goes down by one, the code is removed
        // from the stored tags, and the tour is recomputed.
        tag.layoutColor = Color.parseColor(colorBackgroundTagOff)
        tag.tagTextColor = Color.parseColor(colorTextTagOff)
        tag.layoutBorderColor = Color.parseColor(colorBorderTagOff)
        tag.selected = false

        //Update current tag number
        selectedTagsCount[tag.category!!] = selectedTagsCount[tag.category]!! - 1

        //Remove tag from current tour
        AppContent.instance!!.removeActiveTag(tag.code!!, activeTagsKey)
        AppContent.instance!!.updateTour()
    }

    /**
     * Put the tag's color to unavailable.
     * @param tag: The tag to process.
     */
    private fun setTagUnavailable(tag: Tag) {
        // toHexString(102) gives "66", which is put in front of each six-digit off colour as the
        // alpha byte: "#BABABA" becomes "#66BABABA", about 40% opacity. The off colours must
        // therefore be in the #RRGGBB form, since Color.parseColor accepts only six or eight hex
        // digits.
        val opacity = Integer.toHexString(102)
        tag.layoutColor = Color.parseColor("#" + opacity + colorBackgroundTagOff.replace("#", ""))
        tag.layoutBorderColor = Color.parseColor("#" + opacity + colorBorderTagOff.replace("#", ""))
        tag.tagTextColor = Color.parseColor("#" + opacity + colorTextTagOff.replace("#", ""))
    }

    /**
     * Put the tag's color to available from unavailable.
     * @param tag: The tag to process.
     */
    private fun setTagAvailable(tag: Tag) {
        // Restores only the off colours and leaves the selected flag, count and stored tags
        // unchanged.
        tag.layoutColor = Color.parseColor(colorBackgroundTagOff)
        tag.tagTextColor = Color.parseColor(colorTextTagOff)
        tag.layoutBorderColor = (Color.parseColor(colorBorderTagOff))
    }

    /**
     * Initialize the total number of selected tag by category.
     * @param currentTags: The list of current tag.
     */
    private fun initCurrentNumber(currentTags: List<String>) {
        // Every group starts at 0, then each stored tag adds 1 to every group that lists it, so a
        // tag in two groups counts in both. Stored tags that appear in no group are ignored.
        for (key in filter.groups.keys) {
            selectedTagsCount[key] = 0
        }
        for (tag in currentTags) {
            for (key in filter.groups.keys) {
                var groupTags = filter.groups[key]
                if (groupTags != null && groupTags.contains(tag)) {
                    selectedTagsCount[key] = selectedTagsCount[key]!! + 1
                }
            }
        }
    }

    /**
     * Unselect tags.
     */
    private fun unselectTags() {
        // Resets the colours in every TagView and every group count to 0, but leaves the stored
        // tags alone; both callers clear those themselves.
        for (tagView in tagViewList!!) {
            tagView.unselectAllTags(colorBackgroundTagOff, colorTextTagOff, colorBorderTagOff)
        }
        for (key in filter.groups.keys) {
            selectedTagsCount[key] = 0
        }
    }

    /**
     * Select the input tags.
     * @param tags: The list of tag to select.
     */
    private fun selectTags(tags: List<String>) {
        // Makes active each tag whose code is in the list, across all TagViews. Since setTagActive
        // adds to the count on each call, the tags should be unselected beforehand, as they are
        // after unselectTags.
        for (tagView in tagViewList!!) {
            for (tagX in tagView.tags) {
                if (tags.contains(tagX.code)) {
                    setTagActive(tagX)
                }
            }
            tagView.drawTags()
        }
    }

    override fun onPause() {
        // Emptying shownTags lets rows bound after the fragment resumes add their tags again
        // instead of finding every code already marked as shown.
        shownTags = mutableListOf()
        super.onPause()
    }

    /**
     * Handle portrait/ landscape orientation.
     * @param newConfig : the new configuration orientation.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Landscape is answered by asking the activity for portrait, so this screen stays in
        // portrait.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    companion object{
        /**
         * The fragment is created without arguments; before its view is created, the caller must
         * set arguments holding a ViewControllerDescription under extra_view_controller, since
         * initDesign casts that value to a non-null type.
         */
        fun newInstance(): TagFilterFragment {
            return TagFilterFragment()
        }
    }

}
