/*
 * Fills a navigation drawer list with one header row followed by one row per title and icon pair,
 * and starts the screen or action for the tapped row. The type from getItemViewType picks the
 * layout that onCreateViewHolder inflates. The ViewHolder constructor records that type in
 * holderid, and onBindViewHolder branches on holderid: item rows take their title and icon at
 * position minus one, while the header shows or hides the points balance based on the stored
 * package id. The ViewHolder resolves row clicks by adapter position and calls the adapter's own
 * sendEmail and shareApp.
 */
package net.dalrolix.world.numberbook.activities.ui.adapters

import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import net.dalrolix.world.numberbook.activities.ui.NormalUserProfile
import net.dalrolix.world.numberbook.activities.ui.SettingsActivity
import net.dalrolix.world.numberbook.activities.ui.SpecialUserProfileActivity
import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.cydelia.kwaitcaller.R

/**
 * `mNavTitles` and `mIcons` are indexed together, so `mIcons` needs at least as many entries as
 * `mNavTitles`. `points` is the balance text shown in the header.
 */
class NavigationDrawerAdapter(var context: Context, private val mNavTitles: Array<String>, private val mIcons: Array<Int>, private val points: String) : RecyclerView.Adapter<NavigationDrawerAdapter.ViewHolder>() {

    companion object {
        private val TYPE_HEADER = 0  // Declaring Variable to Understand which View is being worked on
        // IF the view under inflation and population is header or Item
        private val TYPE_ITEM = 1
    }

    private var email: String? = null
    private var name: String? = null
    private var profile: Int = 0


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder? {
        if (viewType == TYPE_ITEM) {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.nav_drawer_custom_row, parent, false) //Inflating the layout

            val vhItem = ViewHolder(v, viewType) //Creating ViewHolder and passing the object of type view

            return vhItem // Returning the created object
        } else if (viewType == TYPE_HEADER) {

            val v = LayoutInflater.from(parent.context).inflate(R.layout.header, parent, false) //Inflating the layout

            val vhHeader = ViewHolder(v, viewType) //Creating ViewHolder and passing the object of type view

            return vhHeader // Returning the created object

        }
        return null

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // holderid 1 marks an item row. Position 0 is the header, so position 1 shows title 0,
        // position 2 shows title 1, and so on.
        if (holder.holderid == 1) {
            if (holder.tv_item_name != null)
                holder.tv_item_name!!.setText(mNavTitles[position - 1])
            if (holder.imgItemIcon != null)
                holder.imgItemIcon!!.setImageResource(mIcons[position - 1])// Settinng the image with array of our icons
        } else {
            // Only package id "1" shows the balance. Any other stored value hides the points view
            // but keeps its space, because it is INVISIBLE rather than GONE.
            val pakeId = MyPreferenceManager.getFromSharedPreferences(context, Constants.PACKAGE_ID)
            if (pakeId != "1") {
                holder.points!!.visibility = View.INVISIBLE
            } else {
                // Appends to the layout's label, so a rebind does not repeat it; with a label
                // "Points", an empty `points` shows "Points 0" and "12" shows "Points 12".
                if (points == "") {

                    val value = StringBuilder().append(context.getString(R.string.your_balance_is)).append(" ").append("0").toString()
                    holder.points!!.text = value
                } else {
                    val value = StringBuilder().append(context.getString(R.string.your_balance_is)).append(" ").append(points).toString()
                    holder.points!!.text = value
                }
            }


        }
    }

    override fun getItemCount(): Int {
        return mNavTitles.size + 1 // the number of items in the list will be +1 the titles including the header view.
    }

    /**
     * A position divisible by 50 gets the header type. In a list shorter than 50 rows, only
     * position 0 is a header, which matches the single extra row that getItemCount adds.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position % 50 == 0)
            TYPE_HEADER
        else
            TYPE_ITEM
    }

    private fun isPositionHeader(position: Int): Boolean {
        return position == 0
    }


    inner class ViewHolder : RecyclerView.ViewHolder {
        internal var tv_item_name: TextView? = null
        internal var imgItemIcon: ImageView? = null
        internal var holderid: Int = 0
        internal var profile: ImageView? = null
        internal var points: TextView? = null

        constructor(itemView: View, ViewType: Int) : super(itemView) {
            if (ViewType == TYPE_ITEM) {
                tv_item_name = itemView.findViewById(R.id.tv_nav_drawer) as TextView
                imgItemIcon = itemView.findViewById(R.id.img_icon) as ImageView // Creating ImageView object with the id of ImageView
                holderid = 1
                itemView.setOnClickListener(object : View.OnClickListener {
                    override
                    fun onClick(v: View) {
                        // Positions follow the title order shifted by the header: 1 opens a
                        // profile, 2 settings, 3 sharing and 4 email. Other positions do nothing.
                        when (adapterPosition) {

                            1 -> {
                                // Package id "10" opens the special-user profile, and any other
                                // value opens the normal one.
                                val special = MyPreferenceManager.getFromSharedPreferences(context, Constants.PACKAGE_ID) == "10"
                                context.startActivity(Intent(context, if (special) SpecialUserProfileActivity::class.java else NormalUserProfile::class.java))
                            }
                            2 -> {
                                context.startActivity(Intent(context, SettingsActivity::class.java))
                            }
                            3 -> {
                                shareApp()
                            }
                            4 -> {
                                sendEmail()
                            }

                        }
                    }
                })
            } else {
                profile = itemView.findViewById(R.id.im_nav_header) as ImageView? // Creating Image object from header.xml
                points = itemView.findViewById(R.id.points_count) as TextView?
                holderid = 0
            }
        }
    }

    /**
     * Builds a plain-text send intent addressed to the support address. The intent is pinned to a
     * matching mail app when the loop below finds one, and otherwise left for the system to
     * resolve.
     */
    fun sendEmail() {

        val to = arrayOf("support@mail.example")
        val emailIntent = Intent(Intent.ACTION_SEND)
        emailIntent.type = "text/plain"

        emailIntent.putExtra(Intent.EXTRA_EMAIL, to)

        // prefer the Gmail app when it is installed
        var bestActivity: ResolveInfo? = null
        for (resInfo in context.packageManager.queryIntentActivities(emailIntent, 0)) {
            val packageName = resInfo.activityInfo.packageName
            // Takes the first resolved activity whose package ends in ".gm" or whose lowercased
            // class name contains "gmail". With no match, the intent stays implicit.
            if (packageName.endsWith(".gm") || resInfo.activityInfo.name.toLowerCase().contains("gmail")) {
                bestActivity = resInfo
                break
            }
        }

        if (bestActivity != null)
            emailIntent.setClassName(bestActivity!!.activityInfo.packageName, bestActivity!!.activityInfo.name)
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "dalilk support")
        emailIntent.putExtra(Intent.EXTRA_TEXT, "")
        // This is started from the adapter's context without a new-task flag, so that context
        // needs to be an Activity.
        context.startActivity(emailIntent)
    }


    /**
     * Shares the store listing as plain text through the system chooser, which lets the user pick
     * the target app.
     */
    fun shareApp() {

        val sendIntent = Intent(Intent.ACTION_SEND)
        sendIntent.type = "text/plain"
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "dalilk caller id app")
        sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=net.cydelia.dalilk")
        context.startActivity(Intent.createChooser(sendIntent, "Share via"))

    }

}
