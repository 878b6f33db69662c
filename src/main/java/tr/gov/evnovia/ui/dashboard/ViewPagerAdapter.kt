/*
 * Supplies the dashboard's two pages: a MenuFragment at position 0 and a TabListFragment at
 * position 1. Both get the same argument bundle, and only the visible page is resumed.
 */
package tr.gov.evnovia.ui.dashboard

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import tr.gov.evnovia.ui.dashboard.list.TabListFragment
import tr.gov.evnovia.ui.dashboard.menu.MenuFragment

class ViewPagerAdapter(private val lastPosition :Int,fm: FragmentManager, private var bundle: Bundle) :
    FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT){

    override fun getCount(): Int {
        return 2
    }

    override fun getItem(position: Int): Fragment {
        // A position other than 0 or 1 would leave this unset, which fails at the next line.
        // getCount keeps positions to 0 and 1.
        lateinit var fragment: Fragment
        when (position) {
            0 -> {
                fragment = MenuFragment()
            }
            1 -> {
                fragment = TabListFragment()
            }
        }
        fragment.arguments = bundle
        return fragment
    }


}
