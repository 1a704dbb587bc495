/*
 * Shows one searched user's profile from the values passed in the launching intent: the texts, up
 * to five server photos, and action buttons for WhatsApp, call, SMS, block and add-to-contacts.
 * onCreate sets up the database and toolbar, then calls initViews to bind views and click
 * handlers, then setTypeFace to fill the texts, parse the photo list and record the search.
 * setPhotos fills recentUpdatedPhotosArray, which the thumbnail and dialog handlers read later
 * when a photo is tapped. The block button toggles the number in the local list through
 * DatabaseHandler and switches the icon between gray and green.
 */
package net.dalrolix.world.numberbook.activities.ui

import android.annotation.TargetApi
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.support.v4.app.ActivityCompat
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import com.crashlytics.android.Crashlytics
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.sdsmdg.tastytoast.TastyToast
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso

import io.fabric.sdk.android.Fabric

import java.net.URLEncoder

import kotlinx.android.synthetic.main.activity_special_user_search_result.*

import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.sqllite.DatabaseHandler
import net.dalrolix.world.numberbook.activities.ui.sqllite.UserModel
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.dalrolix.world.numberbook.activities.ui.utils.Utils
import net.dalrolix.world.numberbook.activities.ui.webservices.APIConstants
import net.cydelia.kwaitcaller.R

/**
 * Handles its five action buttons in its own onClick, chosen by view id, while each photo view
 * gets its own anonymous listener that opens the enlarged view.
 */
class SpecialUserSearchResult : AppCompatActivity(), View.OnClickListener {

    //View
    internal var toolbar: Toolbar? = null
    internal var imgWhatsapp: ImageView? = null
    internal var imgCall: ImageView? = null
    internal var imgMessage: ImageView? = null
    internal var imgBlock: ImageView? = null
    internal var imgAddToContacts: ImageView? = null
    /**
     * Passed as a vararg to Utils.hasPermissions and as an array to Utils.requestPermissions when
     * the call button is tapped.
     */
    internal var permision = arrayOf("android.permission.CALL_PHONE")
    /**
     * Request code sent with the CALL_PHONE permission request.
     */
    internal val PERMISSION_REQUEST_CODE = 200
    var imageView1: ImageView? = null
    var imageView2: ImageView? = null
    var imageView3: ImageView? = null
    var imageView4: ImageView? = null
    var mainImage: ImageView? = null
    var recentPhotosNumber: Int = 0
    //database
    var db: DatabaseHandler? = null
    //name
    var name: String? = null
    /**
     * Raw '-'-separated photo list from the "photos" extra, kept after setPhotos parses it.
     */
    var photoNames: String = ""
    /**
     * Five slots filled by setPhotos: slot 0 is the main picture and slots 1 to 4 the thumbnails;
     * a slot left as "" means there is no photo for it.
     */
    var recentUpdatedPhotosArray = arrayOf("", "", "", "", "")
    /**
     * Parse state for setPhotos, kept between loop passes: the characters read since the last '-',
     * and the slot the next finished name goes into.
     */
    var splitedString: String = ""
    var currentSplitedIndex: Int = 0
    var crrentSplitedChar: String = ""
    var lastUpdatedIndex: Int? = null


