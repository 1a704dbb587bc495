package net.dalrolix.world.numberbook.activities.ui.fragments

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.sdsmdg.tastytoast.TastyToast
import com.cydelia.dollarprice.apis_connections.CommandTypes

import net.dalrolix.world.numberbook.activities.ui.LoginActivity
import net.dalrolix.world.numberbook.activities.ui.NewResultActivity
import net.dalrolix.world.numberbook.activities.ui.SpecialUserSearchResult
import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.hbb20.CountryCodePicker
import net.dalrolix.world.numberbook.activities.ui.utils.DataEncryption
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.dalrolix.world.numberbook.activities.ui.utils.Utils
import net.dalrolix.world.numberbook.activities.ui.webservices.BusinessController
import net.dalrolix.world.numberbook.activities.ui.webservices.BusinessControllerCallback
import net.cydelia.kwaitcaller.R

import org.json.JSONObject

/**
 * Tab 0: looks a typed number up on the server and opens the special-user screen or the list of
 * names it is saved under.
 */
class SearchByNumber : Fragment(), BusinessControllerCallback {

    private var ccp: CountryCodePicker? = null
    private var etNumber: EditText? = null
    private var progressDialog: MaterialDialog? = null
    private var number = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.fragment_search_by_number, container, false)
        ccp = view.findViewById(R.id.ccp_search)
        etNumber = view.findViewById(R.id.et_search_number)
        view.findViewById<Button>(R.id.btn_search_number).setOnClickListener { prepareSearchRequest() }
        return view
    }

    private fun prepareSearchRequest() {
        number = etNumber!!.text.toString().trim()
        if (number.isEmpty()) {
            Toast.makeText(context, getString(R.string.num_missed), Toast.LENGTH_LONG).show()
            return
        }
        if (!Utils.haveNetworkConnection(context!!)) {
            TastyToast.makeText(context, getString(R.string.check_your_connection), TastyToast.LENGTH_LONG, TastyToast.ERROR).show()
            return
        }
        val jsonObject = JSONObject()
        // Same request as the call receivers' search.
        if (MyPreferenceManager.getFromSharedPreferences(context!!, Constants.PACKAGE_ID) != "1") {
            jsonObject.put("mobUserId", MyPreferenceManager.getFromSharedPreferences(context!!, Constants.byNumberId))
        } else {
            jsonObject.put("mobUserId", "")
        }
        jsonObject.put("countryId", ccp!!.selectedCountryNameCode)
        jsonObject.put("phoneNo", number)
        jsonObject.put("token", MyPreferenceManager.getFromSharedPreferences(context!!, Constants.RTOKEN))
        jsonObject.put("countryKey", ccp!!.selectedCountryCode)
        progressDialog = MaterialDialog.Builder(context!!).content(R.string.please_wait).progress(true, 0).show()
        BusinessController.getInstance(context!!).sendSearchData(context!!, DataEncryption.encrypt(jsonObject.toString()), this)
    }

    override fun onRequestFinished(commandType: CommandTypes, responseData: Any) {
        progressDialog?.dismiss()
        val ctx = context ?: return
        val reply = JSONObject(DataEncryption.decrypt(responseData as String))
        Log.e("search response", reply.toString())
        val code = reply.getString("code")
        if (code == "200") {
            val result = reply.getJSONObject("result")
            if (result.has("packType")) {
                val intent = Intent(ctx, SpecialUserSearchResult::class.java)
                intent.putExtra("id", result.getString("userId"))
                intent.putExtra("name", result.getJSONArray("contName").optString(0))
                intent.putExtra("number", result.getString("fullPhone"))
                intent.putExtra("job", result.getString("jobTitle"))
                intent.putExtra("email", result.getString("advEmail"))
                intent.putExtra("gender", result.getString("advGender"))
                intent.putExtra("photos", result.getString("photoStr"))
                startActivity(intent)
            } else if (result.has("contResult")) {
                val intent = Intent(ctx, NewResultActivity::class.java)
                intent.putExtra("names", result.getJSONArray("contResult").toString())
                intent.putExtra("number", result.optString("fullPhone", number))
                startActivity(intent)
            }
        } else if (code == "4000" && reply.getString("result") == "No session") {
            LoginActivity.loginAgain(ctx)
            activity?.finish()
        }
    }

    override fun onWsError(commandType: CommandTypes, error: String) {
        progressDialog?.dismiss()
        Log.e("Error", error)
        val ctx = context ?: return
        TastyToast.makeText(ctx, getString(R.string.error_server), TastyToast.LENGTH_LONG, TastyToast.ERROR).show()
    }
}
