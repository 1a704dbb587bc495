/*
 * Lists name entries from a JSON array in a RecyclerView and lets the user report a name in
 * exchange for points, which are kept as a string in shared preferences. Closing the interstitial
 * ad adds one point and shows a balance dialog, and a granted rewarded video also adds one point.
 * Reporting is offered only when PACKAGE_ID is "1" and needs at least five points. A report tap
 * opens the report form and shows the interstitial at once, so closing that ad adds a point before
 * the report is sent. Submitting builds a JSON body, encrypts it with DataEncryption, sends it
 * through BusinessController, and takes three points off when the reply code is "200".
 */
package net.dalrolix.world.numberbook.activities.ui.adapters

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.cydelia.dollarprice.apis_connections.CommandTypes
import com.yarolegovich.lovelydialog.LovelyStandardDialog

import java.util.Locale

import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.utils.DataEncryption
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.dalrolix.world.numberbook.activities.ui.webservices.ApisCallback
import net.dalrolix.world.numberbook.activities.ui.webservices.BusinessController
import net.cydelia.kwaitcaller.R

import org.json.JSONArray
import org.json.JSONObject

/**
 * Each namesList element is read with getString for "name" and "count", and for reports also
 * "nameId", so a missing key makes org.json throw JSONException; mContext serves inflation,
 * preferences, dialogs and ad creation alike.
 */
class ResultAdapter(internal var mContext: Context, internal var namesList: JSONArray) : RecyclerView.Adapter<ResultAdapter.ViewHolder>(), RewardedVideoAdListener {
    private val mInflater: LayoutInflater
    private lateinit var mInterstitialAd: InterstitialAd
    private val mRewardedVideoAd: RewardedVideoAd
    /**
     * Set by onRewarded and read by onRewardedVideoAdClosed to decide whether the balance dialog
     * appears.
     */
    var isRewarded = false


    /**
     * Both ads start loading here so one may be ready by the first tap; the interstitial listener
     * below is where points are credited.
     */
    init {
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(mContext)
        mRewardedVideoAd.loadAd("YOUR_REWARDED_AD_UNIT_ID", AdRequest.Builder().build());
        mRewardedVideoAd.setRewardedVideoAdListener(this)
        this.mInflater = LayoutInflater.from(mContext)
        this.mInterstitialAd = InterstitialAd(mContext)
        mInterstitialAd.adUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID"
        // Only this first request registers the listed test devices; the reload after each close
        // uses a plain request.
        mInterstitialAd.loadAd(AdRequest.Builder()
                .addTestDevice("D68A4A99B4D98631844CC6CA166EBE66")
                .addTestDevice("2162DE1B8D3C7FF93D7DDD34727D8CB5")
                .addTestDevice("F2F8BBA3A4952FBFAC3A61A9124F8755")
                .addTestDevice("A3D4333C6FD684CB3F2753B6CA917D13")
                .addTestDevice("9B921A7EA31D97B3AB71ED74410A7C40")
                .addTestDevice("30E726BB88FF897DD457F271B7C61A70")
                .addTestDevice("88A592334698054109F4815805551353")
                .addTestDevice("D35B3959CC200AA2B1096C2FA6FFAAB5")
                .addTestDevice("6837D218F85CDF72E09C9A73FEF83C70")
                .build())
        mInterstitialAd.setAdListener(object : AdListener() {
            override fun onAdClosed() {
                super.onAdClosed()
                // An empty value means no points yet, so the first close stores "1"; otherwise "4"
                // is parsed and saved back as "5".
                var points:String= MyPreferenceManager.getFromSharedPreferences(mContext, Constants.points)
                if (points==""){
                    MyPreferenceManager.saveToSharedPreferences(mContext,Constants.points,"1")
                }else{
                    var convertedPoints=points.toInt()+1
                    Log.e("points",convertedPoints.toString())
                    points=convertedPoints.toString()
                    MyPreferenceManager.saveToSharedPreferences(mContext,Constants.points,points)
                }
                // showReward reads the balance back from preferences, so it has to run after the
                // save above.
                showReward()
                // An interstitial shows once; the next one is loaded for the later earn and report taps.
                mInterstitialAd.loadAd(AdRequest.Builder().build())
            }
        })

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = mInflater.inflate(R.layout.result_custom_row, parent, false)
        val viewHolder = ViewHolder(itemView)
        return viewHolder
    }

