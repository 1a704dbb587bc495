/*
 * Shows one search result passed in through the launching Intent's extras, records the number in
 * the local searched list, and offers call, SMS, WhatsApp, block and add-to-contact actions.
 * onCreate reads the extras, fills the layout's text views, loads a profile photo built from the
 * id and photo count, and registers the activity as click listener for the action icons. onClick
 * then reads the number back from the tv_num text view rather than from a field, so each action
 * depends on onCreate having filled that view first. The DatabaseHandler in db is shared by the
 * block toggle and addToSearchedDatabase.
 */
package net.dalrolix.world.numberbook.activities.ui

import android.Manifest
import android.annotation.TargetApi
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.sdsmdg.tastytoast.TastyToast
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import java.net.URLEncoder

import net.dalrolix.world.numberbook.activities.ui.sqllite.DatabaseHandler
import net.dalrolix.world.numberbook.activities.ui.sqllite.UserModel
import net.dalrolix.world.numberbook.activities.ui.utils.Utils
import net.dalrolix.world.numberbook.activities.ui.webservices.APIConstants
import net.cydelia.kwaitcaller.R

class newSpecialUserSearchResult : AppCompatActivity(), View.OnClickListener {
    internal var toolbar: Toolbar? = null
    internal var imgWhatsapp: ImageView? = null
    internal var imgCall: ImageView? = null
    internal var imgMessage: ImageView? = null
    internal var imgBlock: ImageView? = null
    internal var imgAddToContacts: ImageView? = null
    internal var permision = arrayOf(Manifest.permission.CALL_PHONE)
    internal val PERMISSION_REQUEST_CODE = 200

