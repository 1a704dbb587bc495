/*
 * Lets a user fill up to five photo slots, either starting fresh or editing photos that are
 * already on the server. In edit mode it splits a dash-terminated name string from the intent into
 * recentUpdatedPhotosArray and loads each named image into its slot. Each new pick is scaled to
 * half size, saved as a JPEG on external storage and queued in the shared companion list
 * photosPathesList. Submitting uploads every queued file, and once the server has taken them all
 * it posts the joined, encrypted name list. Delete and set-as-profile post that list directly,
 * while back and destroy empty the companion lists.
 */
package net.dalrolix.world.numberbook.activities.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Environment
import android.preference.PreferenceManager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.PopupMenu
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.android.volley.Request
import com.android.volley.request.SimpleMultiPartRequest
import com.crashlytics.android.Crashlytics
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
import java.util.Locale

import net.dalrolix.world.numberbook.activities.ui.constants.Constants.Companion.DATABASE_ID
import net.dalrolix.world.numberbook.activities.ui.constants.Constants.Companion.LASTUPDATEDPHOTONUMBER
import net.dalrolix.world.numberbook.activities.ui.constants.Constants.Companion.PACKAGE_ID
import net.dalrolix.world.numberbook.activities.ui.constants.Constants.Companion.REQUEST_STORAGE
import net.dalrolix.world.numberbook.activities.ui.constants.Constants.Companion.RTOKEN
import net.dalrolix.world.numberbook.activities.ui.constants.Constants.Companion.USER_PHOTOS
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
 * Serves as click listener for all five slots and the submit button. A slot's position from 0 to 4
 * is at once its popup menu index, its picker request code and its index in
 * recentUpdatedPhotosArray.
 */
class SpecialUSerPhotoSelcectActicity : AppCompatActivity(), View.OnClickListener {
    private val SELECT_PHOTO = 1
    private var popupMenu: PopupMenu? = null
    /**
     * Checked at start-up and again before each pick, because a pick only starts once both
     * permissions are held.
     */
    var storgePermission = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    /**
     * Holds "fromEdit" only when the intent carried that extra and the stored USER_PHOTOS value is
     * not "null". It chooses between the premium dialog and the plain edited path on submit and on
     * back.
     */
    var fromEdit: String = ""
    var fromUpdate: String = ""
    /**
     * Records the last menu action chosen: "delete", "update" or "add".
     */
    var status: String = ""
    /**
     * Raw name string from the intent, with each name followed by a dash, as uploadPhotoNames
     * writes it.
     */
    var photoNames: String = ""
    /**
     * Five photo names in slot order, where an empty string marks an empty slot; uploadPhotoNames
     * joins the non-empty ones.
     */
    var recentUpdatedPhotosArray = arrayOf("", "", "", "", "")
    /**
     * Collects the characters of the name being parsed until the next dash.
     */
    var splitedString: String = ""
    var crrentSplitedChar: String = ""
    /**
     * Number of names parsed in initViews, so slots below this index count as filled when
     * createMenu builds its menu.
     */
    var currentSplitedIndex = 0
    var dpID: String? = null
    /**
     * Counts dashes seen while parsing, which equals currentSplitedIndex after the loop.
     */
    var iterator = 0
    /**
     * In-memory copy of the LASTUPDATEDPHOTONUMBER counter as read at start-up; resizeImages reads
     * the preference itself.
     */
    var lastUpdatedIndex: Int? = null
    var progressDialog: MaterialDialog? = null
    /**
     * Set after a confirmed delete and after each scaled pick.
     */
    var updatehappend = false
    var recentPhotosNumber: Int = 0
    /**
     * Positions in photosPathesList whose upload the server has taken in this submission.
     */
    var uploadedIndexes = HashSet<Int>()

