/*
 * Reads the search history with DatabaseHandler.getallContactsSearched() and shows it as a
 * vertical list in searched_rv of normal_profile_first_layout. The query runs once for each
 * created view, and nothing here refreshes the adapter afterwards.
 */
package net.dalrolix.world.numberbook.activities.ui.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import net.dalrolix.world.numberbook.activities.ui.adapters.SearchHistoryAdapter
import net.dalrolix.world.numberbook.activities.ui.sqllite.DatabaseHandler
import net.cydelia.kwaitcaller.R

class ProfileSearchedFragments:Fragment() {

    private var rvSearched:RecyclerView ?=null
    var searchedAdapter : SearchHistoryAdapter? = null
    var db : DatabaseHandler? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view: View = inflater.inflate(R.layout.normal_profile_first_layout,container,false)

        rvSearched=view.findViewById(R.id.searched_rv)

        // Needs an attached activity and context, and the history list must be non-null for the
        // adapter below.
        db = DatabaseHandler(activity!!)

        val searchedLIst = db!!.getallContactsSearched()
        rvSearched?.layoutManager = LinearLayoutManager(context)
        searchedAdapter = SearchHistoryAdapter(context!!,searchedLIst!!)
        rvSearched?.adapter = searchedAdapter

        return view
    }

}
