package fr.solrivo.smartguide.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.google.android.material.tabs.TabLayout

import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.data.structure.ViewControllerDescription
import fr.solrivo.smartguide.ui.activity.MainActivity
import fr.solrivo.smartguide.utils.ActionFinder
import fr.solrivo.smartguide.utils.StructureManager

import java.io.Serializable

/**
 * The home screen of pager-tab mode: one tab per ordered view controller, with the selected one's
 * screen below the tabs and its title in the toolbar.
 */
class PagerTabFragment : Fragment() {

    private var viewControllers: List<ViewControllerDescription> = listOf()
    // Kept across view re-creation, so coming back shows the same tab
    private var selectedPosition: Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_pager_tab, container, false)
        viewControllers = StructureManager.getOrderedViewControllers(requireContext(), false)
        val tabLayout: TabLayout = view.findViewById(R.id.pager_tab_layout)
        for (viewController in viewControllers) {
            tabLayout.addTab(tabLayout.newTab().setText(viewController.getTitle(requireContext())), false)
        }
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                showTab(tab.position)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        return view
    }

    // The tab's screen goes into the container once the view exists
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TabLayout>(R.id.pager_tab_layout).getTabAt(selectedPosition)?.select()
    }

    private fun showTab(position: Int) {
        selectedPosition = position
        val viewController = viewControllers[position]
        val mainActivity = activity as MainActivity
        mainActivity.setToolbarTitle(viewController, null)
        mainActivity.initActionButton(viewController.getRightActionViewController(requireContext()))

        // A screen this app does not hold is left to replaceFragment, which names it in a dialog
        val className = ActionFinder.instance?.getAction(viewController.action.split(".").last())
        if (className == null) {
            mainActivity.replaceFragment(viewController)
            return
        }
        val fragment = childFragmentManager.fragmentFactory.instantiate(requireContext().classLoader, className)
        val arguments = Bundle()
        arguments.putSerializable("extra_view_controller", viewController as Serializable)
        arguments.putInt("extra_app_session_idx", mainActivity.getSessionIdx())
        fragment.arguments = arguments
        childFragmentManager.beginTransaction().replace(R.id.pager_tab_container, fragment).commit()
    }
}