    /**
     * Crash reporting is set up before the layout is inflated, and initViews runs right after
     * inflation so findViewById can see the slots.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Fabric.with(this, Crashlytics())
        setContentView(R.layout.activity_special_user_photo_selcect_acticity)
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)

        initViews()
        dpID = prefs.getString("databaseId", "")
        // Seeds the photo counter with "0" on first use, so the toInt in resizeImages always gets
        // a number to parse.
        if (MyPreferenceManager.getFromSharedPreferences(this, LASTUPDATEDPHOTONUMBER) == "") {
            MyPreferenceManager.saveToSharedPreferences(this, LASTUPDATEDPHOTONUMBER, "0")
            lastUpdatedIndex = 0
        } else {
            lastUpdatedIndex = MyPreferenceManager.getFromSharedPreferences(this, LASTUPDATEDPHOTONUMBER)!!.toInt()
        }
        // The result is not used here; the menu checks the permission again before opening the
        // picker.
        checkStoragePermission(storgePermission)

    }

    /**
     * Edit mode parses names and loads their images from the server, then every slot and the
     * submit button get this activity as click listener, whatever the mode.
     */
    private fun initViews() {

        var extras = this!!.getIntent()!!.getExtras()
        //if it is from edit the read images names and show them to user
        if (extras?.containsKey("fromEdit") == true && MyPreferenceManager.getFromSharedPreferences(this!!, USER_PHOTOS) != "null") {
            // The guard reads USER_PHOTOS from shared preferences, but the names parsed come from
            // the intent extra with the same key.
            fromEdit = "fromEdit"
            photoNames = extras!!
                    .getString(USER_PHOTOS)!!
            //length of the stored photo names
            val photoNamesLength = photoNames!!.length
            // Splits on dashes. For example "12-15-" stores "12" in slot 0 and "15" in slot 1,
            // leaving currentSplitedIndex at 2. A name counts only once its dash is read, so text
            // after the last dash is dropped.
            for (char in photoNames!!) {
                if (char == '-') {
                    iterator++
                    Log.e("current splited", splitedString)
                    // Each completed name goes into the next slot in order, so names fill the
                    // slots from 0 upward.
                    recentUpdatedPhotosArray.set(currentSplitedIndex, splitedString!!)
                    splitedString = ""
                    currentSplitedIndex++
                } else {
                    // Builds the current name one character at a time; splitedString is reset
                    // after each dash.
                    splitedString += char.toString()
                }
            }
            //search to retrive images and dosplay them  in it's image views
            if (photoNamesLength > 0) {
                // The database id read from preferences is the prefix of every image URL built
                // below.
                val databaseID = MyPreferenceManager.getFromSharedPreferences(this!!, DATABASE_ID)
                // For each slot holding a name, the view is made visible and loaded from
                // imageRetrieveURL + databaseID + "-" + name + ".jpg"; with id "7" and name "12"
                // the file part is "7-12.jpg". Slots with an empty name keep their layout
                // visibility.
                for (i in 0..4) {
                    when (i) {
                        0 -> if (recentUpdatedPhotosArray[i] != "") {
                            /// show the first image view
                            val firstImageView = findViewById(R.id.special_user_image1) as ImageView?
                            firstImageView?.visibility = View.VISIBLE
                            // NO_CACHE skips Picasso's memory cache, and NO_CACHE with NO_STORE
                            // skips its disk cache, so every view is fetched fresh from the
                            // server.
                            Picasso.with(this)
                                    .load(APIConstants.imageRetrieveURL + databaseID + "-" + recentUpdatedPhotosArray[i] + ".jpg")
                                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                                    .networkPolicy(
                                            NetworkPolicy.NO_CACHE,
                                            NetworkPolicy.NO_STORE).into(findViewById(R.id.special_user_image1) as ImageView)

                        }
                        1 -> if (recentUpdatedPhotosArray[i] != "") {
                            val secondImageView = findViewById(R.id.special_user_image2) as ImageView?
                            secondImageView?.visibility = View.VISIBLE
                            Picasso.with(this)
                                    .load(APIConstants.imageRetrieveURL + databaseID + "-" + recentUpdatedPhotosArray[i] + ".jpg")
                                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                                    .networkPolicy(
                                            NetworkPolicy.NO_CACHE,
                                            NetworkPolicy.NO_STORE).into(findViewById(R.id.special_user_image2) as ImageView)
                        }
                        2 -> if (recentUpdatedPhotosArray[i] != "") {
                            val thirdImageView = findViewById(R.id.special_user_image3) as ImageView?
                            thirdImageView?.visibility = View.VISIBLE
                            Picasso.with(this)
                                    .load(APIConstants.imageRetrieveURL + databaseID + "-" + recentUpdatedPhotosArray[i] + ".jpg")
                                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                                    .networkPolicy(
                                            NetworkPolicy.NO_CACHE,
                                            NetworkPolicy.NO_STORE).into(findViewById(R.id.special_user_image3) as ImageView)
                        }
                        3 -> if (recentUpdatedPhotosArray[i] != "") {
                            val fourthImageView = findViewById(R.id.special_user_image4) as ImageView?
                            fourthImageView?.visibility = View.VISIBLE
                            Picasso.with(this)
                                    .load(APIConstants.imageRetrieveURL + databaseID + "-" + recentUpdatedPhotosArray[i] + ".jpg")
                                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                                    .networkPolicy(
                                            NetworkPolicy.NO_CACHE,
                                            NetworkPolicy.NO_STORE).into(findViewById(R.id.special_user_image4) as ImageView)
                        }
                        4 -> if (recentUpdatedPhotosArray[i] != "") {
                            val fifthImageView = findViewById(R.id.special_user_image5) as ImageView?
                            fifthImageView?.visibility = View.VISIBLE
                            Picasso.with(this)
                                    .load(APIConstants.imageRetrieveURL + databaseID + "-" + recentUpdatedPhotosArray[i] + ".jpg")
                                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                                    .networkPolicy(
                                            NetworkPolicy.NO_CACHE,
                                            NetworkPolicy.NO_STORE).into(findViewById(R.id.special_user_image5) as ImageView)
                        }
                    }

                }
            }
        }

        (findViewById(R.id.special_user_image1) as ImageView).setOnClickListener(this@SpecialUSerPhotoSelcectActicity)
        (findViewById(R.id.special_user_image2) as ImageView).setOnClickListener(this@SpecialUSerPhotoSelcectActicity)
        (findViewById(R.id.special_user_image3) as ImageView).setOnClickListener(this@SpecialUSerPhotoSelcectActicity)
        (findViewById(R.id.special_user_image4) as ImageView).setOnClickListener(this@SpecialUSerPhotoSelcectActicity)
        (findViewById(R.id.special_user_image5) as ImageView).setOnClickListener(this@SpecialUSerPhotoSelcectActicity)
        (findViewById(R.id.btn_images_submit) as Button).setOnClickListener(this@SpecialUSerPhotoSelcectActicity)


    }

