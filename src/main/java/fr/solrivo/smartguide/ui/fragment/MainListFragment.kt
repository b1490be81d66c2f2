package fr.solrivo.smartguide.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView

import androidx.fragment.app.Fragment

import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.ui.activity.MainActivity
import fr.solrivo.smartguide.utils.StructureManager

/**
 * The home screen of list mode: the titles of the ordered view controllers; a tap opens one.
 */
class MainListFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val listView = inflater.inflate(R.layout.fragment_main_list, container, false) as ListView
        val viewControllers = StructureManager.getOrderedViewControllers(requireContext(), false)
        listView.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, viewControllers.map { it.getTitle(requireContext()).orEmpty() })
        listView.setOnItemClickListener { _, _, position, _ ->
            (activity as MainActivity).replaceFragment(viewControllers[position])
        }
        return listView
    }
}
