/*
 * Shows a RecyclerView list of name-and-number search results held in a JSONArray and gives each
 * row a popup menu for calling, texting, or adding or editing the number as a contact.
 * onCreateViewHolder picks a row layout from getItemViewType, ViewHolder finds its views and wires
 * the menu icon, and onBindViewHolder fills the name and number from the JSON entry at that
 * position. Each menu action hands the number to call, sendSMS or addToContacts, which put a "+"
 * in front of it and start an intent through mContext. The adapter keeps one popupMenu field,
 * which all its holders share, so only one popup is open at a time.
 */
package net.dalrolix.world.numberbook.activities.ui.adapters

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Contacts
import android.provider.ContactsContract
import android.support.v7.widget.PopupMenu
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.NativeExpressAdView

import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.dalrolix.world.numberbook.activities.ui.utils.Utils
import net.cydelia.kwaitcaller.R

import org.json.JSONArray
import org.json.JSONObject

/**
 * mContext is used both to start intents and, in call, as an Activity for the permission request,
 * so it must be an Activity whenever that request runs.
 */
class SearchByNameAdapter(internal var mContext:Context,internal var namesList: JSONArray) : RecyclerView.Adapter<SearchByNameAdapter.ViewHolder>() {
    private val mInflater: LayoutInflater= LayoutInflater.from(mContext)
    private var popupMenu: android.support.v7.widget.PopupMenu? = null
    private var permision=arrayOf(android.Manifest.permission.CALL_PHONE)
    private var PERMISSION_REQUEST_CODE=1

    /**
     * Returns null for any view type other than TYPE_ITEM or TYPE_AD.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder?{
        if (viewType == TYPE_ITEM) {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.search_by_name_custom_row, parent, false)
                return ViewHolder(v,viewType)
        } else if (viewType == TYPE_AD) {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.between_rows_add, parent, false)
                return ViewHolder(v,viewType)

            }



            return null
    }

    override fun onBindViewHolder(holder:ViewHolder , position: Int) {
        // Holderid is 1 only for item holders, so only those rows read the JSON entry and fill in
        // text. Ad holders just log.
        if (holder.Holderid==1) {
            // The entry must be a JSONObject with "contName" and "phoneNo" keys. Otherwise the
            // cast or getString throws.
            val entry: JSONObject = namesList.get(position) as JSONObject
            holder.tvedName!!.text = entry.getString("contName")
            holder.tvNumber!!.text = entry.getString("phoneNo")
        }
        else
        {
                Log.e("inflating","ad")
        }


    }

    override fun getItemCount(): Int {

        // One row per array entry. The count adds no extra rows for ads.
        return namesList.length()

    }

    // Requests the call permission if missing, then opens the dialer with the number
    public fun call(number: String) {
        // When the permission is missing it is requested, but the dialer is still started straight
        // after, without waiting for the answer.
        if (!Utils.hasPermissions(mContext, permision)) {
            Utils.requestPermissions(mContext as Activity, PERMISSION_REQUEST_CODE, permision)
        }

        try {
            val intent = Intent(Intent.ACTION_DIAL)
            // A "+" is put in front of the stored number, so "123" becomes "tel:+123".
            intent.data = Uri.parse("tel:" + "+" + number)
            mContext.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(mContext,  "Error in your phone call"+e.message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Opens the messaging screen with the "+"-prefixed number as the recipient and an empty
     * message body.
     */
    public fun sendSMS(number: String){
        val smsIntent = Intent(Intent.ACTION_VIEW)
        smsIntent.type = "vnd.android-dir/mms-sms"
        smsIntent.putExtra("address", "+" + number)
        smsIntent.putExtra("sms_body", "")
        // If no activity handles the SMS intent, a toast tells the user.
        try {
            mContext.startActivity(smsIntent)
        } catch ( e:Exception  ) {
            Toast.makeText(mContext,  "Error in your message"+e.message, Toast.LENGTH_LONG).show()
        }
    }

    public fun addToContacts(number: String){
        addAsContactConfirmed(mContext,"+"+number)
    }