    override fun onBindViewHolder(holder: ResultAdapter.ViewHolder, position: Int) {

        val namesObj:JSONObject=namesList.getJSONObject(position)
        val name =namesObj.getString("name")
        val count =namesObj.getString("count")

        // Only a row with count "99999" at position 0 gets the imgFromDalilk badge; a "99999" row
        // at any other position shows neither badge nor report link.
        if (count.equals("99999")&&position==0){
            Log.e("namecount","$name  $count $position")
            holder.imgFromDalilk.visibility=View.VISIBLE
            holder.tvReport!!.visibility=View.INVISIBLE

        }else{
            // Reset on every bind because holders are reused for other rows.
            holder.imgFromDalilk.visibility=View.INVISIBLE

        }
        // This block sets tvReport on every bind and so decides its final state: hidden unless
        // PACKAGE_ID is "1", and hidden for any "99999" row even then.
        if (MyPreferenceManager.getFromSharedPreferences(mContext, Constants.PACKAGE_ID) != "1") {
            holder.tvReport!!.visibility = View.INVISIBLE
            Log.e("invisible","$name  $count $position")

        } else {
            if (count.equals("99999")){
                holder.tvReport!!.visibility=View.INVISIBLE
            }else{
                holder.tvReport!!.visibility = View.VISIBLE
                Log.e("visible","$name  $count $position")

            }

        }
        holder.tvedName.text=name
    }

    /**
     * One row per array element, so an empty array shows an empty list.
     */
    override fun getItemCount(): Int {
        return namesList.length()
    }

    /**
     * Inner so the click handler can reach the adapter's context, interstitial and dialogs.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        internal var tvedName: TextView
        internal var tvReport: TextView?
        internal var imgFromDalilk:ImageView

        init {
            tvedName = itemView.findViewById(R.id.tv_blocked_name) as TextView
            tvReport = itemView.findViewById(R.id.result_edit) as TextView?
            imgFromDalilk=itemView.findViewById(R.id.from_dalilk) as ImageView
            // The listener is attached once when the holder is created, and adapterPosition is
            // read at tap time, so it follows whichever row is currently bound.
            tvReport!!.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            if (view == tvReport) {
                // Taps do nothing unless PACKAGE_ID is "1"; a balance of "5" opens the report
                // form, while "4" or an empty value opens the earn-points dialog.
                if (MyPreferenceManager.getFromSharedPreferences(mContext, Constants.PACKAGE_ID) == "1") {
                    var points:String= MyPreferenceManager.getFromSharedPreferences(mContext, Constants.points)
                    if (points!="") {
                        if (points.toInt()>=5) {
                            // The form opens first and the interstitial is shown over it; closing
                            // the ad adds a point and shows the balance dialog, while the form
                            // stays open for submission.
                            showDialog(adapterPosition)
                            mInterstitialAd.show()
                        }else{
                            showPointsDialog()
                        }
                    }else{
                        showPointsDialog()
                    }
                }
            }
        }
    }

    /**
     * Its only button shows the interstitial, whose close adds one point through the listener set
     * in init.
     */
    private fun showPointsDialog() {
        LovelyStandardDialog(mContext, LovelyStandardDialog.ButtonLayout.VERTICAL)
                .setTopColorRes(R.color.green_color).setButtonsColorRes(R.color.green_color)
                .setIcon(R.drawable.earning)
                .setTitle(R.string.earn_points).setMessage(R.string.minimum_points)
                .setPositiveButton(mContext.getString(R.string.earn_points)) { mInterstitialAd.show()  }
                .show()
    }

