package fr.solrivo.smartguide.ui.components.list

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A list of [SMADataView] rows, each inflated from the row's own layout and filled by an
 * [SMAListListener].
 */
class SMAListView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {

    /**
     * Show the rows.
     * @param orientation: the list's orientation, RecyclerView.VERTICAL (1) or HORIZONTAL (0).
     * @param dataViews: the rows.
     * @param listener: fills each row's view.
     */
    fun initData(orientation: Int, dataViews: MutableList<SMADataView>, listener: SMAListListener) {
        // Rows run top to bottom or left to right, never reversed.
        this.layoutManager = LinearLayoutManager(context, orientation, false)
        // Rows keep state in their views (expanded parts, selected tags), so every row's view is
        // kept for its own position and never handed to another row.
        this.setItemViewCacheSize(dataViews.size)
        // A new adapter on each call drops the rows made for the previous data.
        this.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount(): Int {
                // The list is held, not copied. Rows added later are counted, but rows already
                // made keep their content.
                return dataViews.size
            }

            // Each position has its own view type, so a view is only ever reused for its own row.
            override fun getItemViewType(position: Int): Int {
                return position
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                // viewType is the position, so it indexes dataViews directly.
                val dataView = dataViews[viewType]
                val itemView = LayoutInflater.from(parent.context).inflate(dataView.layoutResId, parent, false)
                // The row is filled once, when its view is made: the listener adds to the views
                // rather than replacing their content, so filling it again would repeat it.
                listener.onBindViewHolder(itemView, dataView)
                // The holder keeps no fields, because nothing is bound after creation.
                return object : RecyclerView.ViewHolder(itemView) {}
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                // Nothing to do: the row was filled in onCreateViewHolder.
            }
        }
    }
}
