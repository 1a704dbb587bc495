/*
 * Shows the result of a phone-number lookup. The launching intent supplies a JSON array of name
 * records and the searched number. The records are listed in a RecyclerView through ResultAdapter,
 * and the first name is saved with the number in the database's searched list. Tapping the action
 * icons toggles the number in the database's contact list, dials it, opens an SMS composer, opens
 * a chat link or adds it to the phone's contacts. Ad loading runs alongside this, and a preference
 * check decides whether the banner and the interstitial on back are shown. onCreate must create db
 * and set tvSearchdumber before initViews runs, because initViews reads both.
 */
package net.dalrolix.world.numberbook.activities.ui

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.crashlytics.android.Crashlytics
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.sdsmdg.tastytoast.TastyToast

import io.fabric.sdk.android.Fabric

import java.net.URLEncoder

import net.dalrolix.world.numberbook.activities.ui.adapters.ResultAdapter
import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.sqllite.DatabaseHandler
import net.dalrolix.world.numberbook.activities.ui.sqllite.UserModel
import net.dalrolix.world.numberbook.activities.ui.utils.Contact
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.dalrolix.world.numberbook.activities.ui.utils.Utils
import net.cydelia.kwaitcaller.R

import org.json.JSONArray

@Suppress("DEPRECATION")
class NewResultActivity : AppCompatActivity(), View.OnClickListener {

    internal var imgBlock: ImageView? = null
    internal var imgMessage: ImageView? = null
    internal var imgCall: ImageView? = null
    private var adView: AdView? = null
    internal var imgWhatsapp: ImageView? = null
    /**
     * Created in onCreate before initViews reads it; addToSearchedDatabase later replaces it with
     * a fresh handler.
     */
    var db: DatabaseHandler? = null
    internal var resultRecyclerView: RecyclerView? = null
    /**
     * Assigned and loaded in onCreate, then replaced by a newly loaded instance in every onResume,
     * so onBackPressed shows the most recently created one.
     */
    private lateinit var mInterstitialAd: InterstitialAd

    /**
     * Its text is the number every action works on; dial, message, chat and contact actions put a
     * "+" in front of it, while the block toggle stores it as shown.
     */
    internal var tvSearchdumber: TextView? = null
    internal var resultAdapter: ResultAdapter? = null
    /**
     * Never null once onCreate has parsed it, because a parse failure falls back to an empty
     * array.
     */
    var names: JSONArray? = null
    internal var imgAddToContacts: ImageView? = null

    internal var namesList: List<Contact>? = null
    internal var toolbar: Toolbar? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fabric is started before anything else, so Crashlytics is active for the rest of setup.
        Fabric.with(this, Crashlytics())
        setContentView(R.layout.activity_new_result)
        db = DatabaseHandler(this@NewResultActivity)
        // Loaded here, but it is shown only from onBackPressed.
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = "ca-app-pub-0000000000000000/0000000001"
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
        mInterstitialAd.loadAd(adRequest)

        // The banner appears only when PACKAGE_ID reads "1" and recentUpgradedPackage reads empty.
        // For example, PACKAGE_ID "1" with a stored recentUpgradedPackage gives no banner, and any
        // other PACKAGE_ID also gives none. onBackPressed repeats the same check.
        if (MyPreferenceManager.getFromSharedPreferences(this@NewResultActivity, Constants.PACKAGE_ID) == "1") {

            val recentUpgradedPacakge = MyPreferenceManager.getFromSharedPreferences(this@NewResultActivity,
                    Constants.recentUpgradedPackage)
            if (recentUpgradedPacakge == "") {
                initAddView()
            }
        }

        toolbar = findViewById(R.id.tool_bar)
        toolbar?.title = getString(R.string.search_result)
        setSupportActionBar(toolbar)
        val i = intent
        var number: String? = ""