    /**
     * The position is captured when the form opens, and the submit handler uses that same position
     * for both the shown name and the reported nameId; the dialog ends up cancelable because
     * setCancelable(true) runs before show.
     */
    fun showDialog(position:Int) {
        val dialog = Dialog(mContext)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.report_dialog)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val etReportedWord = dialog.findViewById(R.id.et_panned_word) as EditText
        val etNewName = dialog.findViewById(R.id.et_new_name) as EditText
        val btn = dialog.findViewById(R.id.submit_report) as Button
        val tv = dialog.findViewById(R.id.tv_full_name) as TextView
        tv.text=namesList.getJSONObject(position).getString("name")
        // Both fields are passed as typed, empty text included, and the dialog closes without
        // waiting for the server reply.
        btn.setOnClickListener {
            prepareReportRequest(etReportedWord.text.toString(), etNewName.text.toString(),position)
            dialog.dismiss()
        }
        dialog.setCancelable(true)
        dialog.show()
    }

    /**
     * The balance is appended to the text already in the layout, so a balance of "6" turns that
     * text into the original text followed by " 6".
     */
    fun showReward(){
        val dialog = Dialog(mContext)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.congrats_for_points_dialug)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val tv = dialog.findViewById(R.id.your_balance_is) as TextView
        val points= MyPreferenceManager.getFromSharedPreferences(mContext, Constants.points)
        tv.text =tv.text.toString()+" "+points.toInt().toString()
        dialog.setCancelable(true)
        dialog.show()
    }

    /**
     * userId comes from the byNumberId preference and token from RTOKEN; langId is the default
     * locale's language code, such as "en". The whole object is serialized and encrypted as a
     * single string.
     */
    private fun prepareReportRequest(word: String, newName: String, adapterPosition: Int) {
        Log.e("report", "action")
        val byNumber_id=MyPreferenceManager.getFromSharedPreferences(mContext,Constants.byNumberId)
        // nameId comes from the same row object that onBindViewHolder displayed.
        val nameId= namesList.getJSONObject(adapterPosition).getString("nameId")
        val token=MyPreferenceManager.getFromSharedPreferences(mContext,Constants.RTOKEN)
        val jsonObject2Send = JSONObject()
        jsonObject2Send.put("userId",byNumber_id)
        jsonObject2Send.put("nameId",nameId)
        jsonObject2Send.put("token",token)
        // contName carries the user's suggested name, and pannWord carries the word the user
        // entered to remove.
        jsonObject2Send.put("contName",newName)
        jsonObject2Send.put("pannWord",word)
        val currentLocale=Locale.getDefault()
        jsonObject2Send.put("langId",currentLocale.language)
        val jsonObjStr = jsonObject2Send.toString()
        val encryptedStringJsonObject = DataEncryption.encrypt(jsonObjStr)
        sendReportRequest(encryptedStringJsonObject)

    }

    /**
     * Server errors are only logged. A successful reply is decrypted and parsed as JSON, and only
     * code "200" shows the confirmation and deducts points; any other code has no visible effect.
     */
    private fun sendReportRequest(encryptedStringJsonObject: String) {
        BusinessController.getInstance(mContext).reporting(mContext, encryptedStringJsonObject, object : ApisCallback {
            override fun onServerError(commandType: CommandTypes, responseStr: String) {
                Log.e("Error",responseStr)
            }

            override fun onConnectionSuccess(commandType: CommandTypes, serviceDataRes: String) {
                Log.e("response",DataEncryption.decrypt(serviceDataRes))
                val decryptedRes= DataEncryption.decrypt(serviceDataRes)

                val callResponse = JSONObject(decryptedRes)
                Log.e("call response",callResponse.toString())
                var respCode = callResponse.getString("code")
                if (respCode=="200") {
                    Log.e("success","success")
                    val builder =
                            AlertDialog.Builder(mContext)
                    // Display a message on alert dialog
                    builder.setMessage(mContext.getString(R.string.reported))

                    // Set the alert dialog yes button click listener
                    builder.setPositiveButton(mContext.getString(R.string.ok)) { dialog, which ->
                    }

                    val dialog: AlertDialog = builder.create()
                    dialog.show()

                    // Each accepted report costs three points
                    var points:String= MyPreferenceManager.getFromSharedPreferences(mContext, Constants.points)
                   // For example, 5 points become "2". Exactly 3 points give 0, which is stored as
                   // an empty value so that later checks treat it as no points.
                   var newPoints=points.toInt()-3
                    if (newPoints!=0){
                        MyPreferenceManager.saveToSharedPreferences(mContext,Constants.points,newPoints.toString())

                    }else{
                        MyPreferenceManager.saveToSharedPreferences(mContext,Constants.points,"")

                    }
                }
                }

        })
    }

    /**
     * The balance dialog appears only when onRewarded has set isRewarded before the video closed.
     */
    override fun onRewardedVideoAdClosed() {
        if (isRewarded){
            Log.e("status","closed after completion")
            showReward()
        }else{
            Log.e("status","closed without completion")
        }
    }

    /**
     * Load failures, leaving the app, loading, opening and starting take no action here.
     */
    override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {
    }

    override fun onRewardedVideoAdLeftApplication() {
    }

    override fun onRewardedVideoAdLoaded() {
    }

    override fun onRewardedVideoAdOpened() {
    }

    /**
     * Credits one point with the same empty-means-none rule as the interstitial close, but shows
     * nothing itself; the balance dialog waits for onRewardedVideoAdClosed.
     */
    override fun onRewarded(rewardItem: RewardItem?) {
        isRewarded=true

        var points: String = MyPreferenceManager.getFromSharedPreferences(mContext, Constants.points)
        if (points == "") {
            MyPreferenceManager.saveToSharedPreferences(mContext, Constants.points, "1")
        } else {
            var convertedPoints = points.toInt() + 1
            Log.e("points", convertedPoints.toString())
            points = convertedPoints.toString()
            MyPreferenceManager.saveToSharedPreferences(mContext, Constants.points, points)
        }
    }

    override fun onRewardedVideoStarted() {
    }
}