    /**
     * Order matters: the layout must be set before any findViewById, db must exist before
     * setTypeFace reads the block list, and initViews must run before setTypeFace because
     * setTypeFace may recolor imgBlock.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Fabric.with(this, Crashlytics())
        setContentView(R.layout.activity_special_user_search_result)
        val recentUpgradedPackage = MyPreferenceManager.getFromSharedPreferences(this@SpecialUserSearchResult,
                Constants.recentUpgradedPackage)
        if (MyPreferenceManager.getFromSharedPreferences(this@SpecialUserSearchResult, Constants.PACKAGE_ID) == "1") {
            if (recentUpgradedPackage == "") {
            }

        }
        // Replaced by a new handler in addToSearchedDatabase during setTypeFace, so later uses get
        // that second instance.
        db = DatabaseHandler(this@SpecialUserSearchResult)

        // The null check below lets a layout without the toolbar still load, since
        // setSupportActionBar accepts null.
        toolbar = findViewById<View>(R.id.tool_bar) as Toolbar?
        if (toolbar != null) {
            toolbar!!.title = getString(R.string.search_result)
        }
        setSupportActionBar(toolbar)

        initViews()
        setTypeFace()
    }

    /**
     * Builds a smart banner in code, adds it to the rel_layout_result_add container, and loads it
     * with a request that registers a fixed set of test devices.
     */
    private fun initAddView() {
        val adView = AdView(this)
        adView.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        adView.adSize = AdSize.SMART_BANNER

        val linearLayout = findViewById<View>(R.id.rel_layout_result_add) as LinearLayout
        linearLayout.addView(adView)
        val adRequest = AdRequest.Builder()
                .addTestDevice("D68A4A99B4D98631844CC6CA166EBE66")
                .addTestDevice("2162DE1B8D3C7FF93D7DDD34727D8CB5")
                .addTestDevice("F2F8BBA3A4952FBFAC3A61A9124F8755")
                .addTestDevice("A3D4333C6FD684CB3F2753B6CA917D13")
                .addTestDevice("9B921A7EA31D97B3AB71ED74410A7C40")
                .addTestDevice("30E726BB88FF897DD457F271B7C61A70")
                .addTestDevice("88A592334698054109F4815805551353")
                .addTestDevice("D35B3959CC200AA2B1096C2FA6FFAAB5")
                .addTestDevice("6837D218F85CDF72E09C9A73FEF83C70").build()
        // An exception thrown by loadAd is printed and ignored, so the screen still opens without
        // the banner.
        try {
            adView.loadAd(adRequest)
        } catch (Ex: Exception) {
            Ex.printStackTrace()
        }

    }

