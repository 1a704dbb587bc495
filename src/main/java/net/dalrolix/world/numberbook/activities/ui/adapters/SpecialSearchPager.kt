/*
 * Supplies a two-page fragment pager, where page 0 shows a SearchByNumber fragment and page 1 a
 * SearchByName fragment, each titled with the matching constructor string.
 */
package net.dalrolix.world.numberbook.activities.ui.adapters

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

import net.dalrolix.world.numberbook.activities.ui.fragments.SearchByName
import net.dalrolix.world.numberbook.activities.ui.fragments.SearchByNumber

internal class SpecialSearchPager(fm: FragmentManager, private val searchByNumber: String, private val searchByName: String) : FragmentPagerAdapter(fm) {

    /**
     * Builds a new fragment for each call, and any position other than 0 or 1 yields null.
     */
    override fun getItem(position: Int): Fragment? {
        var fragment: Fragment? = null
        if (position == 0) {
            fragment = SearchByNumber()
        } else if (position == 1) {
            fragment = SearchByName()
        }
        return fragment
    }

    override fun getPageTitle(position: Int): CharSequence? {
        var s: String? = null
        if (position == 0) {
            s = searchByNumber
        } else if (position == 1) {
            s = searchByName
        }
        return s
    }

    /**
     * Must match the positions handled in getItem and getPageTitle, or pages beyond them would get
     * null fragments.
     */
    override fun getCount(): Int {
        return 2
    }
}