    /**
     * Matches the clicked view against each slot by identity and hands the slot index to the
     * popup. The submit branch picks its path from the queued files and the mode.
     */
    override fun onClick(v: View?) {
        if (v == (findViewById(R.id.special_user_image1) as ImageView)) {
            initPopUpMenu(v!!, 0)
        } else if (v == (findViewById(R.id.special_user_image2) as ImageView)) {
            initPopUpMenu(v!!, 1)
        } else if (v == (findViewById(R.id.special_user_image3) as ImageView)) {
            initPopUpMenu(v!!, 2)

        } else if (v == (findViewById(R.id.special_user_image4) as ImageView)) {
            initPopUpMenu(v!!, 3)
        } else if (v == (findViewById(R.id.special_user_image5) as ImageView)) {
            initPopUpMenu(v!!, 4)

        } else if (v == (findViewById(R.id.btn_images_submit) as Button)) {
            // The list is the companion list filled by resizeImages, so it holds every file picked
            // since the lists were last emptied.
            Log.e("photopathlistlength", photosPathesList.size.toString())
            // A fresh user with nothing picked still gets the premium dialog and goes on to the
            // search screen with nothing uploaded.
            if (photosPathesList.isEmpty() && fromEdit != "fromEdit") {
                LovelyStandardDialog(this@SpecialUSerPhotoSelcectActicity, LovelyStandardDialog.ButtonLayout.VERTICAL)
                        .setTopColorRes(R.color.green_color)
                        .setButtonsColorRes(R.color.green_color)
                        .setIcon(R.mipmap.membership_pro)
                        .setTitle(R.string.Congratulations)
                        .setMessage(R.string.you_are_now_premium)
                        .setPositiveButton(android.R.string.ok
                        ) {
                            startActivity(Intent(this@SpecialUSerPhotoSelcectActicity, SoecialUserSearchActivity::class.java))
                            finish()
                        }
                        .show()
                return
            } else if (photosPathesList.isEmpty()) {
                // In edit mode with nothing new picked, it leaves at once because slot changes
                // were already posted from the menu.
                startActivity(Intent(this@SpecialUSerPhotoSelcectActicity, SoecialUserSearchActivity::class.java))
                finish()
                return
            } else if (!Utils.haveNetworkConnection(this@SpecialUSerPhotoSelcectActicity)) {
                // With files queued but no connection, no request is sent and the screen stays
                // open.
                TastyToast.makeText(this@SpecialUSerPhotoSelcectActicity, getString(R.string.check_your_connection), TastyToast.LENGTH_LONG, TastyToast.ERROR).show()
                return
            }
            // This progress dialog stays up until uploadPhotoNamesRequest answers or an upload
            // fails.
            progressDialog = MaterialDialog.Builder(this@SpecialUSerPhotoSelcectActicity).content(R.string.please_wait).progress(true, 0).show()
            // Emptied first so that only responses from this submission count toward the full set.
            uploadedIndexes.clear()
            var index = 0
            // The position of each file in photosPathesList is passed along, so uploadToServer can
            // tell when every queued file has been taken.
            if (!photosPathesList.isEmpty()) {
                for (file in photosPathesList) {
                    // Each file goes out as its own request, and the server may answer them in any
                    // order.
                    uploadToServer(file, dpID!!, index)
                    index++
                }
            }

        }
    }

