package fr.solrivo.smartguide.ui.components.burger

import android.view.Gravity
import android.widget.ArrayAdapter
import android.widget.ListView

import androidx.drawerlayout.widget.DrawerLayout

import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.ui.activity.MainActivity
import fr.solrivo.smartguide.utils.StructureManager
import fr.solrivo.smartguide.utils.assets.SMAAssetManager

/**
 * Fills the burger drawer with the titles of the ordered view controllers. A tap opens the view
 * controller and closes the drawer.
 */
class SMABurgerManager {

    fun init(activity: MainActivity, appSessionIdx: Int, assetManager: SMAAssetManager) {
        val viewControllers = StructureManager.getOrderedViewControllers(activity, false)
        val listView: ListView = activity.findViewById(R.id.burger_list)
        // Row positions match viewControllers' indices, which the click relies on. A null title
        // shows as an empty row.
        listView.adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, viewControllers.map { it.getTitle(activity).orEmpty() })
        listView.setOnItemClickListener { _, _, position, _ ->
            activity.replaceFragment(viewControllers[position])
            // The drawer must sit on the start edge for this to close it.
            activity.findViewById<DrawerLayout>(R.id.burger_drawer).closeDrawer(Gravity.START)
        }
    }
}
