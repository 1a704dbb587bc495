/*
 * Sells three subscription packages through the anjlab BillingProcessor, then records the purchase
 * locally and reports it to the backend. onCreate builds the processor with this activity as its
 * handler and wires the three buttons to onClick, which starts a subscription flow. The purchase
 * screen's result comes back through onActivityResult into bp, which answers through the
 * IBillingHandler methods. A purchase is mapped to a package number and stored in shared
 * preferences. prepareUpgrade then builds an encrypted request and shows a blocking progress
 * dialog, and sendUpgradeRequest's callback dismisses that dialog and acts on the server's
 * response code.
 */
package net.dalrolix.world.numberbook.activities.ui

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.TransactionDetails
import com.sdsmdg.tastytoast.TastyToast
import com.cydelia.dollarprice.apis_connections.CommandTypes
import com.yarolegovich.lovelydialog.LovelyStandardDialog

import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.utils.DataEncryption
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.dalrolix.world.numberbook.activities.ui.utils.Utils
import net.dalrolix.world.numberbook.activities.ui.webservices.ApisCallback
import net.dalrolix.world.numberbook.activities.ui.webservices.BusinessController
import net.cydelia.kwaitcaller.R

import org.json.JSONObject

class BillingActivity : AppCompatActivity(), BillingProcessor.IBillingHandler, View.OnClickListener {

