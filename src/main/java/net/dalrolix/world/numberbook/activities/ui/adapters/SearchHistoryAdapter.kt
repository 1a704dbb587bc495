/*
 * Shows a list of searched name and number records and gives each row a popup menu with actions:
 * dial, text, add or edit a contact, remove from the search history, and block or unblock. Rows
 * are bound from `results`. The popup actions read the number back from the row's TextView and put
 * "+" in front of it before using it. One DatabaseHandler serves both removing history entries and
 * reading or changing the blocked list. The adapter-wide `popupMenu` field keeps one popup open at
 * a time: each new popup replaces it, and its dismiss listener clears it.
 */
package net.dalrolix.world.numberbook.activities.ui.adapters

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import android.support.v7.widget.PopupMenu
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.sdsmdg.tastytoast.TastyToast

import net.dalrolix.world.numberbook.activities.ui.NewResultActivity
import net.dalrolix.world.numberbook.activities.ui.sqllite.DatabaseHandler
import net.dalrolix.world.numberbook.activities.ui.sqllite.UserModel
import net.dalrolix.world.numberbook.activities.ui.utils.Utils
import net.cydelia.kwaitcaller.R

class SearchHistoryAdapter(mContext: Context, private var results: ArrayList<UserModel>) : RecyclerView.Adapter<SearchHistoryAdapter.ViewHolder>() {
    private val permision = arrayOf(Manifest.permission.CALL_PHONE)
    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
    private val PERMISSION_REQUEST_CODE = 1
    var context  : Context = mContext
    /**
     * Shared by every row: it holds the popup now showing, so opening another row's menu first
     * closes the old one. It is null when no popup is open.
     */
    var popupMenu : PopupMenu? = null
    /**
     * Created here and never set to null in this class, so the `!!` uses below depend on nothing
     * else assigning null to it.
     */
    var db : DatabaseHandler? = DatabaseHandler(mContext)





    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
       val view = mInflater.inflate(R.layout.search_history_custom_row, parent , false)
        return ViewHolder(view)
    }

    /**
     * Only the text is set here. The menu actions later read these same TextViews, so the number
     * on screen is the number every action uses.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.tvBlockedName.text = results[position].name
        holder.tvBlockedNumber.text = results[position].phoneNumber
    }

    override fun getItemCount(): Int {
        return results.size
    }


    /**
     * The holder is inner so it can reach the adapter's context, db, results, popupMenu and helper
     * methods.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) , View.OnClickListener
        {
        var tvBlockedNumber: TextView = itemView.findViewById(net.cydelia.kwaitcaller.R.id.tv_blocked_number)

         var tvBlockedName: TextView = itemView.findViewById(net.cydelia.kwaitcaller.R.id.tv_blocked_name)

        // Only the menu icon gets this listener, so a tap anywhere else on the row does nothing
        // here.
        init {
            itemView.findViewById<ImageView>(net.cydelia.kwaitcaller.R.id.img_searched_icon_menu)
                    .setOnClickListener(this)
                }

        override fun onClick(view: View) {
            when(view.id){
                net.cydelia.kwaitcaller.R.id.img_searched_icon_menu -> {
                    // The old popup is dismissed before the field is replaced, so the new popup is
                    // the only one left referenced.
                    popupMenu?.dismiss()
                    popupMenu = PopupMenu(view.context, view)
                    createMenu(popupMenu!!.menu)
                    // Clearing the field on dismiss keeps it from pointing at a closed popup,
                    // which would otherwise be dismissed again later.
                    popupMenu!!.setOnDismissListener { popupMenu = null }
                    popupMenu!!.show()
                }
            }
        }

            // The menu is rebuilt each time it opens. Contact existence and blocked state are
            // checked when the menu opens, not when an item is tapped.
            private fun createMenu(menu: Menu) {
                menu.add(context.getString(R.string.item_menu_call))
                        .setOnMenuItemClickListener {
                            call(tvBlockedNumber.text.toString())
                            true
                        }
                menu.add(context.getString(R.string.item_menu_sms)).setOnMenuItemClickListener {
                    sendSMS(tvBlockedNumber.text.toString())
                    true
                }
                // Contact items are added only when both contact permissions are granted; without
                // them, neither the add item nor the edit item appears.
                if (Utils.hasPermissions(context,arrayOf(
                                android.Manifest.permission.READ_CONTACTS,
                                android.Manifest.permission.WRITE_CONTACTS))){
                    // The lookup uses the number with "+" in front. For example, a row showing
                    // "12345" is checked as "+12345".
                    if (Utils.contactExists(context,"+"+tvBlockedNumber.text.toString())) {
                        menu.add(context.getString(R.string.item_menu_edit_to_contacts))
                                .setOnMenuItemClickListener {
                                    val intent = Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, Uri.parse("tel: +"+tvBlockedNumber.text.toString()))
                                    intent.putExtra(ContactsContract.Intents.EXTRA_FORCE_CREATE, true)
                                    // The row's name is passed in so the contact screen opens with
                                    // the name already filled in.
                                    intent.putExtra(ContactsContract.Intents.Insert.NAME, tvBlockedName.text.toString())
                                    context.startActivity(intent)
                                    true
                                }
                    }else{
                        menu.add(context.getString(R.string.item_menu_add_to_contacts))
                                .setOnMenuItemClickListener {
                                    addToContacts(tvBlockedNumber.text.toString())
                                    true
                                }
                    } }


                // The number and name are read before the list item is dropped. `adapterPosition`
                // picks the entry, and `notifyDataSetChanged` redraws the whole list.
                menu.add(context.getString(R.string.item_menu_remove)).setOnMenuItemClickListener {
                    removeFromDb(tvBlockedNumber.text.toString(),tvBlockedName.text.toString())
                    results.remove(results[adapterPosition])
                    notifyDataSetChanged()
                    true
                }
                // Offer "block" or "unblock" depending on whether the number is already stored as blocked
                if(tvBlockedNumber.text.toString() !in db!!.getall()!!.map { it.phoneNumber }) {
                    menu.add(context.getString(R.string.block)).setOnMenuItemClickListener {
                        // Adds the number to the blocked list through `addContact`. The menu does
                        // not change until it is reopened, so tapping this again could add the
                        // same number twice.
                        db!!.addContact(UserModel(if (tvBlockedName.text.toString().isNotEmpty()) tvBlockedName.text.toString() else "", tvBlockedNumber.text.toString()))
                        TastyToast.makeText(context, context.getString(R.string.blocked), TastyToast.LENGTH_LONG, TastyToast.SUCCESS).show()
                        true
                    }
                }else{
                    menu.add(context.getString(R.string.unblock)).setOnMenuItemClickListener {
                        db!!.deleteContact(UserModel(if (tvBlockedName.text.toString().isNotEmpty()) tvBlockedName.text.toString() else "", tvBlockedNumber.text.toString()))
                        TastyToast.makeText(context, context.getString(R.string.unblocked), TastyToast.LENGTH_LONG, TastyToast.SUCCESS).show()
                        true
                    }
                }
            }
        }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in; it does not place the call. If
     * no app handles the intent, the catch shows a toast instead of crashing.
     */
    fun call(number: String) {
        try {
            val callIntent = Intent(Intent.ACTION_DIAL)
            callIntent.data = Uri.parse("tel:+$number")
            context.startActivity(callIntent)
        } catch (ex: android.content.ActivityNotFoundException) {
            Toast.makeText(context, "Error in your phone call" + ex.message,
                    Toast.LENGTH_LONG).show()
        }
    }

    fun sendSMS(number: String){
        // Uses the SMS/MMS MIME type with the "address" and empty "sms_body" extras, so the
        // messaging app opens with the "+"-prefixed number and an empty message.
        val sendSMS = Intent(Intent.ACTION_VIEW)
        sendSMS.type = "vnd.android-dir/mms-sms"
        sendSMS.putExtra("address", "+$number")
        sendSMS.putExtra("sms_body", "")
        // If no app can handle the SMS intent, a toast tells the user.
        try {
            context.startActivity(sendSMS)
        } catch (e: Exception) {
            Toast.makeText(context, "Error in your message" + e.message,
                    Toast.LENGTH_LONG).show()
        }

    }

    fun addToContacts(number: String) {
        NewResultActivity.addAsContactConfirmed(context, "+$number")
    }

    /**
     * This deletes from the search history through `deleteSearched`, which is separate from the
     * blocked-list `deleteContact` used by unblock.
     */
    fun removeFromDb(number: String, name: String) {
        db!!.deleteSearched(UserModel(name, number))
    }
}
