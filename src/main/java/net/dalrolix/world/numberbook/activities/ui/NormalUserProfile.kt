/*
 * Shows the signed-in user's profile: the stored name, a profile photo fetched from the server by
 * a numbered index, two tabs from ProfileViewPager, and either a banner ad or photo editing,
 * depending on the stored PACKAGE_ID. Changing the photo runs as a chain. A tap checks the network
 * and storage permission and opens the gallery, then onActivityResult hands the picked image to
 * setImages, which shrinks, saves and uploads it through resizeImages. After the multipart upload
 * succeeds, uploadPhotoNames sends the new index as encrypted JSON through
 * uploadPhotoNamesRequest. The USER_PHOTOS preference holds the current photo index shared by
 * these steps, and progressDialog is opened in resizeImages and closed by whichever callback ends
 * the chain.
 */
package net.dalrolix.world.numberbook.activities.ui

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.request.SimpleMultiPartRequest
import com.crashlytics.android.Crashlytics
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.sdsmdg.tastytoast.TastyToast
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.cydelia.dollarprice.apis_connections.CommandTypes
import com.yarolegovich.lovelydialog.LovelyStandardDialog

import io.fabric.sdk.android.Fabric

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.HashMap
import java.util.Locale

import kotlinx.android.synthetic.main.activity_normal_user.*

import net.dalrolix.world.numberbook.activities.ui.adapters.ProfileViewPager
import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.utils.DataEncryption
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.dalrolix.world.numberbook.activities.ui.utils.PathUtils
import net.dalrolix.world.numberbook.activities.ui.utils.Utils
import net.dalrolix.world.numberbook.activities.ui.webservices.APIConstants
import net.dalrolix.world.numberbook.activities.ui.webservices.ApisCallback
import net.dalrolix.world.numberbook.activities.ui.webservices.BusinessController
import net.dalrolix.world.numberbook.activities.ui.webservices.VolleySingleton
import net.cydelia.kwaitcaller.R

import org.json.JSONObject

/**
 * Handles its own taps in onClick, which tells the fab, the profile image and the edit-photo label
 * apart by comparing the clicked view.
 */
class NormalUserProfile: AppCompatActivity(), View.OnClickListener {
    private var toolbar: Toolbar? = null

    var context: Context? = null
    /**
     * Set in resizeImages to the index the new photo is saved and uploaded under, one above
     * oldPhoto.
     */
    var nextPhoto: Int? = null
    /**
     * Index read from USER_PHOTOS in resizeImages; stays null while no photo index was stored.
     */
    var oldPhoto: Int? = null
    /**
     * Shown in resizeImages and dismissed by the upload callbacks, each of which checks for null
     * and for a finishing activity first.
     */
    private var progressDialog: MaterialDialog? = null
    internal lateinit var viewpageradapter: ProfileViewPager
    var viewPager: ViewPager? = null
    var storgePermission = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /**
     * Request code for the gallery pick; onActivityResult acts only on results carrying this code.
     */
    private val CurrentImage = 10

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context = this
        Fabric.with(context, Crashlytics())
        setContentView(R.layout.activity_normal_user)
        // A PACKAGE_ID of "1" hides the edit-photo label and shows the banner ad; any other value
        // hides the fab instead.
        if(MyPreferenceManager.getFromSharedPreferences(context, Constants.PACKAGE_ID)!= "1"){
            fab.visibility = View.INVISIBLE
        }else{
            tv_edit_photo.visibility = View.INVISIBLE
            initAddView()
        }
        this.context = context
        toolbar = findViewById(R.id.tool_bar)
        toolbar?.setTitle(getString(R.string.profile))
        setSupportActionBar(toolbar)

        var name = MyPreferenceManager.getFromSharedPreferences(context, Constants.NORMAL_USER_NAME)
        // Photo taps are wired only for the non-"1" case, so with PACKAGE_ID "1" tapping the image
        // or label does nothing.
        if(MyPreferenceManager.getFromSharedPreferences(context, Constants.PACKAGE_ID)!= "1") {
            img_special_user_main.setOnClickListener(this)
            tv_edit_photo.setOnClickListener(this)
        }
        normal_user_name.setText(name)
        fab.setOnClickListener(this)

