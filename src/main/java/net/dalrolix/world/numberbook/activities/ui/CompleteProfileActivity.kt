/*
 * Collects a user's profile details, optionally prefilled from intent extras, and submits them to
 * the server. onCreate fills the form from the launching intent. A click on the register button
 * reads the form into the fields, and prepareRegistrationRequest builds a JSON body, stores the
 * values in shared preferences, encrypts the body and hands it to sendProfileData, which calls
 * BusinessController.completeProfile. On code 200 the callback saves the returned token, package
 * and photo data plus the profile fields, marks the user as logged in and opens the search screen.
 * The progress dialog is shown after the request starts and is dismissed in either callback.
 */
package net.dalrolix.world.numberbook.activities.ui

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.sdsmdg.tastytoast.TastyToast
import com.cydelia.dollarprice.apis_connections.CommandTypes

import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.utils.DataEncryption
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.dalrolix.world.numberbook.activities.ui.utils.Utils
import net.dalrolix.world.numberbook.activities.ui.webservices.ApisCallback
import net.dalrolix.world.numberbook.activities.ui.webservices.BusinessController
import net.cydelia.kwaitcaller.R

import org.json.JSONObject

/**
 * The nullable profile fields are filled from the form in onClick and read again in the success
 * callback to save them once more.
 */
class CompleteProfileActivity : AppCompatActivity(),View.OnClickListener{

