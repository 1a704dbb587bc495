/*
 * Shows the special user's saved number, email, job, gender and up to four recent photos, all read
 * from MyPreferenceManager, and opens the edit screens. onCreateView inflates the layout,
 * intitViews fills the fields, loads the photos and sets the click listeners, and setTypeFace
 * applies the app font. onClick later sends the fields set in intitViews to SpecialUserActivity or
 * SpecialUSerPhotoSelcectActicity. Picasso fetches the photos from APIConstants.imageRetrieveURL
 * while skipping its caches, so each view creation downloads them again.
 */
package net.dalrolix.world.numberbook.activities.ui.fragments

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.res.ResourcesCompat
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import net.dalrolix.world.numberbook.activities.ui.SpecialUSerPhotoSelcectActicity
import net.dalrolix.world.numberbook.activities.ui.SpecialUserActivity
import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.dalrolix.world.numberbook.activities.ui.webservices.APIConstants
import net.cydelia.kwaitcaller.R

class SpecialProfileInfo :Fragment() , View.OnClickListener {
    /**
     * Raw '-'-separated photo names from preferences; split in intitViews and passed unsplit to
     * the photo editor.
     */
    var photoNames : String = ""
    var photoNamesLength: Int? = null
    var name: String? = null
    var phone: String? = null
    var job: String? = null
    var email: String? = null
    var lastUpdatedIndex: Int? = null
    var splitedString: String = ""
    var gender: String? = null
    var databaseId: String? = null
    var currentSplitedIndex = 0
    var recentPhotosNumber = 0
    var crrentSplitedChar = ""
    /**
     * Five slots filled by the split in intitViews; only slots 1 to 4 are ever drawn into image
     * views.
     */
    var recentUpdatedPhotosArray =
        arrayOf("", "", "", "", "") // 5 recently updated photos name entered in the array


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.special_profile_third_layout, container, false)

        intitViews(view)
        setTypeFace(view)

        return view
    }

    private fun intitViews(view: View?) {

        // All fields are read again each time the view is built, so values saved elsewhere show up
        // on the next onCreateView.
        job = MyPreferenceManager.getFromSharedPreferences(context!!, Constants.SPECIAL_USER_JOB)
        email = MyPreferenceManager.getFromSharedPreferences(context!!, Constants.SPECIAL_USER_EMAIL)
        phone = MyPreferenceManager.getFromSharedPreferences(context!!, Constants.SPECIAL_USER_NUMBER)
        photoNames = MyPreferenceManager.getFromSharedPreferences(context!!, Constants.USER_PHOTOS)
        name = MyPreferenceManager.getFromSharedPreferences(context!!, Constants.SPECIAL_USER_NAME)
        databaseId = MyPreferenceManager.getFromSharedPreferences(context!!, Constants.DATABASE_ID)
        gender = MyPreferenceManager.getFromSharedPreferences(context!!, Constants.SPECIAL_USER_GENDER)
        // Maps the stored codes "m" and "f" to words; any other value, including "null", passes
        // through unchanged to the blank check below.
        if(gender =="m"){
            gender = "male"
        }else if(gender =="f"){
            gender = "female"
        }

        photoNamesLength = photoNames.length

            view?.findViewById<TextView>(R.id.tv_number_info)?.text = phone
            // The literal text "null" shows as an empty field; the number has no such check and is
            // shown as read.
            view?.findViewById<TextView>(R.id.tv_email_info)?.text =  if(email =="null"){
                ""
            }else{
                email
            }
            view?.findViewById<TextView>(R.id.tv_job_info)?.text =  if(job == "null"){
                ""
            }else{
                job
            }


        view?.findViewById<TextView>(R.id.tv_gender_info)?.text =  if(gender == "null"){
            ""
        }else{
            gender
        }



        // Splits photoNames on '-'. A name is stored only when its '-' is reached, so text after
        // the last '-' is dropped. For example, "p1-p2-p3-" fills the array as
        // ["p1","p2","p3","",""]. Each new view splits afresh.
        currentSplitedIndex = 0
        splitedString = ""
        recentUpdatedPhotosArray = arrayOf("", "", "", "", "")
        for (i in photoNames.indices) {

            if (photoNames.elementAt(i) == '-') {
                Log.e("current splited", splitedString)
                recentUpdatedPhotosArray[currentSplitedIndex] = splitedString
                splitedString = ""
                // Stops once the fifth slot is filled, so the index never passes 4; "a-b-c-d-e-f-"
                // ends as [a,b,c,d,e], and f is ignored.
                if (currentSplitedIndex == 4) {
                    break

                }
                currentSplitedIndex++
            } else {
                splitedString += photoNames.elementAt(i)
            }

        }

        // updating the views with recent photos with photos name according to their url

        if (recentUpdatedPhotosArray.isNotEmpty()) {
            // Each URL is imageRetrieveURL + database id + "-" + photo name + ".jpg"; for example,
            // id 7 and name p2 give imageRetrieveURL + "7-p2.jpg".
            val Id = MyPreferenceManager.getFromSharedPreferences(context!!, Constants.DATABASE_ID)
            // Index 0 is not visited; for "p1-p2-" the array is ["p1","p2","","",""], so only
            // special_user_image1 is shown, and it loads p2.
            for (index in 1..4) {
                when (index) {
                    // An empty slot leaves its ImageView at the layout's visibility; a filled slot
                    // is made visible before Picasso loads into it.
                    1 -> if (recentUpdatedPhotosArray[index] != "") {
                        view?.findViewById<ImageView>(R.id.special_user_image1)?.visibility = View.VISIBLE
                        // The policies skip Picasso's memory and disk cache lookups and do not
                        // write to the disk cache, so a photo replaced under the same name is
                        // fetched again.
                        Picasso.with(context)
                           .load(APIConstants.imageRetrieveURL + Id + "-"+ recentUpdatedPhotosArray[index] + ".jpg")
                            .memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(
                                NetworkPolicy.NO_CACHE,NetworkPolicy.NO_STORE)
                            .into(view?.findViewById<ImageView>(R.id.special_user_image1))
                    }
                    2 -> if (recentUpdatedPhotosArray[index] != "") {
                        view?.findViewById<ImageView>(R.id.special_user_image2)?.visibility = View.VISIBLE
                        Picasso.with(context)
                            .load(APIConstants.imageRetrieveURL + Id + "-" + recentUpdatedPhotosArray[index] + ".jpg")
                            .memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE,
                                NetworkPolicy.NO_STORE)
                            .into(view?.findViewById<ImageView>(R.id.special_user_image2))
                    }
                    3 -> if (recentUpdatedPhotosArray[index] != "") {
                        view?.findViewById<ImageView>(R.id.special_user_image3)?.visibility = View.VISIBLE
                        Picasso.with(context)
                            .load(APIConstants.imageRetrieveURL + Id + "-"+ recentUpdatedPhotosArray[index] + ".jpg")
                            .memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(
                                NetworkPolicy.NO_CACHE,NetworkPolicy.NO_STORE)
                            .into(view?.findViewById<ImageView>(R.id.special_user_image3))
                    }
                    4 -> if (recentUpdatedPhotosArray[index] != "") {
                        view?.findViewById<ImageView>(R.id.special_user_image4)?.visibility = View.VISIBLE
                        Picasso.with(context)
                            .load(APIConstants.imageRetrieveURL + Id + "-"+ recentUpdatedPhotosArray[index] + ".jpg")
                            .memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(
                                NetworkPolicy.NO_CACHE,NetworkPolicy.NO_STORE)
                            .into(view?.findViewById<ImageView>(R.id.special_user_image4))
                    }
                }
            }
        }
        // Both edit links share this fragment as their listener, and onClick tells them apart by
        // the clicked view.
        view?.findViewById<TextView>(R.id.tv_edit_profile)?.setOnClickListener(this)
        view?.findViewById<TextView>(R.id.tv_edit_photos)?.setOnClickListener(this)
    }

    private fun setTypeFace(view: View?) {
        val font = ResourcesCompat.getFont(context!!, R.font.font)

        // Every id listed here must exist in special_profile_third_layout, because these lookups
        // are not null-safe.
        view!!.findViewById<TextView>(R.id.textView6).typeface = font
        view.findViewById<TextView>(R.id.tv_job_info).typeface = font
        view.findViewById<TextView>(R.id.tv_email_info).typeface = font
        view.findViewById<TextView>(R.id.textView17).typeface = font
        view.findViewById<TextView>(R.id.textView13).typeface = font
        view.findViewById<TextView>(R.id.textView20).typeface = font
        view.findViewById<TextView>(R.id.tv_number_info).typeface = font
        view.findViewById<TextView>(R.id.tv_gender_info).typeface = font

    }

    override fun onClick(v: View?) {

        // Matches by identity against views found in the fragment's current root, so view must
        // still be set when the click arrives.
        if (v == view!!.findViewById<TextView>(R.id.tv_edit_profile)) {
            val intent = Intent(context, SpecialUserActivity::class.java)
            // "fromEdit" is sent as the string "true", not a boolean, so the receiver must read it
            // as a string.
            intent.putExtra("fromEdit", "true")
            // Sends the values as read in intitViews, so email and job arrive raw, including a
            // literal "null", rather than as the blanked display text.
            intent.putExtra(Constants.SPECIAL_USER_JOB, job)
            intent.putExtra(Constants.SPECIAL_USER_EMAIL, email)
            intent.putExtra(Constants.SPECIAL_USER_NAME, name)
            intent.putExtra(Constants.SPECIAL_USER_NUMBER, phone)
            startActivity(intent)
        } else if (v == view!!.findViewById<TextView>(R.id.tv_edit_photos)) {
            val intent = Intent(context, SpecialUSerPhotoSelcectActicity::class.java)
            intent.putExtra("fromEdit", "true")
            // Sends the whole unsplit string, including any names past the fifth.
            intent.putExtra(Constants.USER_PHOTOS, photoNames)
            startActivity(intent)
        }
    }
}
