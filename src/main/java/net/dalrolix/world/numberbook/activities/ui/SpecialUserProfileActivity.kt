/*
 * Shows the special user's profile: a pager with search-history, blocked-numbers and special-info
 * tabs, plus the stored name, email, number and photo. onCreate links the pager to the tabs and
 * then calls initViews. initViews reads every value from preferences and loads the photo with
 * Picasso using no caching. changeAdapter swaps in a fresh pager adapter so the tab fragments can
 * be rebuilt while the activity is open.
 */
package net.dalrolix.world.numberbook.activities.ui

import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.widget.TextView

import com.crashlytics.android.Crashlytics
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso

import io.fabric.sdk.android.Fabric

import kotlinx.android.synthetic.main.activity_special_user_profile.*

import net.dalrolix.world.numberbook.activities.ui.adapters.SpecialProfileViewPager
import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.dalrolix.world.numberbook.activities.ui.webservices.APIConstants
import net.cydelia.kwaitcaller.R

class SpecialUserProfileActivity : AppCompatActivity() {
    var tvName: TextView? = null
    var tvEmail: TextView? = null
    var tvPhone: TextView? = null
    private lateinit var viewpageradapter: SpecialProfileViewPager
    /**
     * This is set in onCreate before initViews runs, because initViews dereferences it with !!.
     */
    var context: Context? = null
    override fun onCreate(saveInstanceState: Bundle?) {
        super.onCreate(saveInstanceState)
        Fabric.with(this, Crashlytics())
        context = this
        setContentView(R.layout.activity_special_user_profile)
        viewpageradapter = SpecialProfileViewPager(supportFragmentManager, getString(R.string.search_history), getString(R.string.blocked_number_title) , getString(R.string.special_info))
        viewPager.adapter = viewpageradapter
        tab_layout.setupWithViewPager(viewPager)

        // This has to follow setContentView because initViews looks up views in the layout.
        initViews()
    }

    /**
     * Assigning a new adapter and re-linking the tabs recreates the three pages and their titles
     * from scratch.
     */
    fun changeAdapter (){
        viewPager.adapter = SpecialProfileViewPager(supportFragmentManager, getString(R.string.search_history), getString(R.string.blocked_number_title) , getString(R.string.special_info))
        tab_layout.setupWithViewPager(viewPager)
    }

    override fun onStop() {
        super.onStop()
    }

    private fun initViews(){
        val name = MyPreferenceManager.getFromSharedPreferences(context!!, Constants.SPECIAL_USER_NAME)
        val email = MyPreferenceManager.getFromSharedPreferences(context!!, Constants.SPECIAL_USER_EMAIL)
        val number = MyPreferenceManager.getFromSharedPreferences(context!!, Constants.SPECIAL_USER_NUMBER)
        tvEmail = findViewById(R.id.tv_email) as TextView?
        tvName = findViewById(R.id.user_name) as TextView?
        tvPhone = findViewById(R.id.tv_number) as TextView?
        tvPhone?.text = number
        tvName?.text = name
        // A stored literal "null" is shown as an empty email field.
        tvEmail!!.text = if (email == "null") "" else email
        val photoNames = MyPreferenceManager.getFromSharedPreferences(context!!, Constants.USER_PHOTOS)
        val databaseId = MyPreferenceManager.getFromSharedPreferences(context!!, Constants.DATABASE_ID)
        // image number is the part of the photo list before the first '-'
        var imgNumber = ""
        // For example, "3-7-9" gives "3", a list with no '-' gives the whole string, and an empty
        // list gives "".
        for(i in 0..photoNames.length - 1){
            if(photoNames[i] == '-')
                break
            else
                imgNumber += photoNames[i]
        }
        val gender = MyPreferenceManager.getFromSharedPreferences(context!!, Constants.SPECIAL_USER_GENDER)
        // Only "f" changes the placeholder. Any other value keeps the layout's default image, and
        // a successful Picasso load later replaces either one.
        if(gender == "f"){
            img_special_user_main.setImageResource(R.drawable.ic_woman)
        }
        if(photoNames.length > 0){
            Log.e("first index is " , photoNames[0].toString())
            // With databaseId "12" and imgNumber "3", the URL ends in "12-3.jpg". Skipping the
            // memory and network caches means a replaced photo is fetched again instead of being
            // served stale.
            Picasso.with(context).load(APIConstants.imageRetrieveURL + databaseId + "-" + imgNumber + ".jpg").memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE).into(img_special_user_main)
        }
    }

    override fun onBackPressed() {
        // Back only closes this screen and returns to whatever activity opened it.
        finish()
    }
}