    /**
     * Only one popup is kept at a time: an open one is dismissed, and the dismiss listener clears
     * the field.
     */
    fun initPopUpMenu(view: View, currentIndex: Int) {
        if (popupMenu != null) {
            popupMenu!!.dismiss()
        }

        popupMenu = PopupMenu(view.context, view)
        val menu = popupMenu!!.menu
        createMenu(menu, currentIndex)
        popupMenu!!.setOnDismissListener {  popupMenu: PopupMenu? -> this.popupMenu = null }
        popupMenu!!.show()
    }

    /**
     * A slot below currentSplitedIndex was filled from the parsed names and gets delete, replace
     * and set-as-profile; any other slot gets only add. For example, with two parsed names slots 0
     * and 1 show three items and slots 2 to 4 show one. currentSplitedIndex does not change after
     * parsing, so deletes and adds made here leave the menus as they were.
     */
    private fun createMenu(menu: Menu?, currentIndex: Int) {
        Log.e("currentSplitedIndex", currentSplitedIndex.toString())
        Log.e("currentIndex", currentIndex.toString())

        if (currentIndex < currentSplitedIndex) {
            // The offline toast does not stop the delete request that follows.
            menu!!.add(getString(R.string.item_menu_delete)).setOnMenuItemClickListener {
                item ->
                if (!Utils.haveNetworkConnection(this@SpecialUSerPhotoSelcectActicity)) {
                    TastyToast.makeText(this@SpecialUSerPhotoSelcectActicity, getString(R.string.check_your_connection), TastyToast.LENGTH_LONG, TastyToast.ERROR).show()
                }
                status = "delete"
                // The server file name is built from the slot's current name, so the slot must
                // still hold it when this runs.
                deletePhotoFromServer(currentIndex, recentUpdatedPhotosArray[currentIndex], dpID)
                true
            }
            menu!!.add(getString(R.string.item_menu_update)).setOnMenuItemClickListener {
                item: MenuItem ->

                if (!Utils.haveNetworkConnection(this@SpecialUSerPhotoSelcectActicity)) {
                    TastyToast.makeText(this@SpecialUSerPhotoSelcectActicity, getString(R.string.check_your_connection), TastyToast.LENGTH_LONG, TastyToast.ERROR).show()
                }
                // With permission missing, the request dialog is shown and the picker waits for
                // the next tap on this item.
                if (checkStoragePermission(storgePermission)) {
                    status = "update"
                    // The slot index becomes the picker's request code, so the result lands back
                    // in this slot.
                    imageChooser(currentIndex)
                }
                true
            }
            menu!!.add(getString(R.string.item_menu_set_as_profile)).setOnMenuItemClickListener {
                item: MenuItem ->

                //update the list and sent the photos names again

                val temp = recentUpdatedPhotosArray[0]
                // Swaps the slot with slot 0, so the chosen name leads the joined list. For
                // example ["3","5","","",""] with slot 1 chosen uploads "5-3-".
                recentUpdatedPhotosArray[0] = recentUpdatedPhotosArray[currentIndex]
                recentUpdatedPhotosArray[currentIndex] = temp
                uploadPhotoNames(recentUpdatedPhotosArray, "set")
                true
            }
        } else {
            menu!!.add(getString(R.string.add_photo)).setOnMenuItemClickListener {
                item ->
                if (!Utils.haveNetworkConnection(this@SpecialUSerPhotoSelcectActicity)) {
                    TastyToast.makeText(this@SpecialUSerPhotoSelcectActicity, getString(R.string.check_your_connection), TastyToast.LENGTH_LONG, TastyToast.ERROR).show()
                }
                // Add follows the same rule as replace: the picker opens only once permission is
                // already held.
                if (checkStoragePermission(storgePermission)) {
                    status = "add"
                    imageChooser(currentIndex)
                }
                true
            }
        }
    }