    /**
     * Binds every image view and its listener; the photo listeners read recentUpdatedPhotosArray
     * only when tapped, so they see what setPhotos stored later in onCreate.
     */
    private fun initViews() {
        imgAddToContacts = findViewById(R.id.img_add_to_contacts)
        imgBlock = findViewById(R.id.img_new_block)
        imgMessage = findViewById(R.id.img_new_message)
        imgCall = findViewById(R.id.img_new_call)
        imgWhatsapp = findViewById(R.id.img_new_whatsapp)
        imageView1 = findViewById(R.id.special_user_image1)
        imageView2 = findViewById(R.id.special_user_image2)
        imageView3 = findViewById(R.id.special_user_image3)
        imageView4 = findViewById(R.id.special_user_image4)
        mainImage = findViewById(R.id.img_user_image)

        // The five action buttons share this activity's onClick, which tells them apart by view
        // id.
        imgWhatsapp?.setOnClickListener(this)
        imgCall?.setOnClickListener(this)
        imgMessage?.setOnClickListener(this)
        imgBlock?.setOnClickListener(this)
        imgAddToContacts?.setOnClickListener(this)
        // The launching intent must carry extras and an "id"; without extras the !! throws here.
        // The id is captured once and reused by every photo listener to build image URLs.
        val id = intent.extras!!.getString("id")
        // Thumbnail taps pass their slot number (1 to 4) to shoeDialog. These listeners do not
        // check for an empty slot, unlike the main image.
        imageView1!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                shoeDialog(1, id, "")
            }
        })
        imageView2!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                shoeDialog(2, id, "")
            }
        })
        imageView3!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                shoeDialog(3, id, "")
            }
        })
        imageView4!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                shoeDialog(4, id, "")
            }
        })
        mainImage!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Without a first photo name there is nothing to enlarge.
                if (recentUpdatedPhotosArray[0] != "") shoeDialog(0, id, "")
            }
        })
    }

    /**
     * Reads the profile fields from the intent, fills the text views, loads the photos, records
     * the search, and grays the block icon when the number is already in the block list.
     */
    private fun setTypeFace() {
        val intent = intent
        // "name" is asserted non-null later when the search is recorded and when blocking, so the
        // intent has to supply it.
        name = intent.extras!!.getString("name")
        val number = intent.extras!!.getString("number")
        val job = intent.extras!!.getString("job")
        val email = intent.extras!!.getString("email")
        // "m" becomes "male" and "f" becomes "female" with the woman icon; any other value is
        // shown as received.
        var gender = intent.extras!!.getString("gender")
        if (gender == "m") {
            gender = "male"
        } else if (gender == "f") {
            gender = "female"
            img_user_image.setImageResource(R.drawable.ic_woman)
        }
        // The photo list must be present: setPhotos asserts it non-null.
        val photos = intent.extras!!.getString("photos")
        setPhotos(intent.extras!!.getString("id"), photos)

        // Each time the screen opens, the name and number are added to the searched table.
        addToSearchedDatabase(number, name!!)

        val typeface = ResourcesCompat.getFont(this@SpecialUserSearchResult, R.font.font)
        tv_email_info.typeface = typeface
        tv_job_info.typeface = typeface
        special_result_name.typeface = typeface
        tv_gender_info.typeface = typeface
        special_result_number.typeface = typeface


        if (tv_email_info != null) {
            // The text "null" is shown as an empty field, the same as for job below.
            tv_email_info.text = if (email == "null") "" else email
        }

        if (tv_job_info != null) {
            tv_job_info.text = if (job == "null") "" else job
        }

        if (tv_gender_info != null) {
            tv_gender_info.text = gender
        }

        special_result_number.text = number
        special_result_name.text = name


        //check if this number in block list db
        val db = db!!
        // Flattens the stored block list to phone strings so the displayed number can be matched
        // exactly.
        val allContacts = db.getall()
        val contactsString = ArrayList<String>()
        for (model in allContacts!!) {
            contactsString.add(model.phoneNumber!!)
        }
        // Both conditions must hold: the number is in the list and has at least 10 characters. For
        // example, a stored "96512345678" (11 characters) grays the icon, while a stored
        // 9-character number leaves the icon unchanged.
        if (contactsString.contains(special_result_number?.text.toString()) && special_result_number?.text.toString().length > 9) {
            //changed image to the gray
            if (imgBlock != null)
                imgBlock!!.setImageResource(R.drawable.ic_block_ico___gray)
        }

    }

    /**
     * Splits photos on '-' into recentUpdatedPhotosArray, then loads each non-empty slot from
     * imageRetrieveURL + userID + "-" + name + ".jpg", bypassing Picasso's memory and disk caches.
     */
    private fun setPhotos(userID: String?, photos: String?) {
        Log.e("user idddd ", userID)
        // A name is stored only when a '-' follows it: "p0-p1-p2-" fills slots 0 to 2 and leaves
        // slots 3 and 4 as "".
        photoNames = photos!!
        val photosSize = photoNames.length
        // photo names are separated by '-', at most five are kept
        for (i in 0 until photoNames.length) {


            val currentChar = photoNames[i]
            if (currentChar == '-') {
                Log.e("current splited", splitedString)
                // Empty pieces keep their place, so "-p1-" leaves slot 0 as "" and puts "p1" in
                // slot 1.
                recentUpdatedPhotosArray[currentSplitedIndex] = splitedString
                splitedString = ""
                // Stopping after slot 4 keeps the index inside the five-element array; with
                // "a-b-c-d-e-f-", "f" is never read.
                if (currentSplitedIndex == 4) {
                    break
                }
                currentSplitedIndex++
            } else {
                splitedString += currentChar
            }
        }

        // An empty list skips all loading, and the main image keeps the default or woman icon set
        // earlier.
        if (photosSize > 0) {
            // The when maps each slot to its own view; slot 0 goes to the main image, slots 1 to 4
            // go to special_user_image1 to 4.
            for (i in 0..4) {
                //set photos image
                when (i) {
                    0 -> {
                        //profile picture
                        if (recentUpdatedPhotosArray[i] != "") {
                            Log.e("user id ", userID + " id")
                            // For userID "42" and slot name "p0" the request URL is
                            // imageRetrieveURL + "42-p0.jpg".
                            Picasso.with(this@SpecialUserSearchResult)
                                    .load(APIConstants.imageRetrieveURL + userID + "-" + recentUpdatedPhotosArray[i] + ".jpg").memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE).into(img_user_image)
                        }
                    }
                    1 -> {
                        //photo number 1
                        if (recentUpdatedPhotosArray[i] != "") {
                            // A thumbnail becomes visible only when its slot has a name; otherwise
                            // it keeps the visibility set in the layout.
                            if (findViewById<View>(R.id.special_user_image1) != null) {
                                findViewById<View>(R.id.special_user_image1)!!.visibility = View.VISIBLE
                            }
                            Picasso.with(this@SpecialUserSearchResult)
                                    .load(APIConstants.imageRetrieveURL + userID + "-" + recentUpdatedPhotosArray[i] + ".jpg").memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE).into(findViewById<ImageView>(R.id.special_user_image1))
                        }
                    }
                    2 -> {
                        //photo number 2
                        if (recentUpdatedPhotosArray[i] != "") {
                            if (findViewById<View>(R.id.special_user_image2) != null) {
                                findViewById<View>(R.id.special_user_image2)!!.visibility = View.VISIBLE
                            }
                            Picasso.with(this@SpecialUserSearchResult)
                                    .load(APIConstants.imageRetrieveURL + userID + "-" + recentUpdatedPhotosArray[i] + ".jpg").memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE).into(findViewById<ImageView>(R.id.special_user_image2))
                        }
                    }
                    3 -> {
                        //photo number 3
                        if (recentUpdatedPhotosArray[i] != "") {
                            if (findViewById<View>(R.id.special_user_image3) != null) {
                                findViewById<View>(R.id.special_user_image3)!!.visibility = View.VISIBLE
                            }
                            Picasso.with(this@SpecialUserSearchResult)
                                    .load(APIConstants.imageRetrieveURL + userID + "-" + recentUpdatedPhotosArray[i] + ".jpg").memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE).into(findViewById<ImageView>(R.id.special_user_image3))
                        }
                    }
                    4 -> {
                        //photo number 4
                        if (recentUpdatedPhotosArray[i] != "") {
                            if (findViewById<View>(R.id.special_user_image4) != null) {
                                findViewById<View>(R.id.special_user_image4)!!.visibility = View.VISIBLE
                            }
                            Picasso.with(this@SpecialUserSearchResult)
                                    .load(APIConstants.imageRetrieveURL + userID + "-" + recentUpdatedPhotosArray[i] + ".jpg").memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE).into(findViewById<ImageView>(R.id.special_user_image4))
                        }
                    }
                }
            }
        }

    }

    /**
     * Each branch except add-to-contacts first plays the fade-in animation on the tapped view; the
     * number is always read from special_result_number's current text.
     */
    override fun onClick(v: View) {
        val animation = AnimationUtils.loadAnimation(this@SpecialUserSearchResult, R.anim.fade_in)
        when (v.id) {
            R.id.img_new_whatsapp -> {
                v.startAnimation(animation)
                val pm = packageManager
                val sendIntent = Intent(Intent.ACTION_VIEW)
                try {
                    // Builds a WhatsApp link with a '+' prefix and an empty encoded message, for
                    // example phone=+96512345678&text=.
                    val url = "https://api.whatsapp.com/send?phone=+" + special_result_number?.text + "&text=" + URLEncoder.encode("", "UTF-8")
                    sendIntent.setPackage("com.whatsapp")
                    sendIntent.data = Uri.parse(url)
                    // The intent is pinned to the WhatsApp package, so it is started only if that
                    // app can handle it; otherwise the tap does nothing.
                    if (sendIntent.resolveActivity(pm) != null) {
                        startActivity(sendIntent)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            R.id.img_new_call -> {
                v.startAnimation(animation)
                // Without the permission it is requested, and the dialer still opens below, since
                // ACTION_DIAL needs no permission.
                if (!Utils.hasPermissions(this@SpecialUserSearchResult, *permision)) {
                    Utils.requestPermissions(this@SpecialUserSearchResult, PERMISSION_REQUEST_CODE, permision)
                }

                try {
                    val dialIntent = Intent(Intent.ACTION_DIAL)
                    // The dial URI also gets a '+' prefix, so the displayed number is expected to
                    // include its country code.
                    dialIntent.data = Uri.parse("tel:+" + special_result_number?.text.toString())
                    startActivity(dialIntent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(this@SpecialUserSearchResult, "Error in your phone call" + e.message, Toast.LENGTH_LONG).show()
                }

            }
            R.id.img_new_block -> {
                run {
                    v.startAnimation(animation)
                    //block item in db
                    val db = db!!
                    // Rebuilds the block list on each tap, so the toggle below reflects the
                    // database, not the icon color.
                    val allContacts = db.getall()
                    val contactsString = ArrayList<String>()
                    for (model in allContacts!!) {
                        contactsString.add(model.phoneNumber!!)
                    }
                    // Toggles by exact string match: an absent number is added and the icon turns
                    // gray; a present one is deleted and the icon turns green.
                    if (!contactsString.contains(special_result_number?.text?.toString())) {
                        // name was asserted non-null in setTypeFace; an empty name is stored as
                        // "".
                        val displayName = if (name!!.isNotEmpty()) name!! else ""
                        val userModel = UserModel(displayName, special_result_number?.text!!.toString())
                        db!!.addContact(userModel)

                        //changed image to gray
                        if (imgBlock != null) {
                            imgBlock!!.setImageResource(R.drawable.ic_block_ico___gray)
                        }
                        TastyToast.makeText(this@SpecialUserSearchResult, getString(R.string.blocked), TastyToast.LENGTH_LONG, TastyToast.SUCCESS).show()
                    } else {
                        //remove number from database
                        val displayName = if (name!!.length > 0) name!! else ""
                        val userModel = UserModel(displayName, special_result_number?.text!!.toString())
                        // Deletion is handed a UserModel with the same name and number that adding
                        // would have built.
                        db!!.deleteContact(userModel)

                        TastyToast.makeText(this@SpecialUserSearchResult, getString(R.string.unblocked), TastyToast.LENGTH_LONG, TastyToast.SUCCESS).show()
                        //undo image
                        if (imgBlock != null) {
                            imgBlock!!.setImageResource(R.drawable.ic_block_ico___green)
                        }
                    }

                }
            }


            // Opens the system insert-contact screen with the '+'-prefixed number already filled
            // in.
            R.id.img_add_to_contacts -> addAsContactConfirmed(this, "+" + special_result_number?.text.toString())


            R.id.img_new_message -> {
                v.startAnimation(animation)

                // Opens the SMS app by MIME type with the recipient filled in and an empty body; a
                // failed start is ignored.
                val sendIntent = Intent(Intent.ACTION_VIEW)
                sendIntent.type = "vnd.android-dir/mms-sms"
                sendIntent.putExtra("address", "+" + special_result_number?.text.toString())
                sendIntent.putExtra("sms_body", "")
                try {
                    startActivity(sendIntent)
                } catch (e: Exception) {
                }

            }
        }
    }

    /**
     * Records the search and replaces db with a new handler, so the block checks in setTypeFace
     * and onClick use this instance.
     */
    private fun addToSearchedDatabase(number: String, name: String) {
        db = DatabaseHandler(this@SpecialUserSearchResult)
        db!!.addSearched(UserModel(name, number))
    }

    /**
     * Returns false at the first permission not granted on API 23 and above; below that every
     * permission counts as granted. For example, on API 22 it returns true even for CALL_PHONE.
     */
    @TargetApi(Build.VERSION_CODES.M)
    fun hasPermissions(context: Context, vararg permissions: String): Boolean {
        run { var permission: String
            var i = 0
            while (i < permissions.size) {
                permission = permissions[i]
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    return false
                }
                i++
            } }
        return true
    }


    /**
     * Asks for permissions only on API 23 and above; on older versions it does nothing.
     */
    fun requestPermissionsForActivity(activity: Activity, requestId: Int, permissions: Array<String>) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            ActivityCompat.requestPermissions(activity, permissions, requestId)
        }
    }

    /**
     * Starts a contact-insert screen from the given context with the phone extra set.
     */
    fun addAsContactConfirmed(context: Context, phone: String) {
        val intent = Intent(Intent.ACTION_INSERT)
        intent.type = ContactsContract.Contacts.CONTENT_TYPE
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone)
        context.startActivity(intent)
    }

    /**
     * Loads an interstitial ad only when the stored PACKAGE_ID is "1" and no recent upgrade is
     * stored, and shows it as soon as it loads.
     */
    private fun showPopUp() {
        val recentUpgradedPackage = MyPreferenceManager.getFromSharedPreferences(this@SpecialUserSearchResult,
                Constants.recentUpgradedPackage)
        //check if user already upgraded then no need for add
        if (MyPreferenceManager.getFromSharedPreferences(this@SpecialUserSearchResult, Constants.PACKAGE_ID) == "1") {
            if (recentUpgradedPackage == "") {
                //free package show pop up
                //show add
                val mInterstitialAdd = InterstitialAd(this@SpecialUserSearchResult)
                mInterstitialAdd.adUnitId = "ca-app-pub-0000000000000000/0000000000"
                val adRequest = AdRequest.Builder()
                        .addTestDevice("D68A4A99B4D98631844CC6CA166EBE66")
                        .addTestDevice("2162DE1B8D3C7FF93D7DDD34727D8CB5")
                        .addTestDevice("F2F8BBA3A4952FBFAC3A61A9124F8755")
                        .addTestDevice("A3D4333C6FD684CB3F2753B6CA917D13")
                        .addTestDevice("9B921A7EA31D97B3AB71ED74410A7C40")
                        .addTestDevice("30E726BB88FF897DD457F271B7C61A70")
                        .addTestDevice("88A592334698054109F4815805551353")
                        .addTestDevice("D35B3959CC200AA2B1096C2FA6FFAAB5")
                        .addTestDevice("6837D218F85CDF72E09C9A73FEF83C70").build()
                mInterstitialAdd.loadAd(adRequest)
                // Showing happens in onAdLoaded because the interstitial cannot be shown until
                // loading finishes.
                mInterstitialAdd.adListener = object : AdListener() {
                    override fun onAdLoaded() {
                        super.onAdLoaded()
                        mInterstitialAdd.show()
                    }
                }
            }
        }
    }

    /**
     * Builds a dialog from photo_enlarge and loads recentUpdatedPhotosArray[index] into it; an
     * index outside 0 to 4 leaves the image empty.
     */
    fun shoeDialog(index: Int, id: String, photos: String) {
        // index 0 is the main picture, 1 - 4 the extra photos
        val builder = AlertDialog.Builder(this@SpecialUserSearchResult)
        val inflater = this@SpecialUserSearchResult.layoutInflater
        val dialogView = inflater.inflate(R.layout.photo_enlarge, null)
        builder.setView(dialogView)

        // Each branch builds the same id-name URL; unlike setPhotos, only the disk cache is
        // skipped here, not Picasso's memory cache.
        val imageView = dialogView.findViewById<View>(R.id.img_large) as ImageView
        when (index) {
            0 -> Picasso.with(this@SpecialUserSearchResult)
                    .load(APIConstants.imageRetrieveURL + id + "-" + recentUpdatedPhotosArray[index] + ".jpg").networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE).into(imageView)
            1 -> Picasso.with(this@SpecialUserSearchResult)
                    .load(APIConstants.imageRetrieveURL + id + "-" + recentUpdatedPhotosArray[index] + ".jpg").networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE).into(imageView)
            2 -> Picasso.with(this@SpecialUserSearchResult)
                    .load(APIConstants.imageRetrieveURL + id + "-" + recentUpdatedPhotosArray[index] + ".jpg").networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE).into(imageView)
            3 -> Picasso.with(this@SpecialUserSearchResult)
                    .load(APIConstants.imageRetrieveURL + id + "-" + recentUpdatedPhotosArray[index] + ".jpg").networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE).into(imageView)
            4 -> Picasso.with(this@SpecialUserSearchResult)
                    .load(APIConstants.imageRetrieveURL + id + "-" + recentUpdatedPhotosArray[index] + ".jpg").networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE).into(imageView)
        }

        // The dialog is shown at once; the image appears in it after Picasso finishes loading.
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * After the default back handling, it starts SoecialUserSearchActivity and finishes this
     * screen.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        val intent = Intent(this@SpecialUserSearchResult, SoecialUserSearchActivity::class.java)
        startActivity(intent)
        super@SpecialUserSearchResult.finish()
    }

    /**
     * Adds nothing to the default stop handling.
     */
    override fun onStop() {
        super.onStop()
    }
}