        var searchHistoryTitle: String = getString(R.string.search_history)
        var blockedNumbersTitle: String = getString(R.string.blocked_number_title)
        // The two titles label the tabs that setupWithViewPager builds from this adapter.
        viewpageradapter = ProfileViewPager(context, supportFragmentManager, searchHistoryTitle, blockedNumbersTitle)
        viewPager = findViewById<ViewPager>(R.id.viewPager)
        viewPager!!.setAdapter(viewpageradapter);
        var tabLayout = findViewById<TabLayout>(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);

        // Only number logins can edit details; the stored fields go to CompleteProfileActivity as
        // extras, with "edit" set to "1".
        if (MyPreferenceManager.getFromSharedPreferences(context, Constants.LOGIN_TYPE) == "number"){
            edit_profile.visibility = View.VISIBLE
            edit_profile.setOnClickListener {
                val i = Intent(this, CompleteProfileActivity::class.java)
                i.putExtra("id",MyPreferenceManager.getFromSharedPreferences(this, Constants.byNumberId))
                i.putExtra("name",MyPreferenceManager.getFromSharedPreferences(this, Constants.NORMAL_USER_NAME))
                i.putExtra("address", MyPreferenceManager.getFromSharedPreferences(this, Constants.byNumberAddress))
                i.putExtra("gender",MyPreferenceManager.getFromSharedPreferences(this, Constants.byNumberGender))
                Log.e("gender",MyPreferenceManager.getFromSharedPreferences(this, Constants.byNumberGender))
                i.putExtra("email",MyPreferenceManager.getFromSharedPreferences(this, Constants.byNumberEmail))
                i.putExtra("job",MyPreferenceManager.getFromSharedPreferences(this, Constants.byNumberJob))
                i.putExtra("company",MyPreferenceManager.getFromSharedPreferences(this, Constants.byNumberCompany))
                i.putExtra("edit","1")
                startActivity(i)
            }
        }
        // USER_PHOTOS holds the current photo index as text; the string "null" means no index was
        // ever stored.
        if(MyPreferenceManager.getFromSharedPreferences(context, Constants.USER_PHOTOS) != "null"){
            var photosIndex = MyPreferenceManager.getFromSharedPreferences(context, Constants.USER_PHOTOS)
            // Any numeric index (1, 12, ...) is loaded from the server. Anything else shows the
            // default icon.
            if(photosIndex.toIntOrNull() != null){
                var toDownload = photosIndex.toInt()
                // For user id 55 and index 3 the URL ends in "55-3.jpg"; Picasso's memory cache
                // and the disk cache are both skipped, so each visit fetches the file again.
                Picasso.with(context)
                        .load(APIConstants.imageRetrieveURL + MyPreferenceManager.getFromSharedPreferences(context, Constants.byNumberId)+"-"+toDownload+".jpg")
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
                        .into(img_special_user_main)
            }else{
                img_special_user_main.setImageResource(R.mipmap.normal_user)
            }

        }else{
            img_special_user_main.setImageResource(R.mipmap.normal_user)
        }

    }

    /**
     * Removes "<dpID>-<index>.jpg" from the server before the new file goes up; a reply with any
     * code continues to uploadPhoto, and only a server error ends the chain by closing the
     * progress dialog.
     */
    private fun deletePhotoFromServer(file: File, index: Int, dpID: String){
        BusinessController.getInstance(this).DeleteImage(this, dpID+"-"+index+".jpg", object : ApisCallback {
            override fun onConnectionSuccess(commandType: CommandTypes, json: String) {
                val json_ = JSONObject(json)
                Log.e("call response", json_.toString())
                var code = json_.getString("code")
                if (code == "200") {
                   uploadPhoto(file)
                } else {
                    uploadPhoto(file)
                }
            }

            override fun onServerError(commandType: CommandTypes, error: String) {
                Log.e("Error", error)
                if (progressDialog != null && !isFinishing) {
                    progressDialog!!.dismiss()
                }
            }

        })
    }


    /**
     * Builds a smart banner in code and adds it to rel_layout_result_add, which is made visible
     * first.
     */
    private fun initAddView() {

        var adView = AdView(this)
        adView.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        adView.adSize = AdSize.SMART_BANNER
        val layout = findViewById<View>(R.id.rel_layout_result_add) as LinearLayout
        layout.visibility = View.VISIBLE
        layout.addView(adView)

        // Test devices get test ads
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

        // A load failure is only printed, so onCreate carries on.
        try {
            adView.loadAd(adRequest)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onClick(view: View?) {
        if(view == fab){
            // With PACKAGE_ID other than "1" the dialog's OK opens the Play Store subscriptions
            // page; with "1" the fab opens BillingActivity.
            if(MyPreferenceManager.getFromSharedPreferences(this, Constants.PACKAGE_ID)!= "1"){
                LovelyStandardDialog(context, LovelyStandardDialog.ButtonLayout.VERTICAL)
                        .setTopColorRes(R.color.green_color)
                        .setButtonsColorRes(R.color.green_color)
                        .setIcon(R.mipmap.membership_pro)
                        .setTitle(R.string.already_premium)
                        .setMessage(R.string.goto_subscription)
                        .setPositiveButton(android.R.string.ok, View.OnClickListener {
                            val i = Intent(Intent.ACTION_VIEW )
                            i.data = Uri.parse("https://play.google.com/store/account/subscriptions")
                            startActivity(i)
                        })
                        .setNegativeButton(getString(R.string.cancel), View.OnClickListener {  })
                        .show()
            }else {
                val intent = Intent(context, BillingActivity::class.java)
                startActivity(intent)
            }
        }else if(view == img_special_user_main){
            // Without a connection the photo chain stops here, before the permission check.
            if (!Utils.haveNetworkConnection(this)) {
                TastyToast.makeText(this, getString(R.string.check_your_connection), TastyToast.LENGTH_LONG, TastyToast.ERROR).show()
                return

            }

            // When permission is missing, checkStoragePermission requests it and returns false, so
            // this tap does not open the gallery.
            if(checkStoragePermission(storgePermission)) {
                imageChooser()
            }
        }else if(view  == tv_edit_photo){
            if (!Utils.haveNetworkConnection(this)) {
                TastyToast.makeText(this, getString(R.string.check_your_connection), TastyToast.LENGTH_LONG, TastyToast.ERROR).show()
                return

            }

            if(checkStoragePermission(storgePermission)) {
                imageChooser()
            }
        }

    }

    private fun imageChooser() {

        // ACTION_PICK with an image MIME type lets the user choose any image; the result returns
        // to onActivityResult under CurrentImage.
        val galleryIntent = Intent(Intent.ACTION_PICK)
        galleryIntent.type = "image/*"
        startActivityForResult(galleryIntent, CurrentImage)

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick does not return RESULT_OK, so the shown photo and USER_PHOTOS stay
        // unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == CurrentImage) {
                setImages(data, img_special_user_main, 0)
            }
        }
    }

    private fun setImages(data: Intent?, imageView: ImageView, requestCode: Int) {

        try {
            // The content Uri of the picked image; use closes the opened stream even if decoding
            // throws.
            val capturedFile = data?.data

            PathUtils.getPath(this, capturedFile!!)
            var bitmap = this.contentResolver.openInputStream(capturedFile).use { BitmapFactory.decodeStream(it) }
            Log.e("original Image", bitmap.width.toString())
            // resizeImages also saves and uploads the file, so showing the bitmap and starting the
            // upload happen together.
            var resizedBitmap = resizeImages(bitmap, requestCode)
            imageView.setImageBitmap(resizedBitmap)

        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }


    }

    private fun resizeImages(oldBitmap: Bitmap, current: Int): Bitmap {
        // Example: USER_PHOTOS "3" gives oldPhoto 3 and nextPhoto 4; with "null" the preference is
        // reset to "0" and nextPhoto is 1, so the upload callback later stores 0 + 1 = 1.
        if (MyPreferenceManager.getFromSharedPreferences(this, Constants.USER_PHOTOS) != "null") {
            oldPhoto = MyPreferenceManager.getFromSharedPreferences(this, Constants.USER_PHOTOS).toInt()
            nextPhoto = oldPhoto!! + 1
        } else {
            nextPhoto = 1
            MyPreferenceManager.saveToSharedPreferences(this, Constants.USER_PHOTOS, "0")
        }
        val oldHeight = oldBitmap.height
        val oldWidth = oldBitmap.width
        var bmp: Bitmap? = null
        // Integer division: a width of 2001 gives 1000.
        val imageSize = oldWidth / 2

        // Halve the image, save it as "<id>-<next photo>.jpg" and upload it
        if (oldWidth > imageSize) {
            // Height shrinks by the whole-number factor oldWidth / imageSize: 2000×1500 gives
            // imageSize 1000, factor 2 and a 1000×750 result; an odd width such as 2001 still
            // gives factor 2.
            val ratio = oldHeight / (oldWidth / imageSize)
            val bitmap = Bitmap.createScaledBitmap(oldBitmap, imageSize, ratio, false)
            bmp = bitmap
            val bytes = ByteArrayOutputStream()
            // JPEG at quality 70 of 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bytes)
            val id: String = MyPreferenceManager.getFromSharedPreferences(this, Constants.byNumberId)
            Log.e("id,", id)
            // The name "<id>-<nextPhoto>.jpg" follows the pattern onCreate loads from
            // imageRetrieveURL, so the server copy is found again by its index.
            val f = File(Environment.getExternalStorageDirectory().toString() + File.separator + id + "-"+nextPhoto+".jpg")

            // createNewFile leaves an existing file in place, and FileOutputStream then overwrites
            // its contents.
            f.createNewFile()
            val fo = FileOutputStream(f)
            fo.write(bytes.toByteArray())
            fo.close()

            // From the second photo on, the old server copy "<id>-<nextPhoto-1>.jpg" is deleted
            // first and the upload follows from that callback; the first photo is uploaded
            // directly.
            if (nextPhoto!! > 1) {
                deletePhotoFromServer(f, nextPhoto!!-1, MyPreferenceManager.getFromSharedPreferences(this, Constants.byNumberId))
                progressDialog = MaterialDialog.Builder(this).content(R.string.please_wait).progress(true, 0).show()
            } else {
                uploadPhoto(f)
                // By default Volley delivers responses on the main thread after this method
                // returns, so the dialog is assigned before an upload callback reads it.
                progressDialog = MaterialDialog.Builder(this).content(R.string.please_wait).progress(true, 0).show()

            }
        }


        Log.e("edited Image", bmp!!.width.toString())

        return bmp
    }

    /**
     * Posts the file as multipart field "file" with "userid" to normalUploadURL; on success the
     * new index is USER_PHOTOS + 1, equal to nextPhoto from resizeImages because the preference
     * has not changed in between.
     */
    private fun uploadPhoto(f: File){
        var photoRequest = SimpleMultiPartRequest(Request.Method.POST,
                APIConstants.normalUploadURL,
                Response.Listener { s ->
                    Log.e("Response", s)
                    try {
                        // toInt throws on a non-numeric preference; the catch closes the dialog
                        // and shows the message in a toast.
                        var namesToInsert: Array<Int> = arrayOf(MyPreferenceManager.getFromSharedPreferences(this, Constants.USER_PHOTOS).toInt()+1)

                            uploadPhotoNames(namesToInsert, "")

                    } catch (e: Exception) {
                        e.printStackTrace()
                        if (progressDialog != null && !isFinishing) {
                            progressDialog!!.dismiss()
                        }
                        Toast.makeText(this, "Json error: " + e.message, Toast.LENGTH_LONG).show()
                    }
                },
                Response.ErrorListener {e ->
                    if (progressDialog != null && !isFinishing) {
                        progressDialog!!.dismiss()
                    }
                    Toast.makeText(this, e.message ,Toast.LENGTH_LONG).show()
                })

        // An empty header map is set before the file and the user id are added.
        photoRequest.setHeaders(HashMap())
        Log.e("current path", f.absolutePath)
        photoRequest.addFile("file", f.absolutePath)
        photoRequest.addStringParam("userid", MyPreferenceManager.getFromSharedPreferences(this, Constants.byNumberId))

        VolleySingleton.setCertName("photo")
        VolleySingleton.getInstance(this).requestQueue.add(photoRequest)
    }

    /**
     * Stores the uploaded index in USER_PHOTOS before the server confirms it, so onCreate requests
     * that file next time even if the later call fails.
     */
    private fun uploadPhotoNames(newPhotos: Array<Int>, path: String ) {

        // A counter that was never stored counts from 0.
        var nextPhoto = (MyPreferenceManager.getFromSharedPreferences(this, Constants.nextPhoto).toIntOrNull() ?: 0) + 1

        // Only the first element of the array is used, here and in photoStr.
        MyPreferenceManager.saveToSharedPreferences(this, Constants.USER_PHOTOS, newPhotos[0].toString())
        val id: String = MyPreferenceManager.getFromSharedPreferences(this, Constants.byNumberId)
        val token = MyPreferenceManager.getFromSharedPreferences(this, Constants.RTOKEN)
        MyPreferenceManager.saveToSharedPreferences(this, Constants.nextPhoto, nextPhoto.toString())
        val mainObj = JSONObject()
        mainObj.put("token", token)
        mainObj.put("userId", id)
        Log.e("id is", id)
        // The device's language code, such as "en".
        mainObj.put("langId", Locale.getDefault().language)
        mainObj.put("photoStr", newPhotos[0].toString())
        val json = mainObj.toString()

        // The whole JSON is sent as one encrypted string; uploadPhotoNamesRequest decrypts the
        // reply with the same DataEncryption.
        val encryptedJSONObject = DataEncryption.encrypt(json)
        uploadPhotoNamesRequest(encryptedJSONObject, path )

    }
    private fun uploadPhotoNamesRequest(json: String, path: String) {

        // Code "200" closes the dialog and shows a confirmation whose OK opens
        // SoecialUserSearchActivity and finishes this screen; any other code closes the dialog and
        // shows an error toast.
        BusinessController.getInstance(this).phtoRequest(this, json, object : ApisCallback {
                    override fun onConnectionSuccess(commandType: CommandTypes, response: String) {
                        Log.e("response", DataEncryption.decrypt(response))
                        val json = DataEncryption.decrypt(response)
                        val json_ = JSONObject(json)
                        Log.e("call response", json_.toString())
                        var code = json_.getString("code")
                        if (code == "200") {
                            // The confirmation appears only while the dialog exists and the
                            // activity is not finishing, so it is never attached to a closing
                            // window.
                            if (progressDialog != null && !isFinishing) {
                                progressDialog!!.dismiss()
                                val builder = AlertDialog.Builder(this@NormalUserProfile)
                                builder.setMessage(getString(R.string.info_updated))
                                builder.setCancelable(true)
                                builder.setPositiveButton(getString(R.string.ok)) { _, _ ->
                                    startActivity(Intent(this@NormalUserProfile, SoecialUserSearchActivity::class.java))
                                    finish()
                                }
                                val alert = builder.create()
                                alert.show()
                            }

                        } else {
                            if (progressDialog != null && !isFinishing) {
                                progressDialog!!.dismiss()
                            }
                                TastyToast.makeText(applicationContext, "Error uploading photos !", TastyToast.LENGTH_LONG, TastyToast.ERROR).show()
                            }
                        }



                    // Logs the error only while a connection exists; without one it just closes
                    // the dialog.
                    override fun onServerError(commandType: CommandTypes, error: String) {
                        if (progressDialog != null && !isFinishing) {
                            progressDialog!!.dismiss()
                        }
                        if(!Utils.haveNetworkConnection(this@NormalUserProfile)){
                            return
                        }
                        Log.e("Error", error)
                    }
                })
    }

    /**
     * Returns whether Utils.hasPermissions reports the permissions granted; if not, it requests
     * storgePermission under Constants.REQUEST_STORAGE and returns false.
     */
    private fun checkStoragePermission( permissions: Array<String>): Boolean {
        val granted: Boolean
        if (!Utils.hasPermissions(this, permissions)) {
            granted = false
            Utils.requestPermissions(this, Constants.REQUEST_STORAGE, storgePermission)
        } else {
            granted = true
        }

        return granted
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }
}