    /**
     * Deletes the server file userID-name.jpg for the slot, then on success posts the shortened
     * name list, which leads to the search screen.
     */
    private fun deletePhotoFromServer(currentIndex: Int, photoName: String, userID: String?) {
        BusinessController.getInstance(this)?.DeleteImage(this@SpecialUSerPhotoSelcectActicity, userID + "-" + recentUpdatedPhotosArray[currentIndex] + ".jpg", object : ApisCallback {
            override fun onConnectionSuccess(commandType: CommandTypes, responseData: String) {
                val responseObject = JSONObject(responseData)
                Log.e("call response", responseObject.toString())

                // The server's code arrives as a JSON string, so it is compared with the string
                // "200".
                val code = responseObject.getString("code")
                if (code == "200") {
                    TastyToast.makeText(this@SpecialUSerPhotoSelcectActicity, getString(R.string.photo_deleted), TastyToast.LENGTH_LONG, TastyToast.SUCCESS).show()
                    updatehappend = true
                    // The slot is cleared only once the server confirms the delete with code
                    // "200", so the shortened name list uploaded next leaves it out. Other codes
                    // and errors keep the slot and change nothing on the server's name list.
                    recentUpdatedPhotosArray[currentIndex] = ""
                    uploadPhotoNames(recentUpdatedPhotosArray, "delete")
                }
            }

            // Server errors are only logged: the slot and the stored names are left unchanged.
            override fun onServerError(commandType: CommandTypes, responseStr: String) {
                Log.e("Error", responseStr)
            }
        })

    }