    /**
     * onClick dereferences this with !!, relying on onCreate having assigned it.
     */
    var db: DatabaseHandler? = null
    /**
     * Kept as a field because the block toggle builds its UserModel from it; it may hold the
     * literal text "null", which is stored as is.
     */
    var name: String? = null
    /**
     * Holds the photo count as text, or the literal string "null" when there is no photo.
     */
    var photos: String? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_special_user_search_result)

        toolbar = findViewById(R.id.tool_bar) as Toolbar?
            if (toolbar != null) toolbar!!.title = getString(R.string.search_result)
        setSupportActionBar(toolbar)

        db = DatabaseHandler(this)

        val intent = intent
        // Every extra is read as a string, and absent values are expected as the literal text
        // "null", which the field code below turns into "None"; intent.extras is dereferenced
        // directly, so a launch without extras throws.
        name = intent.extras.getString("name")
        val number = intent.extras.getString("number")
        val job = intent.extras.getString("job")
        val mail = intent.extras.getString("email")
        var gender = intent.extras.getString("gender")
        val address = intent.extras.getString("address")
        val company = intent.extras.getString("company")


        // Save this result in the searched list
        addToSearchedDatabase(number,name!!)

        val tv_num = findViewById(R.id.tv_num) as TextView
        tv_num.text = number
        // Maps the codes "M" and "F" to words; any other value, including "null", is shown
        // unchanged.
        if (gender == "M") {
            gender = "male"
        } else if (gender == "F") {
            gender = "female"
        }
        photos = intent.extras.getString("photos")
        val id = intent.extras.getString("id")
        // The photo count is part of the file name: for id "42" and photos "3" the image loaded is
        // imageRetrieveURL + "42-3.jpg". parseInt throws on any non-numeric text other than
        // "null".
        if (photos != "null") {
            val count = Integer.parseInt(photos!!)
            val imgProfil = findViewById(R.id.img_profil) as CircleImageView
            // Tapping the avatar opens the enlarged photo with index 0, the only index shoeDialog
            // loads an image for.
            imgProfil.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    shoeDialog(0, id, Integer.parseInt(photos!!))
                }
            })
            // Memory and network caches are both bypassed, so the image is fetched again each time
            // the screen opens.
            Picasso.with(this).load(APIConstants.imageRetrieveURL + id + "-" + count + ".jpg")
                    .memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
                    .into(findViewById(R.id.img_profil) as CircleImageView)
        } else {
            (findViewById(R.id.img_profil) as CircleImageView).setImageResource(R.mipmap.normal_user)
        }

        val fieldAddress = findViewById(R.id.tv_address_value) as TextView
        // A literal "null" is shown as "None"; the same rule is applied to company, job, name and
        // email below.
        fieldAddress.text = if (address != "null") address else "None"

        val fieldCompany = findViewById(R.id.tv_company_value) as TextView
        fieldCompany.text = if (company != "null") company else "None"

        val fieldGender = findViewById(R.id.tv_gender_value) as TextView
        fieldGender.text = gender

        val fieldJob = findViewById(R.id.tv_job_value) as TextView
        fieldJob.text = if (job != "null") job else "None"

        val fieldName = findViewById(R.id.tv_name_value) as TextView
        fieldName.text = if (name != "null") name else "None"

        val fieldEmail = findViewById(R.id.tv_email_value) as TextView
        fieldEmail.text = if (mail != "null") mail else "None"

        /**store icons*/
        imgAddToContacts = findViewById(R.id.img_add_to_contacts) as ImageView?
        imgBlock = findViewById(R.id.img_new_block) as ImageView?
        imgMessage = findViewById(R.id.img_new_message) as ImageView?
        imgCall = findViewById(R.id.img_new_call) as ImageView?
        imgWhatsapp = findViewById(R.id.img_new_whatsapp) as ImageView?
        if (imgWhatsapp != null) {
            // All five icons share this activity as listener, and onClick dispatches on the view
            // id; each null check skips an icon missing from the layout.
            imgWhatsapp!!.setOnClickListener(this)
        }
        if (imgCall != null) {
            imgCall!!.setOnClickListener(this)
        }
        if (imgMessage != null) {
            imgMessage!!.setOnClickListener(this)
        }
        if (imgBlock != null) {
            imgBlock!!.setOnClickListener(this)
        }
        if (imgAddToContacts != null) {
            imgAddToContacts!!.setOnClickListener(this)
        }
    }

    override fun onClick(v: View) {
        // This fade_in animation is played on the tapped icon for block, call, message and
        // WhatsApp; add-to-contacts plays none.
        val zoomAnim = AnimationUtils.loadAnimation(this, R.anim.fade_in)
        when (v.id) {
            R.id.img_new_block -> {
                v.startAnimation(zoomAnim)

                //see if the number is already blocked
                if(!db!!.getall()!!.map { it.phoneNumber }.contains((findViewById(R.id.tv_num) as TextView?)?.text?.toString())) {
                    // The number is absent from every phoneNumber returned by getall, so this tap
                    // blocks it; a blank name is stored as an empty string, and the number is
                    // exactly the tv_num text set in onCreate.
                    val newContact = UserModel(
                            if (name!!.isNotEmpty()) name!! else "",
                            (findViewById(R.id.tv_num) as TextView?)?.text?.toString()!!)
                    db!!.addContact(newContact)

                    // The icon changes only here and in the unblock branch, so it reflects toggles
                    // made on this screen: gray after blocking, green after unblocking.
                    imgBlock?.setImageResource(R.drawable.ic_block_ico___gray)
                    TastyToast.makeText(this, getString(R.string.blocked), TastyToast.LENGTH_LONG, TastyToast.SUCCESS).show()
                }
                else{
                    //numbers that are saved already can be deleted like this
                    val delContact= UserModel(if (name!!.isNotEmpty()) name!! else "",
                            (findViewById(R.id.tv_num) as TextView?)?.text?.toString()!!)
                    // The number is already listed, so this tap unblocks it by passing a model
                    // with the same name and number to deleteContact.
                    db!!.deleteContact(delContact)

                    //unblocked
                    TastyToast.makeText(this, getString(R.string.unblocked), TastyToast.LENGTH_LONG, TastyToast.SUCCESS).show()
                    imgBlock?.setImageResource(R.drawable.ic_block_ico___green)

                }

            }
            R.id.img_new_call -> {
                v.startAnimation(zoomAnim)
                try {
                    // Get the data to dial...
                    val callIntent = Intent(Intent.ACTION_DIAL)
                    // ACTION_DIAL only opens the dialer with the number filled in and places no
                    // call. A "+" is prefixed, so tv_num text "96512345678" becomes
                    // "tel:+96512345678".
                    callIntent.data = Uri.parse("tel:+" + (findViewById(R.id.tv_num) as TextView?)?.text?.toString())
                    //here we dial only
                    startActivity(callIntent)
                } catch (e: ActivityNotFoundException) {
                    // Only ActivityNotFoundException is caught, which is raised when no app
                    // handles the dial intent.
                    Toast.makeText(this, "Error in your phone call" + e.message, Toast.LENGTH_LONG).show()
                }

            }
            R.id.img_new_message -> {
                v.startAnimation(zoomAnim)
                val smsIntent = Intent(Intent.ACTION_VIEW)
                // The MIME type and the "address" and "sms_body" extras target the messaging app;
                // the number gets the same "+" prefix, and any failure to start it is ignored.
                smsIntent.type = "vnd.android-dir/mms-sms"
                smsIntent.putExtra("address", "+" + (findViewById(R.id.tv_num) as TextView?)?.text?.toString())
                smsIntent.putExtra("sms_body", "")
                try {
                    startActivity(smsIntent)
                } catch (ex: Exception) {

                }

            }
            R.id.img_new_whatsapp -> {
                v.startAnimation(zoomAnim)
                val pm = packageManager
                val sendIntent = Intent(Intent.ACTION_VIEW)
                try {
                    val phone = (findViewById(R.id.tv_num) as TextView?)?.text?.toString()
                    // The number goes into the query with a "+" prefix, and the intent is limited
                    // to the com.whatsapp package.
                    val url = "https://api.whatsapp.com/send?phone=+$phone&text=" + URLEncoder.encode("", "UTF-8")
                    sendIntent.setPackage("com.whatsapp")
                    sendIntent.data = Uri.parse(url)
                    // resolveActivity returns null when no installed app handles the intent, and
                    // then the tap does nothing instead of throwing.
                    if (sendIntent.resolveActivity(pm) != null) {
                        startActivity(sendIntent)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            R.id.img_add_to_contacts -> {
                // When Utils.contactExists returns true for the "+"-prefixed number,
                // SHOW_OR_CREATE_CONTACT opens the matching contact, with EXTRA_FORCE_CREATE and
                // the shown name added; otherwise the insert screen is opened prefilled with the
                // number.
                if (Utils.contactExists(this, "+" + (findViewById(R.id.tv_num) as TextView).text.toString())) {
                    //show contact page
                    val uri = Uri.parse("tel: +" + (findViewById(R.id.tv_num) as TextView).text.toString())
                    val intent = Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, uri)
                    intent.putExtra(ContactsContract.Intents.EXTRA_FORCE_CREATE, true)
                    intent.putExtra("name", (findViewById(R.id.tv_name_value) as TextView).text.toString())
                    startActivity(intent)
                }
                else{
                    addAsContactConfirmed(this, "+" + (findViewById(R.id.tv_num) as TextView?)?.text?.toString())
                }
            }
        }
    }

    /**Saves a searched number in the searched list
     * @param number = the number shown in the result
     * @param name = name shown in the result*/
    private fun addToSearchedDatabase(number: String, name: String) {
        // Builds a fresh DatabaseHandler and overwrites the one onCreate just assigned to db, so
        // later block and unblock taps use this instance.
        db = DatabaseHandler(this)
        val userModel = UserModel(name,number)
         db!!.addSearched(userModel)
    }

    /**
     * Only index 0 loads an image, for the given id and photo count; it bypasses the network cache
     * but, unlike onCreate, not the memory cache. Any other index shows the dialog layout with no
     * image loaded.
     */
    fun shoeDialog(index: Int, id: String, photos: Int) {
        val dialogBuilder = AlertDialog.Builder(this)
        val inflater = this.layoutInflater
        val dialogView = inflater.inflate(R.layout.photo_enlarge, null)
        dialogBuilder.setView(dialogView)
        val imgDetails = dialogView.findViewById(R.id.img_large) as ImageView?

        if (index == 0) {
            Picasso.with(this).load(APIConstants.imageRetrieveURL + id + "-" + photos + ".jpg")
                    .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE).into(imgDetails)
        }
        dialogBuilder.create().show()
    }

    @TargetApi(Build.VERSION_CODES.M)
    fun hasPermissions(context: Context, vararg permissions: String): Boolean {
        for (permission in permissions) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    /**
     * Opens the system insert-contact screen with only the phone field filled, started through the
     * given context.
     */
    fun addAsContactConfirmed(context: Context, phone: String) {
        val addIntent = Intent(Intent.ACTION_INSERT)
        addIntent.type = ContactsContract.Contacts.CONTENT_TYPE
        addIntent.putExtra(ContactsContract.Intents.Insert.PHONE, phone)
        context.startActivity(addIntent)
    }

}
