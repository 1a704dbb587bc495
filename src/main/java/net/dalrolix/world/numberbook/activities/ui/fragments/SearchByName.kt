package net.dalrolix.world.numberbook.activities.ui.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.telephony.TelephonyManager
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

import java.util.Locale

import net.dalrolix.world.numberbook.activities.ui.LoginActivity
import net.dalrolix.world.numberbook.activities.ui.SearchByNameResult
import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.utils.DataEncryption
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.dalrolix.world.numberbook.activities.ui.utils.Utils
import net.dalrolix.world.numberbook.activities.ui.webservices.ApisCallback
import net.dalrolix.world.numberbook.activities.ui.webservices.BusinessController
import net.cydelia.kwaitcaller.R

import org.json.JSONObject

/**
 * Tab 1: finds the numbers saved under a name and lists them in SearchByNameResult.
 */
class SearchByName : Fragment() {

    private var etName: EditText? = null
    private var progressDialog: MaterialDialog? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.fragment_search_by_name, container, false)
        etName = view.findViewById(R.id.et_search_name)
        view.findViewById<Button>(R.id.btn_search_name).setOnClickListener { prepareSearchRequest() }
        return view
    }

    private fun prepareSearchRequest() {
        val name = etName!!.text.toString().trim()
        if (name.isEmpty()) {
            Toast.makeText(context, getString(R.string.name_missed), Toast.LENGTH_LONG).show()
            return
        }
        if (!Utils.haveNetworkConnection(context!!)) {
            TastyToast.makeText(context, getString(R.string.check_your_connection), TastyToast.LENGTH_LONG, TastyToast.ERROR).show()
            return
        }
        val tMgr = context!!.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val jsonObject = JSONObject()
        jsonObject.put("name", name)
        jsonObject.put("token", MyPreferenceManager.getFromSharedPreferences(context!!, Constants.RTOKEN))
        jsonObject.put("userId", MyPreferenceManager.getFromSharedPreferences(context!!, Constants.byNumberId))
        jsonObject.put("countryId", tMgr.simCountryIso)
        jsonObject.put("langId", Locale.getDefault().language)
        progressDialog = MaterialDialog.Builder(context!!).content(R.string.please_wait).progress(true, 0).show()

        BusinessController.getInstance(context!!).searchByName(context!!, DataEncryption.encrypt(jsonObject.toString()), object : ApisCallback {
            override fun onConnectionSuccess(commandType: CommandTypes, responseStr: String) {
                progressDialog?.dismiss()
                val ctx = context ?: return
                val reply = JSONObject(DataEncryption.decrypt(responseStr))
                Log.e("search response", reply.toString())
                val code = reply.getString("code")
                if (code == "200") {
                    val intent = Intent(ctx, SearchByNameResult::class.java)
                    intent.putExtra("data", reply.getJSONArray("result").toString())
                    intent.putExtra("name", name)
                    startActivity(intent)
                } else if (code == "4000" && reply.getString("result") == "No session") {
                    LoginActivity.loginAgain(ctx)
                    activity?.finish()
                } else {
                    TastyToast.makeText(ctx, getString(R.string.no_data_found), TastyToast.LENGTH_LONG, TastyToast.INFO).show()
                }
            }

            override fun onServerError(commandType: CommandTypes, responseStr: String) {
                progressDialog?.dismiss()
                Log.e("Error", responseStr)
            }
        })
    }
}
