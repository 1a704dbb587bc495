/*
 * Backs a two-page fragment pager: page 0 is the searched-numbers fragment and page 1 the
 * blocked-numbers fragment. Tab titles come from the two strings passed in.
 */
package net.dalrolix.world.numberbook.activities.ui.adapters

import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter

import net.dalrolix.world.numberbook.activities.ui.fragments.ProfileBlockedFragments
import net.dalrolix.world.numberbook.activities.ui.fragments.ProfileSearchedFragments
import net.dalrolix.world.numberbook.activities.ui.sqllite.DatabaseHandler

/**
 * searchHistory and blockedNumbers are used only as the titles of pages 0 and 1, so getItem and
 * getPageTitle must stay in line with getCount's two pages.
 */
class ProfileViewPager(context: Context, fm: FragmentManager, private var searchHistory: String, private var blockedNumbers: String) : FragmentStatePagerAdapter(fm) {

    private val db: DatabaseHandler

    init {
        db = DatabaseHandler(context)
    }

    override fun getItem(position: Int): Fragment? {

        var fragment: Fragment? = null
        // FragmentStatePagerAdapter calls this whenever a page needs a fragment, and each call
        // returns a new instance. Positions other than 0 and 1 give null.
        if (position == 0) {
            fragment = ProfileSearchedFragments()

        } else if (position == 1) {
            fragment = ProfileBlockedFragments()

        }





        return fragment
    }

    override fun getPageTitle(position: Int): CharSequence? {

        var fragmentName: String? = null

        if (position == 0) {
            fragmentName = searchHistory

        } else if (position == 1) {
            fragmentName = blockedNumbers

        }


        return fragmentName
    }

    override fun getCount(): Int {
        return 2
    }


}