    /**
     * TYPE decides which views are looked up. Item rows get the name, number and menu icon, and ad
     * rows get only the ad view.
     */
    inner class ViewHolder(itemView: View, TYPE: Int): RecyclerView.ViewHolder(itemView), View.OnClickListener {
        internal var tvedName: TextView? = null
        internal var tvNumber:TextView? = null
        internal var imgMenu: ImageView? = null
        internal var Holderid: Int = 0
        var mAdView:NativeExpressAdView?=null

        init{
            if (TYPE==TYPE_ITEM){
                tvedName = itemView.findViewById(R.id.tv_name)
                tvNumber = itemView.findViewById(R.id.tv_number)
                imgMenu = itemView.findViewById<ImageView>(R.id.img_searched_icon_menu)




                imgMenu!!.setOnClickListener(this)


                Holderid = 1
            }
            else
            {
                mAdView=itemView.findViewById(R.id.lin_layout_result_add)
                Holderid=0
            }

        }

        override fun onClick(v: View) {
            if (v == imgMenu) {
                // Any popup still open from this or another row is dismissed before a new one
                // replaces it in the shared field.
                if (popupMenu != null) {
                    popupMenu!!.dismiss()
                }
                popupMenu = android.support.v7.widget.PopupMenu(v.context, v)
                createMenu(popupMenu!!.menu)
                // Clearing the field on dismiss lets the next tap build a new popup instead of
                // dismissing one that is already gone.
                popupMenu!!.setOnDismissListener { popupMenu = null }
                popupMenu!!.show()
            }

        }
        /**
         * Menu entries are built each time the popup opens, so the contact entries match the
         * permissions and contacts as they are at that moment.
         */
        private fun createMenu(menu: Menu) {
            menu.add(mContext.getString(R.string.item_menu_call))
                    .setOnMenuItemClickListener { item ->
                        call(tvNumber!!.text.toString())
                        true
                    }
            menu.add(mContext.getString(R.string.item_menu_sms))
                    .setOnMenuItemClickListener { item ->
                        sendSMS(tvNumber?.text.toString())
                        true
                    }
            // Contact entries are only offered when contacts can be read and written
            if (Utils.hasPermissions(
                            mContext,
                            arrayOf(
                                    Manifest.permission.READ_CONTACTS,
                                    Manifest.permission.WRITE_CONTACTS))) {
                // The lookup uses the same "+"-prefixed form that addToContacts saves, so a number
                // added through this menu shows the edit entry next time.
                if (Utils.contactExists(mContext,"+"+tvNumber!!.text.toString())) {
                    menu.add(mContext.getString(R.string.item_menu_edit_to_contacts))
                            .setOnMenuItemClickListener { item ->
                              val intent = Intent(Contacts.Intents.SHOW_OR_CREATE_CONTACT, Uri.parse("tel: +"+tvNumber!!.text.toString()))
                                intent.putExtra(Contacts.Intents.EXTRA_FORCE_CREATE, true)
                                intent.putExtra(ContactsContract.Intents.Insert.NAME, tvedName!!.text.toString())

                                mContext.startActivity(intent)
                                true
                            }
                } else {
                    menu.add(mContext.getString(R.string.item_menu_add_to_contacts))
                            .setOnMenuItemClickListener { item ->
                                addToContacts(tvNumber!!.text.toString())
                                true
                            }
                }
            }
        }
    }
    /**
     * Returns TYPE_ITEM for every position, so onCreateViewHolder only ever inflates item rows.
     * The isPositionHeader result is not used.
     */
    override fun getItemViewType(position: Int): Int {
            isPositionHeader(position)
            return TYPE_ITEM

    }

    private fun isPositionHeader(position: Int): Boolean
    {
        // True at positions 0, 50, 100 and so on.
        return position % 50 == 0
    }
    private fun showPopUp() {
        val recentUpgradePackage = MyPreferenceManager.getFromSharedPreferences(mContext, Constants.recentUpgradedPackage)
        // The interstitial is only requested when the PACKAGE_ID preference equals "1" and the
        // recent-upgrade preference is empty.
        if (MyPreferenceManager.getFromSharedPreferences(mContext, Constants.PACKAGE_ID) == "1" && recentUpgradePackage == "" ) {
            val adInter = InterstitialAd(mContext)
            adInter.adUnitId ="ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
            val adRequest = AdRequest.Builder()
                    .addTestDevice("D68A4A99B4D98631844CC6CA166EBE66")
                    .addTestDevice("2162DE1B8D3C7FF93D7DDD34727D8CB5")
                    .addTestDevice("F2F8BBA3A4952FBFAC3A61A9124F8755")
                    .addTestDevice("A3D4333C6FD684CB3F2753B6CA917D13")
                    .addTestDevice("9B921A7EA31D97B3AB71ED74410A7C40")
                    .addTestDevice("30E726BB88FF897DD457F271B7C61A70")
                    .addTestDevice("88A592334698054109F4815805551353")
                    .addTestDevice("D35B3959CC200AA2B1096C2FA6FFAAB5")
                    .addTestDevice("6837D218F85CDF72E09C9A73FEF83C70")
                    .build()
            adInter.loadAd(adRequest)
            // The listener shows the ad as soon as it finishes loading.
            adInter.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    adInter.show()
                }
            }
        }

    }
    private fun reportAction() {
    }
    companion object {
        /**
         * These values match Holderid: 0 for an ad holder and 1 for an item holder.
         */
        private val TYPE_AD = 0
        private val TYPE_ITEM = 1
    }

    /**
     * Opens the system screen for inserting a new contact with the given phone already filled in.
     * The caller supplies the "+" prefix.
     */
    public fun addAsContactConfirmed(context: Context,phone: String) {
        val intent = Intent(ContactsContract.Intents.Insert.ACTION)
        intent.type = ContactsContract.Contacts.CONTENT_TYPE
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone)
        context.startActivity(intent)
    }



}
