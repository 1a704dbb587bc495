/*
 * Shows the results of a search by name that the launching Intent hands over, and shows ads only
 * for one stored account state. onCreate reads two shared preferences and adds a banner only when
 * the package id is "1" and the upgrade flag is empty. It then parses the "data" extra into a
 * JSONArray, shows the "name" extra as a heading, and binds the array to a SearchByNameAdapter in
 * a RecyclerView. On back press, the same preference check decides whether to request a
 * full-screen interstitial, which appears only after it finishes loading.
 */
package net.dalrolix.world.numberbook.activities.ui

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.crashlytics.android.Crashlytics
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd

import io.fabric.sdk.android.Fabric

import net.dalrolix.world.numberbook.activities.ui.adapters.SearchByNameAdapter
import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.cydelia.kwaitcaller.R

import org.json.JSONArray

class SearchByNameResult : AppCompatActivity() {

    /**
     * Set only by initAddView, so it stays null when the ad condition fails.
     */
    private var adView: AdView? = null
    private lateinit var mInterstitialAd: InterstitialAd
    var mRecyclerView: RecyclerView? = null
    var mSearchByNameAdapter: SearchByNameAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Fabric.with(this, Crashlytics())
        setContentView(R.layout.activity_search_by_name_result)

        val upgraded_flag = MyPreferenceManager.getFromSharedPreferences(this, Constants.recentUpgradedPackage)
        val packageid = MyPreferenceManager.getFromSharedPreferences(this, Constants.PACKAGE_ID)

        // Both conditions must hold: a package id of "2", or any non-empty upgrade flag, skips the
        // banner entirely.
        if (packageid == "1" && upgraded_flag == "") {
            initAddView()
        }


        val intent = intent
        val data = intent.getStringExtra("data")
        val name = intent.getStringExtra("name")

        val searchText = findViewById(R.id.searchedNumber) as TextView
        searchText.text = name

        // The "data" extra must hold JSON array text, or this constructor throws JSONException and
        // onCreate stops here.
        val resultArr = JSONArray(data)

        mRecyclerView = findViewById(R.id.result_rv)
        mSearchByNameAdapter = SearchByNameAdapter(this, resultArr)
        // LinearLayoutManager's default orientation is vertical, so the results stack in one
        // column.
        mRecyclerView!!.layoutManager = LinearLayoutManager(this@SearchByNameResult)
        mRecyclerView!!.adapter = mSearchByNameAdapter
    }

    /**
     * Repeats the ad condition from onCreate when called, so a preference change made after the
     * screen opened is taken into account.
     */
    private fun showPopUp() {
        val upgraded_flag = MyPreferenceManager.getFromSharedPreferences(this, Constants.recentUpgradedPackage)
        val packageid = MyPreferenceManager.getFromSharedPreferences(this, Constants.PACKAGE_ID)

        if (packageid == "1" && upgraded_flag == "") {
            val mInterstitialAd = InterstitialAd(this)
            mInterstitialAd.adUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID"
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
            // The interstitial is shown from onAdLoaded, so nothing appears until loading
            // succeeds, and nothing appears at all if the load fails.
            mInterstitialAd.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    mInterstitialAd.show()
                }
            }
        }
    }

    /**
     * Builds a smart-size banner in code, makes its container visible, and attaches the banner
     * before requesting an ad with the listed test devices.
     */
    private fun initAddView() {
        adView = AdView(this)
        adView!!.adUnitId = "YOUR_SEARCH_RESULT_BANNER_AD_UNIT_ID"
        adView!!.adSize = AdSize.SMART_BANNER
        val linearLayout = findViewById(R.id.rel_layout_result_add) as LinearLayout
        linearLayout.visibility = View.VISIBLE
        linearLayout.addView(adView)

        val testRequest = AdRequest.Builder()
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
        // An exception from loadAd is only printed, so the results list still opens without a
        // banner.
        try {
            adView!!.loadAd(testRequest)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Runs after super.onBackPressed() has begun finishing the activity, so the interstitial
        // request starts as the screen closes.
        showPopUp()
    }
}
