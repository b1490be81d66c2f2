package fr.solrivo.smartguide.ui.fragment.selfie

import android.graphics.drawable.Drawable
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView

// The filter strip: one thumbnail per filter; drawables and ids share an index.
class SelfieAdapter(private val drawables: ArrayList<Drawable>, private val ids: ArrayList<Int>, private val fragment: SelfieFragment) : RecyclerView.Adapter<SelfieAdapter.ViewHolder>() {

    class ViewHolder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val imageView = ImageView(parent.context)
        // Full strip height, width from the thumbnail's proportions.
        val params = RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
        params.marginEnd = 16
        imageView.layoutParams = params
        imageView.adjustViewBounds = true
        return ViewHolder(imageView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.imageView.setImageDrawable(drawables[position])
        val filterId = ids[position]
        holder.imageView.setOnClickListener {
            fragment.setFilter(filterId)
        }
    }

    override fun getItemCount(): Int {
        return drawables.size
    }
}