        val namesString: String
        // Without a "names" extra the string is empty, and JSONArray("") throws; the catch below
        // then gives names an empty array, so the screen shows an empty result.
        if (i.hasExtra("names")) {
            namesString = i.extras!!.getString("names").toString()
        } else {
            namesString = ""
        }
        // extras is dereferenced with !!, so an intent with no extras at all throws a
        // NullPointerException here.
        number = i.extras!!.getString("number")
        i.extras!!.getString("code")


        namesList = ArrayList()


        try {
            names = JSONArray(namesString)

        } catch (e: Exception) {
            e.printStackTrace()
            names = JSONArray()
        }

        // Must be filled before initViews, which compares this text with the stored list to pick
        // the block icon.
        tvSearchdumber = findViewById(net.cydelia.kwaitcaller.R.id.searchedNumber)
        tvSearchdumber?.text = number

        initViews()


        resultRecyclerView = findViewById(R.id.result_rv)
        // Both branches hand the adapter a non-null array; with no records the list is simply
        // empty.
        if (names!!.length() > 0) {
            resultAdapter = ResultAdapter(this@NewResultActivity, names as JSONArray)
        } else {

            resultAdapter = ResultAdapter(this@NewResultActivity, JSONArray())
        }

        resultRecyclerView?.layoutManager = LinearLayoutManager(this@NewResultActivity)
        resultRecyclerView?.adapter = resultAdapter

