/*
 * Lets the user switch the incoming and outgoing options on or off and choose a toast position of
 * top, center or bottom. Every value is stored as a string through MyPreferenceManager. onCreate
 * may add a banner under the same package-id and upgrade-flag rule, binds the views, registers
 * this activity as the listener for both switches, and then calls setValuse to show the stored
 * values. Each switch change is saved at once and also shows or hides the position label and radio
 * group. The chosen position is saved only when back is pressed.
 */
package net.dalrolix.world.numberbook.activities.ui

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView

import com.crashlytics.android.Crashlytics
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

import io.fabric.sdk.android.Fabric

import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.cydelia.kwaitcaller.R

class SettingsActivity : AppCompatActivity(), CompoundButton.OnCheckedChangeListener {

    var toolbar : Toolbar? = null
    var allowOutcoing : Switch? = null
    var allowIncoming : Switch ? = null
    /**
     * Read in onBackPressed to find which position button is checked.
     */
    var radioGroup : RadioGroup? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Fabric.with(this, Crashlytics())
        setContentView(R.layout.activity_settings)

        val upgraded_flag = MyPreferenceManager.getFromSharedPreferences(this, Constants.recentUpgradedPackage)
        val packageid = MyPreferenceManager.getFromSharedPreferences(this, Constants.PACKAGE_ID)

        if (packageid == "1" && upgraded_flag == "") {
            initAddView()
        }

        toolbar = findViewById(R.id.tool_bar)
        setSupportActionBar(toolbar!!)
        supportActionBar!!.title = getString(R.string.settings)

        allowIncoming = findViewById(R.id.settings_allow_icoming)
        allowOutcoing = findViewById(R.id.settings_allow_outgoing)
        radioGroup = findViewById(R.id.radio_position)

        // Listeners are registered before setValuse runs, so if setValuse changes a switch's
        // checked state, onCheckedChanged fires and writes "true" back for that switch.
        allowOutcoing!!.setOnCheckedChangeListener(this)
        allowIncoming!!.setOnCheckedChangeListener(this)
        setValuse()

    }


    /**
     * Adds a smart-size banner to the container without changing the container's visibility, then
     * requests an ad; a load exception is printed and ignored.
     */
    private fun initAddView() {
        val adView = AdView(this)
        adView.adUnitId = "YOUR_SETTINGS_BANNER_AD_UNIT_ID"
        adView.adSize = AdSize.SMART_BANNER
        val linearLayout = findViewById(R.id.rel_layout_result_add) as LinearLayout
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
        try {
            adView.loadAd(testRequest)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Copies the stored incoming, outgoing and position values into the switches and radio
     * buttons.
     */
    private fun setValuse() {
        val incomingAllowed = MyPreferenceManager.getFromSharedPreferences(this, Constants.isIncomingAllowed())
        val outgoingAllowed = MyPreferenceManager.getFromSharedPreferences(this, Constants.isoutgoingAllowed)
        val position = MyPreferenceManager.getFromSharedPreferences(this, Constants.toastPosition)
        // An unset (empty) preference counts as enabled
        if (incomingAllowed == "true" || incomingAllowed == "") {
            allowIncoming!!.isChecked = true
        }

        if (outgoingAllowed == "true" || outgoingAllowed == "") {
            allowOutcoing!!.isChecked = true
        }

        // The position controls are hidden only when both values are exactly "false"; for example,
        // incoming "" with outgoing "false" leaves them visible, because empty counts as enabled.
        if (incomingAllowed == "false" && outgoingAllowed == "false" ) {
            val text = findViewById(R.id.textView18) as TextView
            text.visibility = View.INVISIBLE

            val rg = findViewById(R.id.radio_position) as RadioGroup

            rg.visibility = View.INVISIBLE
        } else {

            // Any value other than "top" or "bottom", including an unset one, checks the center
            // button.
            when (position) {
                "center" -> {
                    val rb = findViewById(R.id.center) as RadioButton
                    rb.isChecked = true
                }
                "top" -> {
                    val rb = findViewById(R.id.top) as RadioButton
                    rb.isChecked = true
                }
                "bottom" -> {
                    val rb = findViewById(R.id.bottom) as RadioButton
                    rb.isChecked = true
                }
                else -> {
                    val rb = findViewById(R.id.center) as RadioButton
                    rb.isChecked = true
                }
            }
        }
    }

    /**
     * Saves the changed switch as "true" or "false". Turning a switch on always shows the position
     * controls. Turning one off hides them only if the other switch's stored value is "false".
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if(buttonView == allowIncoming){

            if(isChecked){
                MyPreferenceManager.saveToSharedPreferences(
                        this,Constants.isIncomingAllowed(),"true")
                val text = findViewById(R.id.textView18) as TextView
                text.visibility = View.VISIBLE

                val rg = findViewById(R.id.radio_position) as RadioGroup

                rg.visibility = View.VISIBLE

            } else {
                MyPreferenceManager.saveToSharedPreferences(
                        this,Constants.isIncomingAllowed(),"false")
                // Reads the stored outgoing value rather than the switch, so an outgoing value
                // that was never saved ("") keeps the controls visible.
                val outgoingAllowed = MyPreferenceManager.getFromSharedPreferences(this, Constants.isoutgoingAllowed)
                if(outgoingAllowed == "false") {
                    val text = findViewById(R.id.textView18) as TextView
                    text.visibility = View.INVISIBLE

                    val rg = findViewById(R.id.radio_position) as RadioGroup

                    rg.visibility = View.INVISIBLE
                }
            }
        } else if (buttonView == allowOutcoing){

            if(isChecked){
                MyPreferenceManager.saveToSharedPreferences(this,Constants.isoutgoingAllowed,
                        "true")
                val text = findViewById(R.id.textView18) as TextView
                text.visibility = View.VISIBLE

                val rg = findViewById(R.id.radio_position) as RadioGroup

                rg.visibility = View.VISIBLE
            } else {
                MyPreferenceManager.saveToSharedPreferences(this,Constants.isoutgoingAllowed,
                        "false")
                // The same rule in mirror form: an incoming value that is empty or "true" keeps
                // the position controls visible.
                val incomingAllowed = MyPreferenceManager.getFromSharedPreferences(this, Constants.isIncomingAllowed())
                if(incomingAllowed == "false") {
                    val text = findViewById(R.id.textView18) as TextView
                    text.visibility = View.INVISIBLE

                    val rg = findViewById(R.id.radio_position) as RadioGroup

                    rg.visibility = View.INVISIBLE
                }
            }

        }
    }

    /**
     * Maps the checked button id to "top", "center" or "bottom" before finishing. If no button is
     * checked, nothing is written and the earlier position stays. The value is saved even while
     * the radio group is hidden.
     */
    override fun onBackPressed() {
        when(radioGroup!!.checkedRadioButtonId) {
            R.id.top -> MyPreferenceManager.saveToSharedPreferences(this,Constants.toastPosition,"top")

            R.id.center -> MyPreferenceManager.saveToSharedPreferences(this,Constants.toastPosition,"center")

            R.id.bottom -> MyPreferenceManager.saveToSharedPreferences(this,Constants.toastPosition,"bottom")
        }
        super.onBackPressed()
    }
}
