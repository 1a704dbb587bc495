/*
 * Builds the main search screen, which has a pager with search-by-number and search-by-name tabs,
 * a toolbar, and a navigation drawer with four entries and the user's points balance. onCreate
 * reads the stored points, wires the pager to the tab layout, attaches a drawer toggle, and then
 * runs two start-up checks. The first sends the user to the overlay-permission settings if needed.
 * The second logs the user out when the invalid-pack flag is set. The drawer listener and the
 * activity share the points field. onPause closes the drawer, and Back sends the user to the home
 * screen instead of closing the activity.
 */
package net.dalrolix.world.numberbook.activities.ui

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.Settings
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.crashlytics.android.Crashlytics
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

import io.fabric.sdk.android.Fabric

import kotlinx.android.synthetic.main.activity_soecial_user_search.*

import net.dalrolix.world.numberbook.activities.ui.adapters.NavigationDrawerAdapter
import net.dalrolix.world.numberbook.activities.ui.adapters.SpecialSearchPager
import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.cydelia.kwaitcaller.R

class SoecialUserSearchActivity : AppCompatActivity() {

    private lateinit var viewpageradapter: SpecialSearchPager
    var toolbar: Toolbar? = null
    var drawer: DrawerLayout? = null
    /**
     * This is the last balance read from preferences. An empty string means nothing is stored, and
     * the drawer then keeps its existing text.
     */
    var points = ""

    override fun onCreate(saveInstance: Bundle?) {
        super.onCreate(saveInstance)
        Fabric.with(this, Crashlytics())
        setContentView(R.layout.activity_soecial_user_search)
        // The points are read before the drawer adapter is built, so the adapter gets the balance
        // known at start-up.
        points = MyPreferenceManager.getFromSharedPreferences(this, Constants.points)
        viewpageradapter = SpecialSearchPager(supportFragmentManager, getString(R.string.search_by_number), getString(R.string.search_by_name))
        viewPager.adapter = viewpageradapter
        // The tabs take their titles from the pager adapter, so this must run after the adapter is
        // assigned.
        tab_layout.setupWithViewPager(viewPager)

        toolbar = findViewById(R.id.tool_bar) as Toolbar?
        setSupportActionBar(toolbar)
        setTitle(R.string.search_title)

        // The titles and icons are matched by index, so both arrays must keep the same length and
        // order.
        val titles: Array<String> = arrayOf(getString(R.string.profile) , getString(R.string.settings) , getString(R.string.shareApp) , getString(R.string.contact_support))
        val icons: Array<Int> = arrayOf(R.drawable.ic_avatar, R.drawable.ic_setting_ico___slide_menu, R.drawable.ic_share_ico___slide_menu, R.drawable.ic_customer)
        val recyclerView = findViewById(R.id.recyclerView) as RecyclerView
        recyclerView.layoutManager = LinearLayoutManager(this)
        val adapter = NavigationDrawerAdapter(this, titles, icons, points)
        recyclerView.adapter = adapter

        drawer = findViewById(R.id.DrawerLayout) as DrawerLayout?
        //init drawer
        val drawerToggle = object : ActionBarDrawerToggle(this, drawer, toolbar, R.string.openDrawer, R.string.closeDrawer) {
            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)
                points = MyPreferenceManager.getFromSharedPreferences(this@SoecialUserSearchActivity, Constants.points)
                val txt = drawerView.rootView.findViewById(R.id.points_count) as TextView
                // If points is "", the text stays unchanged. If points is "25", it becomes the
                // your_balance_is string followed by " 25".
                txt.text = if (points == "") txt.text.toString() else getString(R.string.your_balance_is) + " " + points
            }
        }
        // The layout must contain the DrawerLayout id; otherwise this dereference throws.
        drawer!!.addDrawerListener(drawerToggle)
        drawerToggle.isDrawerIndicatorEnabled = true
        drawerToggle.setHomeAsUpIndicator(R.drawable.ic_menu_ico)
        // syncState makes the indicator match the drawer's current open or closed state once the
        // toggle is configured.
        drawerToggle.syncState()
        // canDrawOverlays only exists from API 23, so older devices skip the check entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                goToSettings()
            }
        }
        // The flag is cleared and "logged" is reset before switching to LoginActivity, so the next
        // launch does not repeat this logout.
        if (MyPreferenceManager.getFromSharedPreferences(this, Constants.invalidPack) == "true") {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("logged", "false").apply()
            MyPreferenceManager.saveToSharedPreferences(this, Constants.invalidPack, "false")
            finish()
            startActivity(Intent(this, LoginActivity::class.java))
        }

    }

    private fun goToSettings() {
        val i = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
        // The package URI opens the overlay setting for this app rather than the general list.
        i.data = Uri.parse("package:$packageName")
        startActivity(i)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
        // close drawer
        if (drawer!!.isDrawerOpen(Gravity.START)) {
            drawer!!.closeDrawer(Gravity.START)
        }
    }

    /**
     * Back does not call super, so this activity is never finished from here. The home intent only
     * moves the app to the background, and the isFinishing check skips it while the activity is
     * already closing.
     */
    override fun onBackPressed() {
            val intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_HOME)
            if(!isFinishing)
                startActivity(intent)
    }

    /**
     * Creates a smart banner, makes the result container visible, and adds the banner to it. It
     * then loads a request that marks the listed devices as test devices.
     */
    private fun initAddView() {
        val adView = AdView(this)
        adView.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        adView.adSize = AdSize.SMART_BANNER
        (findViewById(R.id.rel_layout_result_add) as LinearLayout).visibility = View.VISIBLE
        (findViewById(R.id.rel_layout_result_add) as LinearLayout).addView(adView)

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
        // Any exception from loadAd is printed rather than thrown, so a failed ad load does not
        // stop the activity.
        try {
            adView.loadAd(adRequest)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
