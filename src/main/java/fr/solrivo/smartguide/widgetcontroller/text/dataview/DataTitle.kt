package fr.solrivo.smartguide.widgetcontroller.text.dataview

/**
 * A title for SwitchTitleView: title is a String, a Spanned or a list of titles; idx is the index
 * SetSpinnerTitleEvent uses to replace it; subIdx is not read.
 */
class DataTitle(val title: Any?, val idx: Int, subIdx: Int)
