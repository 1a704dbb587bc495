/*
 * Shows a congratulation screen once and then routes to the search screen. On the first visit it
 * stores firstTime as "first"; on later visits it starts the search screen at once, and onStop
 * finishes this activity whenever it leaves the foreground.
 */
package net.dalrolix.world.numberbook.activities.ui

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button

import com.crashlytics.android.Crashlytics

import io.fabric.sdk.android.Fabric

import net.cydelia.kwaitcaller.R

class CongratulatingActivity : AppCompatActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Fabric.with(this, Crashlytics())
        setContentView(R.layout.activity_congratulating)
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        val savedString = pref.getString("firstTime", "")
        // A stored "first" means the screen was seen before; the empty default on a fresh install
        // takes the else branch.
        if (savedString == "first") {
            val i = Intent(this, SoecialUserSearchActivity::class.java)
            startActivity(i)

        } else {
            val pref = PreferenceManager.getDefaultSharedPreferences(this)
            val editor = pref.edit()
            editor.putString("firstTime", "first").apply()
        }

        findViewById<Button>(R.id.btn_search_for_caller).setOnClickListener(this)
        findViewById<Button>(R.id.btn_earn_points).setOnClickListener(this)


    }

    override fun onClick(v: View?) {
        // Only the search button has a branch here; it also records firstTime so a later launch
        // skips this screen.
        when (v!!.id) {
            net.cydelia.kwaitcaller.R.id.btn_search_for_caller -> {
                val pref = PreferenceManager.getDefaultSharedPreferences(this)
                val editor = pref.edit()
                editor.putString("firstTime", "first").apply()
                val i = Intent(this, SoecialUserSearchActivity::class.java)
                startActivity(i)
                finish()
                return

            }
        }

    }

    /**
     * Finishing on every stop keeps this screen out of the back stack once another activity covers
     * it, including the one started from onCreate.
     */
    override fun onStop() {
        super.onStop()


            finish()


    }
}