    //chhose image method
    private fun imageChooser(currrentImage: Int) {
        val photoPickerIntent = Intent(Intent.ACTION_PICK)
        photoPickerIntent.type = "image/*"
        startActivityForResult(photoPickerIntent, currrentImage)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks are ignored, and request codes outside 0 to 4 match no slot and do
        // nothing.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                0 -> {
                    setImages(data, findViewById(R.id.special_user_image1) as ImageView, requestCode)
                }
                1 -> {
                    setImages(data, findViewById(R.id.special_user_image2) as ImageView, requestCode)
                }
                2 -> {
                    setImages(data, findViewById(R.id.special_user_image3) as ImageView, requestCode)
                }
                3 -> {
                    setImages(data, findViewById(R.id.special_user_image4) as ImageView, requestCode)
                }
                4 -> {
                    setImages(data, findViewById(R.id.special_user_image5) as ImageView, requestCode)
                }

            }
        }
    }

    /**
     * Opens the picked content URI through the content resolver and decodes it to a bitmap; use
     * closes the stream even if decoding throws. The scaled copy is shown in the slot. Only
     * FileNotFoundException is caught, so other failures reach the caller.
     */
    private fun setImages(data: Intent?, imageView: ImageView, requestCode: Int) {
        try {
            val imageUri = data?.data
            PathUtils.getPath(this@SpecialUSerPhotoSelcectActicity, imageUri!!)
            val imageStream = getContentResolver().openInputStream(imageUri);
            // The full-size bitmap is only an input: resizeImages builds, saves and queues the
            // half-size copy.
            val selectedImage = imageStream.use { BitmapFactory.decodeStream(it) };
            Log.e("original Image", selectedImage.width.toString())
            imageView.setImageBitmap(resizeImages(selectedImage, requestCode))
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }
    }

    /**
     * Scales the bitmap to half width, saves it as a JPEG on external storage and records the new
     * photo number. The file is then queued for upload and its number stored in the slot.
     */
    private fun resizeImages(oldBitmap: Bitmap, requestCode: Int): Bitmap {
        var photoNumber = 0
        // The next photo number continues the stored counter across sessions. For example a stored
        // "4" makes this 5, so the file is "<id>-5.jpg", the counter becomes "5" and the slot
        // holds "5".
        photoNumber = MyPreferenceManager.getFromSharedPreferences(this@SpecialUSerPhotoSelcectActicity, LASTUPDATEDPHOTONUMBER)!!.toInt() + 1
        var bitmapScaled: Bitmap? = null
        val width = oldBitmap.width
        val height = oldBitmap.height
        //half of the original width
        var ratiodWidth = width / 2
        //scale down keeping the original width to height ratio
        if (width > ratiodWidth) {
            // Integer division keeps the proportions. For 1000x800, width/ratiodWidth is 2 and the
            // result is 500x400; for an odd width of 1001, ratiodWidth is 500, 1001/500 is 2 and
            // height 800 becomes 400.
            val ratiodHeight = height / (width / ratiodWidth)
            bitmapScaled = Bitmap.createScaledBitmap(oldBitmap, ratiodWidth, ratiodHeight, false)
            //save new photo to external

            var bytes = ByteArrayOutputStream();
            // JPEG quality 70 sets the size of the file written below and later uploaded.
            bitmapScaled.compress(Bitmap.CompressFormat.JPEG, 70, bytes);
            val sharedPreff = android.preference.PreferenceManager.getDefaultSharedPreferences(applicationContext)
            val id = sharedPreff.getString("databaseId", "")

            Log.e("id,", id)

            // The file name uses the same id-number.jpg pattern as the server URLs that initViews
            // and deletePhotoFromServer build.
            var f = File(Environment.getExternalStorageDirectory().toString() + File.separator + id + "-" + photoNumber + ".jpg")
            // createNewFile leaves an existing file in place, but the FileOutputStream that
            // follows replaces its contents.
            f.createNewFile();

            var fo = FileOutputStream(f)
            fo.write(bytes.toByteArray());
            fo.close()

            var imagePath = Environment.getExternalStorageDirectory().toString() + File.separator + id + "-" + photoNumber + ".jpg"
            //andd each added image to the list to send it when press save button
            MyPreferenceManager.saveToSharedPreferences(this@SpecialUSerPhotoSelcectActicity, LASTUPDATEDPHOTONUMBER, photoNumber.toString())
            // The slot now holds the new number, so the name list posted after upload names this
            // file.
            recentUpdatedPhotosArray[requestCode] = photoNumber.toString()
            // Queued in the companion list that the submit button uploads in order.
            photosPathesList.add(f)
            photoIndex.add(photoNumber.toString())
            updatehappend = true
        }

        Log.e("edited Image", bitmapScaled!!.width.toString())
        return bitmapScaled!!
    }



    /**
     * Sends the file as the multipart part "file" along with the "userid" string. A response only
     * counts if it parses as JSON. For example, with three queued files, the third distinct index
     * to arrive makes the set size 3, which matches the list and triggers a single name upload.
     */
    private fun uploadToServer(filePath: File, dpID: String, index: Int) {
        val smr = SimpleMultiPartRequest(Request.Method.POST, APIConstants.specialUploadURL,
                com.android.volley.Response.Listener<String> { response ->
                    Log.e("Response", response)
                    try {
                        // Parsing only checks that the body is JSON, since the object itself is
                        // not read.
                        JSONObject(response)
                        // Photo names are sent once, from the response that completes the set of
                        // queued files, and not once per file nor after a failed one.
                        uploadedIndexes.add(index)
                        if (uploadedIndexes.size == photosPathesList.size) {
                            uploadPhotoNames(recentUpdatedPhotosArray, "")
                        }
                    } catch (e: Exception) {
                        // A body that is not JSON closes the progress dialog and shows the parse
                        // message; its index is never recorded, so the names are not posted.
                        e.printStackTrace()
                        progressDialog?.dismiss()
                        Toast.makeText(this@SpecialUSerPhotoSelcectActicity, "Json error: " + e.message, Toast.LENGTH_LONG).show()
                    }
                },
                com.android.volley.Response.ErrorListener { error ->
                    progressDialog?.dismiss()
                    // A network or HTTP failure also closes the dialog, and the names are not
                    // posted for this submission.
                    Toast.makeText(this@SpecialUSerPhotoSelcectActicity, error.message, Toast.LENGTH_LONG).show()
                })
        // An empty map is set as the request headers.
        smr.setHeaders(HashMap<String, String>())

        Log.e("current path", filePath.absolutePath)
        smr.addFile("file", filePath.absolutePath)
        smr.addStringParam("userid", dpID)
        VolleySingleton.setCertName("photo")
        VolleySingleton.getInstance(this@SpecialUSerPhotoSelcectActicity).requestQueue.add(smr)
    }

    /**
     * Joins the non-empty slot names with a dash after each, in the same form initViews parses;
     * for example ["5","","7","",""] gives "5-7-". The string is stored locally under USER_PHOTOS
     * before the request goes out, so the stored value changes even if the server rejects it.
     */
    private fun uploadPhotoNames(recentUpdatedPhotosArray: Array<String>, from: String) {
        // concatenate nonempoty array items with - slash
        var photoNames = ""
        for (item in recentUpdatedPhotosArray) {
            if (item != "") {
                photoNames = photoNames + item
                photoNames += "-"
            }
        }
        Log.e("photoNamesBeforeUpload", photoNames)
        MyPreferenceManager.saveToSharedPreferences(this@SpecialUSerPhotoSelcectActicity, USER_PHOTOS, "")
        MyPreferenceManager.saveToSharedPreferences(this@SpecialUSerPhotoSelcectActicity, USER_PHOTOS, photoNames)
        val dbID = MyPreferenceManager.getFromSharedPreferences(this@SpecialUSerPhotoSelcectActicity, DATABASE_ID)
        //generate JSONObjet
        val rToken = MyPreferenceManager.getFromSharedPreferences(this@SpecialUSerPhotoSelcectActicity, RTOKEN)
        // The payload carries the stored token, user id, device language code and the joined
        // names.
        val jsonObject = JSONObject()
        jsonObject.put("token", rToken)
        jsonObject.put("userId", dbID)
        jsonObject.put("langId", Locale.getDefault().language)
        jsonObject.put("photoStr", photoNames)
        val stringJSONObject = jsonObject.toString()

        // The JSON text is encrypted as a whole before being sent, and the reply is decrypted with
        // the same helper.
        uploadPhotoNamesRequest(DataEncryption.encrypt(stringJSONObject), from)
    }


    /**
     * Decrypts the reply and checks for code "200". The from value picks what follows: "delete"
     * goes back to search, "set" stays here, and an upload either shows the premium dialog (fresh
     * user) or the edited toast and leaves.
     */
    private fun uploadPhotoNamesRequest(encryptedJSONObject: String, from: String) {
        BusinessController.getInstance(this@SpecialUSerPhotoSelcectActicity)?.phtoRequest(this@SpecialUSerPhotoSelcectActicity, encryptedJSONObject, object : ApisCallback {
            override fun onConnectionSuccess(commandType: CommandTypes, responseData: String) {
                // Closed first, so it is gone whatever the reply holds.
                progressDialog?.dismiss()
                Log.e("response", DataEncryption.decrypt(responseData))
                val responseObject = JSONObject(DataEncryption.decrypt(responseData))
                Log.e("call response", responseObject.toString())
                val code = responseObject.getString("code")
                if (code == "200") {
                    // On success PACKAGE_ID is stored as "10" for every from value.
                    MyPreferenceManager.saveToSharedPreferences(this@SpecialUSerPhotoSelcectActicity, PACKAGE_ID, "10")
                    val intent = Intent(this@SpecialUSerPhotoSelcectActicity, SoecialUserSearchActivity::class.java)
                    if (from == "delete") {
                        TastyToast.makeText(this@SpecialUSerPhotoSelcectActicity, getString(R.string.photo_deleted), TastyToast.LENGTH_SHORT, TastyToast.SUCCESS).show()
                        finish()
                        startActivity(Intent(this@SpecialUSerPhotoSelcectActicity, SoecialUserSearchActivity::class.java))
                    } else if (from == "set") {
                        TastyToast.makeText(this@SpecialUSerPhotoSelcectActicity, getString(R.string.photo_set_as_profile), TastyToast.LENGTH_SHORT, TastyToast.SUCCESS).show()
                    } else {
                        if (fromEdit != "fromEdit") {
                            LovelyStandardDialog(this@SpecialUSerPhotoSelcectActicity, LovelyStandardDialog.ButtonLayout.VERTICAL)
                                    .setTopColorRes(R.color.green_color)
                                    .setButtonsColorRes(R.color.green_color)
                                    .setIcon(R.mipmap.membership_pro)
                                    .setTitle(R.string.Congratulations)
                                    .setMessage(R.string.you_are_now_premium)
                                    .setPositiveButton(android.R.string.ok
                                    ) { v ->
                                        startActivity(intent)
                                        // The search screen starts only when the user confirms the
                                        // dialog.
                                        finish()
                                    }
                                    .show()
                        } else {
                            TastyToast.makeText(this@SpecialUSerPhotoSelcectActicity, getString(R.string.photo_edited), TastyToast.LENGTH_SHORT, TastyToast.SUCCESS).show()
                            startActivity(Intent(this@SpecialUSerPhotoSelcectActicity, SoecialUserSearchActivity::class.java))
                            finish()
                        }
                    }
                } else {
                    // A non-200 code shows an error toast and leaves the user on this screen.
                    TastyToast.makeText(this@SpecialUSerPhotoSelcectActicity.applicationContext, "Error uploading photos !", TastyToast.LENGTH_LONG, TastyToast.ERROR).show()
                }
            }

            // The dialog is closed; when offline the error is not even logged.
            override fun onServerError(commandType: CommandTypes, responseStr: String) {
                progressDialog?.dismiss()
                if (!Utils.haveNetworkConnection(this@SpecialUSerPhotoSelcectActicity)) {
                    return
                }
                Log.e("Error", responseStr)
            }
        })

    }

    /**
     * Returns true only if both permissions are already held. Otherwise it asks for them with
     * REQUEST_STORAGE and returns false, so callers skip their action this time.
     */
    private fun checkStoragePermission(storagePermission: Array<String>): Boolean {
        var isPermit = false
        if (!Utils.hasPermissions(this, storagePermission)) {
            //ask for permission to save image at storage
            Utils.requestPermissions(this, REQUEST_STORAGE, storgePermission)
        } else {
            isPermit = true
        }
        return isPermit
    }

    /**
     * A fresh user with nothing picked gets the same premium dialog as an empty submit. Any other
     * case empties the shared lists and goes to the search screen.
     */
    override fun onBackPressed() {

        if (fromEdit != "fromEdit" && photosPathesList.isEmpty()) {
            LovelyStandardDialog(this@SpecialUSerPhotoSelcectActicity, LovelyStandardDialog.ButtonLayout.VERTICAL)
                    .setTopColorRes(R.color.green_color)
                    .setButtonsColorRes(R.color.green_color)
                    .setIcon(R.mipmap.membership_pro)
                    .setTitle(R.string.Congratulations)
                    .setMessage(R.string.you_are_now_premium)
                    .setPositiveButton(android.R.string.ok
                    ) { v ->
                        startActivity(Intent(this@SpecialUSerPhotoSelcectActicity, SoecialUserSearchActivity::class.java))
                        finish()
                    }
                    .show()
        } else {
            // New empty lists are assigned so that queued files do not carry over into the next
            // instance of this screen.
            photosPathesList = java.util.ArrayList<File>()
            photoIndex = java.util.ArrayList<String>()
            startActivity(Intent(this@SpecialUSerPhotoSelcectActicity, SoecialUserSearchActivity::class.java))
            finish()
        }
    }

    /**
     * The lists live in the companion object and outlive the activity, so they are emptied here
     * before it goes.
     */
    override fun onDestroy() {
        photosPathesList = java.util.ArrayList<File>()
        photoIndex = java.util.ArrayList<String>()
        super.onDestroy()
    }

    /**
     * Companion fields are shared by every instance of the activity for the life of the process.
     */
    companion object {

        public var currentImage = 0
        /**
         * Files saved by resizeImages and waiting for upload; the submit button reads them and
         * back and destroy empty the list.
         */
        public var photosPathesList: ArrayList<File> = ArrayList<File>()
        /**
         * Photo numbers given to saved files, in the same order as photosPathesList.
         */
        public var photoIndex = java.util.ArrayList<String>()
    }

}