        // Only the first record's "name" field is saved with the number. getString throws a
        // JSONException if that object has no "name", and nothing here catches it.
        if (names!!.length() > 0) {
            addToSearchedDatabase(number.toString(), names!!.getJSONObject(0).getString("name").toString())
        } else {
            TastyToast.makeText(this@NewResultActivity, "no data found", TastyToast.LENGTH_LONG, TastyToast.INFO).show()
        }

    }


    /**
     * Opens a new DatabaseHandler, replacing the one from onCreate, and stores the pair through
     * addSearched.
     */
    private fun addToSearchedDatabase(number: String, name: String) {
        db = DatabaseHandler(this@NewResultActivity)
        db!!.addSearched(UserModel(name, number))

    }

    /**
     * Makes the banner container visible and adds a smart-banner AdView to it. An exception from
     * loadAd is printed and ignored, and the container stays visible.
     */
    private fun initAddView() {

        val adLayout = findViewById<LinearLayout>(R.id.rel_layout_result_add)
        adLayout.visibility = View.VISIBLE

        adView = AdView(this)

        adView!!.adUnitId = "ca-app-pub-0000000000000000/0000000002"
        adView!!.adSize = AdSize.SMART_BANNER
        adLayout.addView(adView)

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
        try {
            adView!!.loadAd(adRequest)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Also runs right after onCreate, so the interstitial created there is replaced at once by a
     * second instance that loads again.
     */
    override fun onResume() {
        super.onResume()

        mInterstitialAd = InterstitialAd(this)

        mInterstitialAd.adUnitId = "ca-app-pub-0000000000000000/0000000001"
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

        mInterstitialAd.loadAd(adRequest)
    }


    /**
     * Looks up the five action icons, registers this activity as their click listener and sets the
     * starting state of the block icon.
     */
    private fun initViews() {

        imgAddToContacts = findViewById(R.id.img_add_to_contacts)
        imgBlock = findViewById(R.id.img_new_block)
        imgMessage = findViewById(R.id.img_new_message)
        imgCall = findViewById(R.id.img_new_call)
        imgWhatsapp = findViewById(R.id.img_new_whatsapp)
        imgWhatsapp?.setOnClickListener(this)
        imgCall?.setOnClickListener(this)
        imgMessage?.setOnClickListener(this)
        imgBlock?.setOnClickListener(this)
        imgAddToContacts?.setOnClickListener(this)

        // The phone numbers already in the database's contact list, which the block toggle in
        // onClick writes to.
        val blocked = db!!.getall()!!.map { it.phoneNumber }

        // The gray icon is set only for a number longer than 9 characters that is in that list.
        // For example, a stored "12345678901" (11 characters) turns gray, while a stored
        // "123456789" (9 characters) keeps the layout's default image.
        if (tvSearchdumber?.text.toString().length > 9) {
            if (blocked.contains(tvSearchdumber?.text.toString())) {
                imgBlock?.setImageResource(R.drawable.ic_block_ico___gray)

            }
        }
    }

    override fun onClick(v: View) {

        // The fade_in animation is played on the tapped icon for every action except add to
        // contacts.
        val anim = AnimationUtils.loadAnimation(this@NewResultActivity, R.anim.fade_in)

        when (v.id) {

            R.id.img_new_block -> {
                v.startAnimation(anim)

                // Re-read on every tap, so the toggle follows what the database holds, not the
                // icon's current image.
                val blocked = db!!.getall()!!.map { it.phoneNumber }
                // If the number is absent, it is added with the first record's name (or "" when
                // there are no records) and the icon turns gray. If it is present, it is deleted
                // and the icon turns green.
                if (!blocked.contains(tvSearchdumber?.text?.toString())) {

                    val name = if (names!!.length() > 0) names!!.getJSONObject(0).getString("name").toString() else ""
                    val number = tvSearchdumber?.text!!.toString()


                    db!!.addContact(UserModel(name, number))

                    imgBlock?.setImageResource(R.drawable.ic_block_ico___gray)
                    TastyToast.makeText(this@NewResultActivity, getString(R.string.blocked), TastyToast.LENGTH_LONG, TastyToast.SUCCESS).show()
                } else {

                    val name = if (names!!.length() > 0) names!!.get(0).toString() else ""
                    val number = tvSearchdumber?.text!!.toString()
                    val myContactToDeleteFromDB = UserModel(name, number)
                    db!!.deleteContact(myContactToDeleteFromDB)

                    TastyToast.makeText(this@NewResultActivity, getString(R.string.unblocked), TastyToast.LENGTH_LONG, TastyToast.SUCCESS).show()

                    imgBlock?.setImageResource(R.drawable.ic_block_ico___green)
                }

            }

            R.id.img_new_call -> {
                v.startAnimation(anim)
                val intent: Intent

                try {
                    // ACTION_DIAL only opens the dialer with the number filled in and places no
                    // call. For example, text "12345678" becomes "tel:+12345678".
                    intent = Intent("android.intent.action.DIAL")
                    intent.data = Uri.parse("tel:+" + tvSearchdumber?.text.toString())
                    startActivity(intent)
                } catch (anfe: ActivityNotFoundException) {
                    Toast.makeText(this@NewResultActivity, "Error in your phone call" + anfe.message, Toast.LENGTH_LONG)
                            .show()
                }

            }
            R.id.img_new_message -> {
                v.startAnimation(anim)
                val sendIntent = Intent(Intent.ACTION_VIEW)
                // This MIME type, together with the "address" and empty "sms_body" extras, asks a
                // messaging app to open a composer. Any failure to start it is swallowed without a
                // message.
                sendIntent.type = "vnd.android-dir/mms-sms"
                sendIntent.putExtra("address", "+" + tvSearchdumber?.text.toString())
                sendIntent.putExtra("sms_body", "")

                try {
                    startActivity(sendIntent)
                } catch (e: Exception) {
                }

            }

            R.id.img_new_whatsapp -> {
                v.startAnimation(anim)
                val pm = this@NewResultActivity.packageManager
                val sendIntent = Intent(Intent.ACTION_VIEW)
                try {

                    val text = ""
                    // URLEncoder.encode of the empty text gives an empty string, so the link ends
                    // in "&text=".
                    val url = "https://api.whatsapp.com/send?phone=+" + tvSearchdumber?.text.toString() + "&text=" + URLEncoder.encode(text, "UTF-8")

                    // setPackage limits the intent to that one app. When it is not installed,
                    // resolveActivity returns null and the tap does nothing visible.
                    sendIntent.setPackage("com.whatsapp")
                    sendIntent.data = Uri.parse(url)
                    if (sendIntent.resolveActivity(pm) != null) {
                        startActivity(sendIntent)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            R.id.img_add_to_contacts -> {
                // Utils.hasPermissions is used here, not the companion's version, and both
                // contacts permissions are required. Without them, Utils.requestPermissions is
                // called with request code 100 and no contact screen opens on this tap.
                if (Utils.hasPermissions(this@NewResultActivity, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)) {
                    // When a contact with the "+" number exists, SHOW_OR_CREATE_CONTACT with
                    // EXTRA_FORCE_CREATE is sent for that number. Otherwise addAsContactConfirmed
                    // opens the insert screen with the number filled in.
                    if (Utils.contactExists(this@NewResultActivity, "+" + tvSearchdumber!!.text.toString())) {
                        val uri = Uri.parse("tel: +" + tvSearchdumber!!.text.toString())
                        val intent = Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, uri)
                        intent.putExtra(ContactsContract.Intents.EXTRA_FORCE_CREATE, true)
                        this@NewResultActivity.startActivity(intent)
                    } else {
                        addAsContactConfirmed(this@NewResultActivity, "+" + tvSearchdumber!!.text.toString())
                    }

                } else {

                    Utils.requestPermissions(this@NewResultActivity, 100,
                            arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS))

                }

            }

        }
    }

    /**
     * Under the same PACKAGE_ID and recentUpgradedPackage check, loads a separate interstitial
     * with its own unit id and shows it from onAdLoaded as soon as loading finishes.
     */
    private fun showPopUp() {
        if (MyPreferenceManager.getFromSharedPreferences(this@NewResultActivity,
                Constants.PACKAGE_ID) == "1") {

            val recentUpgradedPackage = MyPreferenceManager.getFromSharedPreferences(this@NewResultActivity,
                    Constants.recentUpgradedPackage)
            if (recentUpgradedPackage == "") {
                val ad = InterstitialAd(this@NewResultActivity)

                ad.adUnitId = "ca-app-pub-0000000000000000/0000000003"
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

                ad.loadAd(adRequest)

                ad.adListener = object : AdListener() {
                    override fun onAdLoaded() {
                        super.onAdLoaded()

                        ad.show()

                    }
                }
            }

        }
    }

    override fun onStop() {
        super.onStop()


    }

    /**
     * super.onBackPressed finishes this activity first, and every branch then starts
     * SoecialUserSearchActivity. The interstitial is shown only when the banner condition from
     * onCreate holds.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        if (MyPreferenceManager.getFromSharedPreferences(this@NewResultActivity,
                Constants.PACKAGE_ID) == "1") {
            val recentUpgradedPackage = MyPreferenceManager.getFromSharedPreferences(this@NewResultActivity,
                    Constants.recentUpgradedPackage)
            if (recentUpgradedPackage == "") {
                startActivity(Intent(this@NewResultActivity, SoecialUserSearchActivity::class.java))
                mInterstitialAd.show()
            } else {
                startActivity(Intent(this@NewResultActivity, SoecialUserSearchActivity::class.java))
            }
        } else {
            startActivity(Intent(this@NewResultActivity, SoecialUserSearchActivity::class.java))
        }

    }

    companion object {

        private val PERMISSION_REQUEST_CODE = 200

        @TargetApi(Build.VERSION_CODES.M)
        fun hasPermissions(context: Context, vararg permissions: String): Boolean {
            return permissions.all {
                Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 || context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
            }
        }

        /**
         * Does nothing on API 22 and below. Above that, the result comes back to the activity
         * under requestId.
         */
        fun requestPermissionsForActivity(activity: Activity, requestId: Int, permissions: Array<String>) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                ActivityCompat.requestPermissions(activity, permissions, requestId)
            }
        }



        /**
         * Opens the system contact insert screen with the phone field filled in. If no app handles
         * ACTION_INSERT, startActivity throws ActivityNotFoundException, and nothing here catches
         * it.
         */
        fun addAsContactConfirmed(context: Context, phone: String) {
            val intent = Intent(Intent.ACTION_INSERT)
            intent.type = ContactsContract.Contacts.CONTENT_TYPE
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone)
            context.startActivity(intent)
        }


    }


}
