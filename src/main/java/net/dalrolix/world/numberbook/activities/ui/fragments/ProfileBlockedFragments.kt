/*
 * Shows the rows returned by DatabaseHandler.getall() as a vertical list in the blocked_rv
 * RecyclerView of normal_profile_second_layout. The list is read once in onCreateView, so rows
 * added later appear only when the view is created again. onResume only logs, and onStop only
 * calls the superclass.
 */
package net.dalrolix.world.numberbook.activities.ui.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import net.dalrolix.world.numberbook.activities.ui.adapters.BlockedAdapter
import net.dalrolix.world.numberbook.activities.ui.sqllite.DatabaseHandler
import net.cydelia.kwaitcaller.R

class ProfileBlockedFragments:Fragment() {
    var rvBlocked:RecyclerView ?=null
    var blockedAdapter : BlockedAdapter? = null
    var db : DatabaseHandler? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view= inflater.inflate(R.layout.normal_profile_second_layout,container,false)

        rvBlocked=view?.findViewById(R.id.blocked_rv)
        // The handler is built from the host activity, so the fragment must be attached when its
        // view is created.
        db = DatabaseHandler(activity!!)

        val blockedList = db!!.getall()
        Log.e("hello , ","i came here again")
        rvBlocked?.layoutManager = LinearLayoutManager(context)
        // getall() must return a non-null list here; the adapter gets this list once, and this
        // fragment never refreshes it.
        blockedAdapter = BlockedAdapter(context!!,blockedList!!)
        rvBlocked?.adapter = blockedAdapter
        rvBlocked!!.invalidate()
        return view
    }

    override fun onResume() {
        super.onResume()
        Log.e("hello , ","i came in onResume")

    }

    override fun onStop() {
        super.onStop()

    }

}