    /**
     * Assigned in prepareRegistrationRequest and dismissed by both server callbacks.
     */
    private lateinit var progressDialog :MaterialDialog
    var from :Intent?=null
    var sname :String ? = null
    var email :String?=null
    var company :String?=null
    var address :String?=null
    var gender :String?=null
    var job :String?=null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_complete_profile)
        from = intent

        // The form is prefilled only when the intent carries a name extra; otherwise it starts
        // empty and the gender buttons keep their layout defaults.
        if(from!!.hasExtra("name")){

            // An edit extra switches the screen to editing: the button reads save, and the welcome
            // text is hidden but still takes its space, since INVISIBLE is not GONE.
            if(from!!.hasExtra("edit")){
                val btn_complete_register=findViewById<Button>(R.id.btn_special_user_complete_register)
                btn_complete_register.text=getString(R.string.save)

                val tv_welcome=findViewById<TextView>(R.id.textView4)
                tv_welcome.visibility=View.INVISIBLE
            }
            // These locals shadow the class fields, so the fields stay null until onClick reads
            // the form. A value sent as the literal text "null" becomes an empty field here; for
            // example, an email extra of "null" shows as blank.
            val sname :String?=if(from!!.getStringExtra("name")=="null") ""
            else from!!.getStringExtra("name")

            val address=if(from!!.getStringExtra("address")=="null") ""
            else from!!.getStringExtra("address")

            val email :String?=if(from!!.getStringExtra("email")=="null") ""
            else from!!.getStringExtra("email")

            val job :String?=if(from!!.getStringExtra("job")=="null") ""
            else from!!.getStringExtra("job")

            val company :String?=if(from!!.getStringExtra("company")=="null") ""
            else from!!.getStringExtra("company")

            // Only "M" or "m" selects male; any other value, including a missing extra, selects
            // female.
            if(from!!.getStringExtra("gender")=="M" || from!!.getStringExtra("gender")=="m"){
                findViewById<RadioButton>(R.id.male).isChecked=true
            }else{
                findViewById<RadioButton>(R.id.female).isChecked=true

            }

            findViewById<EditText>(R.id.et_special_user_name).setText(sname)
            findViewById<EditText>(R.id.et_special_user_email).setText(email)
            findViewById<EditText>(R.id.et_special_user_job).setText(job)
            findViewById<EditText>(R.id.et_company).setText(company)
            findViewById<EditText>(R.id.et_address).setText(address)

        }

        findViewById<Button>(R.id.btn_special_user_complete_register).setOnClickListener(this)


    }

    override fun onClick(v: View?) {
        // Compares by reference with the looked-up button, so only that button starts a
        // submission.
        if(v==findViewById<Button>(R.id.btn_special_user_complete_register)){
            // Returns before the form is read when there is no network, so nothing is saved or
            // sent.
            if(!Utils.haveNetworkConnection(this)){
                TastyToast.makeText(this, getString(R.string.check_your_connection), TastyToast.LENGTH_LONG, TastyToast.ERROR).show()
                return
            }
           email=findViewById<EditText>(R.id.et_special_user_email).text.toString()
           company=findViewById<EditText>(R.id.et_company).text.toString()
            address=findViewById<EditText>(R.id.et_address).text.toString()

            val rg_gender=findViewById<RadioGroup>(R.id.rg_radio_group)

            // If no radio button is checked, the id differs from male and gender becomes "f".
            val isMale=rg_gender.checkedRadioButtonId==net.cydelia.kwaitcaller.R.id.male
            gender= if(isMale) "m" else "f"
            sname=findViewById<EditText>(R.id.et_special_user_name).text.toString()
            job=findViewById<EditText>(R.id.et_special_user_job).text.toString()
            // Only the name is required; an empty email, job, company or address is sent as an
            // empty string. The !! assertions below hold because each field was just set from
            // toString().
            if(sname!!.length==0){
                Toast.makeText(this, getString(R.string.name_missed), Toast.LENGTH_LONG).show()
                return
            }
            // Throws if the launching intent has no id extra, so this screen must be started with
            // one.
            val id :String =from!!.getStringExtra("id")
            val fullName :String=sname!!
            val userEmail : String=email!!
            val userGender :String = gender!!
            val userAddress :String= address!!
            val userJob :String=job!!
            val userCompany :String=company!!
             prepareRegistrationRequest(id, fullName, userEmail, userGender, userAddress, userJob, userCompany)

        }

    }

    private fun prepareRegistrationRequest(id :String,fullName :String,userEmail :String,userGender :String,userAddress:String,userJob:String,userCompany:String) {

        val jsonObject = JSONObject()
        jsonObject.put("userId", id)
        jsonObject.put("fullName", fullName)
        jsonObject.put("jobTitle", userJob)
        jsonObject.put("gender", userGender)
        jsonObject.put("company", userCompany)
        jsonObject.put("email", userEmail)
        jsonObject.put("address", userAddress)
        // The profile is written to preferences before the request is sent, so these values stay
        // even if the server rejects them; the success callback writes them again from the fields.
        MyPreferenceManager.saveToSharedPreferences(this, Constants.byNumberId, id)

        MyPreferenceManager.saveToSharedPreferences(this, Constants.NORMAL_USER_NAME, fullName)
        MyPreferenceManager.saveToSharedPreferences(this, Constants.byNumberAddress, userAddress)
        MyPreferenceManager.saveToSharedPreferences(this, Constants.byNumberGender, userGender)
        MyPreferenceManager.saveToSharedPreferences(this, Constants.byNumberEmail, userEmail)
        MyPreferenceManager.saveToSharedPreferences(this, Constants.byNumberJob, userJob)
        MyPreferenceManager.saveToSharedPreferences(this, Constants.byNumberCompany, userCompany)
        Log.e("jsonObject.toString()",jsonObject.toString())
        // The whole JSON is encrypted as one string, and the reply is decrypted with
        // DataEncryption.decrypt in the callback.
        val encrypted=DataEncryption.encrypt(jsonObject.toString())

        sendProfileData(encrypted)
        progressDialog = MaterialDialog.Builder(this)
                .content(R.string.please_wait)
                .progress(true, 0)
                .show()

    }

    private fun sendProfileData(encryptedJsonObject: String) {

        // Both callbacks dismiss the dialog first, so it closes on every server reply.
        BusinessController.getInstance(this).completeProfile(this,encryptedJsonObject,object: ApisCallback {
            override fun onServerError(commandType: CommandTypes, responseStr: String) {
                progressDialog.dismiss()
                TastyToast.makeText(this@CompleteProfileActivity, getString(R.string.error_server), TastyToast.LENGTH_LONG, TastyToast.ERROR).show()
            }

            override fun onConnectionSuccess(commandType: CommandTypes, responseData: String) {
                progressDialog.dismiss()

                // The reply must decrypt to JSON with a string code; a malformed reply makes the
                // JSONObject constructor or getString throw.
                val response=DataEncryption.decrypt(responseData)
                val jsonObj= JSONObject(response)
                val rescode=jsonObj.getString("code")
                // Codes are compared as strings: 200 saves the session and opens search, 4000 and
                // 4004 show error toasts, 4001 only logs, and any other code does nothing visible.
                if(rescode=="200"){

                    // token, pckgType and photoStr are read from result.res; a missing key throws
                    // before any preference in this branch is written.
                    val item=jsonObj.getJSONObject("result").getJSONObject("res")
                    MyPreferenceManager.saveToSharedPreferences(this@CompleteProfileActivity, Constants.RTOKEN,item.getString("token"))
                    MyPreferenceManager.saveToSharedPreferences(this@CompleteProfileActivity, Constants.PACKAGE_ID,item.getString("pckgType"))
                    MyPreferenceManager.saveToSharedPreferences(this@CompleteProfileActivity, Constants.USER_PHOTOS,item.getString("photoStr"))
                    MyPreferenceManager.saveToSharedPreferences(this@CompleteProfileActivity, Constants.LOGIN_TYPE, "number")
                    MyPreferenceManager.saveToSharedPreferences(this@CompleteProfileActivity, Constants.NORMAL_USER_NAME, sname)
                    MyPreferenceManager.saveToSharedPreferences(this@CompleteProfileActivity, Constants.byNumberAddress, address)
                    MyPreferenceManager.saveToSharedPreferences(this@CompleteProfileActivity, Constants.byNumberGender, gender)
                    MyPreferenceManager.saveToSharedPreferences(this@CompleteProfileActivity, Constants.byNumberEmail, email)
                    MyPreferenceManager.saveToSharedPreferences(this@CompleteProfileActivity, Constants.byNumberJob, job)
                    MyPreferenceManager.saveToSharedPreferences(this@CompleteProfileActivity, Constants.byNumberCompany, company)


                    // The logged flag is stored as the string "true". This activity is not
                    // finished here, so back returns to the form.
                    MyPreferenceManager.saveToSharedPreferences(this@CompleteProfileActivity, "logged","true")
                    startActivity(Intent(this@CompleteProfileActivity,SoecialUserSearchActivity::class.java))

                }else if(rescode=="4000"){
                    TastyToast.makeText(this@CompleteProfileActivity, "Database Error", TastyToast.LENGTH_LONG, TastyToast.ERROR).show()

                }
                else if(rescode=="4004"){
                    TastyToast.makeText(this@CompleteProfileActivity, getString(R.string.badword), TastyToast.LENGTH_LONG, TastyToast.ERROR).show()

                }else if(rescode=="4001"){
                    Log.e("validationError","validation error")

                }

            }
        })


    }


}
