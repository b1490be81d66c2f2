package fr.solrivo.smartguide.widgetcontroller.text.eventbus

// Posted on the EventBus to replace the SwitchTitleView title of index eventIdx with titles.
class SetSpinnerTitleEvent(val eventIdx: Int, val titles: List<String>)