    /**
     * Created in onCreate; onActivityResult returns early when it is still null.
     */
    var bp: BillingProcessor? = null
    /**
     * Shown by prepareUpgrade and dismissed in both sendUpgradeRequest callbacks; null until the
     * first upgrade request.
     */
    private var progressDialog: MaterialDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_billing)

        // Passing this as the handler routes purchase, error and initialization events back to
        // this activity; initialize is called only after the buttons are wired.
        bp = BillingProcessor(this, Constants.APP_BILLING_CERTIFICATE, this)


        findViewById<Button>(R.id.btn_package1).setOnClickListener(this)
        findViewById<Button>(R.id.btn_package2).setOnClickListener(this)
        findViewById<Button>(R.id.btn_package3).setOnClickListener(this)

        bp?.initialize()
    }

    /**
     * Matches the clicked view by reference against each package button looked up by id; any other
     * view does nothing. Each branch checks connectivity first and returns with an error toast
     * when offline, so no purchase flow opens.
     */
    override fun onClick(p0: View?) {
        if (p0 == findViewById<Button>(R.id.btn_package1)) {
            if (!Utils.haveNetworkConnection(this)) {
                TastyToast.makeText(this, this.getString(R.string.check_your_connection), TastyToast.LENGTH_LONG, TastyToast.ERROR).show()
                return
            }
            // Launches the purchase flow for the monthly product; the outcome reaches this
            // activity through onActivityResult.
            bp?.subscribe(this, Constants.monthlyPakage)
        } else if (p0 == findViewById<Button>(R.id.btn_package2)) {
            if (!Utils.haveNetworkConnection(this)) {
                TastyToast.makeText(this, this.getString(R.string.check_your_connection), TastyToast.LENGTH_LONG, TastyToast.ERROR).show()
                return
            }
            bp?.subscribe(this, Constants.halfYearPackage)
        } else if (p0 == findViewById<Button>(R.id.btn_package3)) {
            if (!Utils.haveNetworkConnection(this)) {
                TastyToast.makeText(this, this.getString(R.string.check_your_connection), TastyToast.LENGTH_LONG, TastyToast.ERROR).show()
                return
            }
            bp?.subscribe(this, Constants.yearlyPackage)
        }
    }


    /**
     * Maps the product id to a package number: monthlyPakage gives "2", halfYearPackage "3" and
     * yearlyPackage "4". Each branch stores that number under recentUpgradedPackage and
     * PACKAGE_ID, sets InFillingData to "true" and sends the upgrade. An unknown id only logs and
     * sends nothing.
     */
    override fun onProductPurchased(productId: String, details: TransactionDetails?) {
        Log.e("payment success", productId)
        if (productId == Constants.monthlyPakage) {
            MyPreferenceManager.saveToSharedPreferences(this@BillingActivity, Constants.recentUpgradedPackage, "2")
            MyPreferenceManager.saveToSharedPreferences(this@BillingActivity, Constants.PACKAGE_ID, "2")
            MyPreferenceManager.saveToSharedPreferences(this@BillingActivity, Constants.InFillingData, "true")
            MyPreferenceManager.saveToSharedPreferences(this@BillingActivity, Constants.recentUpgradedPackage, "2")
            prepareUpgrade("2")
        } else if (productId == Constants.halfYearPackage) {
            MyPreferenceManager.saveToSharedPreferences(this@BillingActivity, Constants.recentUpgradedPackage, "3")
            MyPreferenceManager.saveToSharedPreferences(this@BillingActivity, Constants.PACKAGE_ID, "3")
            MyPreferenceManager.saveToSharedPreferences(this@BillingActivity, Constants.InFillingData, "true")
            MyPreferenceManager.saveToSharedPreferences(this@BillingActivity, Constants.recentUpgradedPackage, "3")
            prepareUpgrade("3")
        } else if (productId == Constants.yearlyPackage) {
            MyPreferenceManager.saveToSharedPreferences(this@BillingActivity, Constants.recentUpgradedPackage, "4")
            MyPreferenceManager.saveToSharedPreferences(this@BillingActivity, Constants.PACKAGE_ID, "4")
            MyPreferenceManager.saveToSharedPreferences(this@BillingActivity, Constants.InFillingData, "true")
            MyPreferenceManager.saveToSharedPreferences(this@BillingActivity, Constants.recentUpgradedPackage, "4")
            prepareUpgrade("4")
        }
    }

    /**
     * Builds the request from the stored user id (byNumberId) and token (RTOKEN). For a half-year
     * purchase the plain text is {"userId":…,"packType":"3","token":…}, and the whole string is
     * encrypted before sending. The dialog is shown before the call, so the callbacks must dismiss
     * it.
     */
    private fun prepareUpgrade(packageNo: String) {
        val userId = MyPreferenceManager.getFromSharedPreferences(this@BillingActivity, Constants.byNumberId)
        val token = MyPreferenceManager.getFromSharedPreferences(this@BillingActivity, Constants.RTOKEN)
        val jsonObject = JSONObject()
        jsonObject.put("userId", userId)
        jsonObject.put("packType", packageNo)
        jsonObject.put("token", token)
        val mStringJsonObject = jsonObject.toString()
        val encryptedStringJsonObject = DataEncryption.encrypt(mStringJsonObject)
        // Indeterminate and not cancelable, so the screen stays blocked until a callback dismisses
        // it.
        progressDialog = MaterialDialog.Builder(this@BillingActivity)
                .content(R.string.please_wait)
                .progress(true, 0)
                .cancelable(false)
                .show()
        sendUpgradeRequest(encryptedStringJsonObject)
    }

    private fun sendUpgradeRequest(encryptedStringJsonObject: String) {
        // The callback runs on the server reply; the payload is already encrypted, and the reply
        // is decrypted here.
        BusinessController.getInstance(this@BillingActivity).newUpgrade(this@BillingActivity, encryptedStringJsonObject, object : ApisCallback {
            override fun onConnectionSuccess(commandType: CommandTypes, responseData: String) {
                progressDialog?.dismiss()
                Log.e("response", DataEncryption.decrypt(responseData))
                // The reply must decrypt to JSON that carries a "code" string field.
                val strDecryptedResult = DataEncryption.decrypt(responseData)
                val mJsonObject = JSONObject(strDecryptedResult)
                val code = mJsonObject.getString("code")
                // "200" shows the success dialog; "4001", "4000" and "4002" show error toasts; any
                // other code shows nothing beyond the dismissed progress dialog.
                if (code == "200") {
                    LovelyStandardDialog(this@BillingActivity, LovelyStandardDialog.ButtonLayout.VERTICAL)
                            .setTopColorRes(R.color.green_color)
                            .setButtonsColorRes(R.color.green_color)
                            .setIcon(R.mipmap.membership_pro)
                            .setTitle(R.string.Congratulations)
                            .setMessage(R.string.you_are_now_premium)
                            .setPositiveButton(android.R.string.ok) {
                                // OK closes this screen and opens SoecialUserSearchActivity.
                                finish()
                                startActivity(Intent(this@BillingActivity, SoecialUserSearchActivity::class.java))
                            }
                            .show()
                } else if (code == "4001") {

                    Log.e("error ", "validation error")
                    TastyToast.makeText(this@BillingActivity, "validation error", TastyToast.LENGTH_LONG, TastyToast.ERROR).show()
                } else if (code == "4000") {

                    Log.e("error ", "session error")
                    TastyToast.makeText(this@BillingActivity, "no session", TastyToast.LENGTH_LONG, TastyToast.ERROR).show()
                } else if (code == "4002") {
                    Log.e("error ", "unexpected error")
                    TastyToast.makeText(this@BillingActivity, "unexpected error", TastyToast.LENGTH_LONG, TastyToast.ERROR).show()
                }
            }

            // A transport failure only dismisses the dialog and logs; the user sees no message,
            // although the preferences were already updated in onProductPurchased.
            override fun onServerError(commandType: CommandTypes, error: String) {
                progressDialog?.dismiss()
                Log.e("Error", error)
            }

        })
    }

    /**
     * errorCode is not used; a message is shown only when a Throwable is supplied.
     */
    override fun onBillingError(errorCode: Int, error: Throwable?) {
        if (error != null) {
            Toast.makeText(this, error.message.toString(), Toast.LENGTH_LONG).show()
            Log.e("payment failed", error.message.toString())

        }
    }

    /**
     * Nothing is done once billing is ready.
     */
    override fun onBillingInitialized() {

    }

    /**
     * Restored purchase history triggers no local update.
     */
    override fun onPurchaseHistoryRestored() {

    }

    /**
     * bp must see the purchase flow's result so it can complete the purchase and call
     * onProductPurchased or onBillingError.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent) {
        if (bp == null) return

        // Pass on the activity result to the helper for handling
        if (!bp!!.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so pass it on to the superclass
            super.onActivityResult(requestCode, resultCode, data)
        }

    }


}
