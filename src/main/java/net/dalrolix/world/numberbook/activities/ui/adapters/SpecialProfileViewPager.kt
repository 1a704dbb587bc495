/*
 * Supplies the three fixed tabs of a profile ViewPager. Position 0 is the search history, 1 is the
 * blocked numbers and 2 is the profile info. Each position gives both a fragment and the matching
 * title passed to the constructor.
 */
package net.dalrolix.world.numberbook.activities.ui.adapters

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter

import net.dalrolix.world.numberbook.activities.ui.fragments.ProfileBlockedFragments
import net.dalrolix.world.numberbook.activities.ui.fragments.ProfileSearchedFragments
import net.dalrolix.world.numberbook.activities.ui.fragments.SpecialProfileInfo

class SpecialProfileViewPager(fm: FragmentManager, private val searchHistory:String, private val blockedNumbers:String, private val info:String) : FragmentStatePagerAdapter(fm){
    /**
     * A new fragment is created on each call and the state adapter takes care of saving it.
     * Positions outside 0 to 2 return null, but getCount keeps positions in range.
     */
    override fun getItem(position: Int): Fragment? {
        var fragment : Fragment? = null
        if (position == 0) {
            fragment = ProfileSearchedFragments()
        } else if (position == 1) {

            fragment = ProfileBlockedFragments()
        } else if (position == 2) {
            fragment = SpecialProfileInfo()
        }
        return fragment
    }
    override fun getPageTitle(position: Int): CharSequence? {
        var title : String? = null
        if (position == 0) {
            title = searchHistory
        } else if (position == 1) {

            title = blockedNumbers
        } else if (position == 2) {
            title = info
        }
        return title
    }

    /**
     * This count must match the three branches in getItem and getPageTitle. A larger value would
     * give null fragments and null titles.
     */
    override fun getCount(): Int {
        return 3
    }
}
