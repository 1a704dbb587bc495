/*
 * Gathers Android helpers for activities: network and location checks, runtime-permission checks
 * and requests, adding, finding, reading and deleting device contacts through the contacts content
 * provider, and small UI feedback such as dialogs, a snackbar, a progress bar and the soft
 * keyboard. None of the methods keeps state between calls; each works on the Context or Activity
 * it is given. The contact methods need the contacts permissions first, which
 * checkContactsPermissions, hasPermissions and requestPermissions cover. Contact writes are built
 * as ContentProviderOperation lists and applied in one applyBatch call, so the steps of one insert
 * or one delete go to the provider together.
 */
package net.dalrolix.world.numberbook.activities.ui.utils

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.app.ProgressDialog
import android.content.ContentProviderOperation
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.OperationApplicationException
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Color
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.RemoteException
import android.provider.ContactsContract
import android.provider.Settings
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import kotlin.Pair
import net.cydelia.kwaitcaller.R

/**
 * A singleton object, so callers reach every helper as Utils.name without creating an instance.
 */
object Utils {
    var progressDialog: ProgressDialog? = null
    /**
     * These column names feed the projections and the selection in getAll.
     */
    private val CONTACT_ID = ContactsContract.Contacts._ID
    private val HAS_PHONE_NUMBER = ContactsContract.Contacts.HAS_PHONE_NUMBER
    private val PHONE_NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER
    private val PHONE_CONTACT_ID = ContactsContract.CommonDataKinds.Phone.CONTACT_ID
    var alert: AlertDialog? = null
    fun openConnection(context: Context) {
        // The dialog cannot be cancelled, so the user must press a button. "Connect to WIFI" opens
        // the system Wi-Fi settings, while "Quit" only shows a toast as the dialog closes.
        val builder = AlertDialog.Builder(context)
        builder.setMessage("Connect to wifi or quit")
                .setCancelable(false)
                .setPositiveButton("Connect to WIFI") { dialog, id -> context.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS)) }
                .setNegativeButton("Quit") { dialog, id ->
                    Toast.makeText(context, "You must connect to wifi", Toast.LENGTH_LONG).show()
                }
        builder.create().show()
    }

    //check active network connection
    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Returns true only when there is an active network and it reports itself connected; with
        // no active network the first check stops before isConnected is read.
        return connectivityManager.activeNetworkInfo != null && connectivityManager.activeNetworkInfo.isConnected
    }

    // insert contact number
    fun insert(context: Context, name: String, phone: String): Boolean {
        var ops = ArrayList<ContentProviderOperation>()
        // Because ops is still empty this is 0, the index of the raw-contact insert. The name and
        // phone rows use it as a back reference, so their RAW_CONTACT_ID becomes the id that
        // operation 0 creates in the same batch.
        val rawContactInsertIndex = ops.size

        // insert raw contact
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build())
        // insert contact name
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
                .build())
        // insert Phone number
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                .build())
        // The batch results are not read. True means applyBatch finished, and false covers only a
        // RemoteException or an OperationApplicationException.
        try {
            val contentProviderResults = context.contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
            return true
        } catch (e: RemoteException) {
            return false
        } catch (e: OperationApplicationException) {
            return false
        }

    }

    // check if contact exists or not
    fun contactExists(context: Context, num: String): Boolean {
        // Uri.encode escapes characters such as spaces or '+' so the number is safe as a path
        // segment. The provider then matches it against stored numbers by its own phone matching
        // rules.
        val lookupUri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(num))
        val mPhoneNumberProjection = arrayOf(ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME)
        var cur: Cursor? = null
        try {
            cur = context.contentResolver.query(lookupUri, mPhoneNumberProjection, null, null, null)
            // The query result must be non-null here. Any first row means at least one contact
            // holds the number.
            if (cur!!.moveToFirst()) {
                return true
            }
        } finally {
            // Runs on every exit, including the early return true, so the cursor is always closed.
            cur?.close()
        }
        return false

    }

    // fetch all phone numbers from contacts
    fun getAll(context: Context): Pair<ArrayList<String>, ArrayList<String>>? {
        // Reads one row per stored phone number, with the owning contact id and display name.
        val cr = context.contentResolver
        val displayName: ArrayList<String>
        var phoneNumber = ArrayList<String>()
        displayName=ArrayList<String>()
        val c = cr.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, arrayOf(PHONE_NUMBER, PHONE_CONTACT_ID, ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null)

        if (c != null) {
            if (c.count > 0) {

                val numbersById:MutableMap<kotlin.Int,ArrayList<String>>? = hashMapOf()

                // Each row appends one number and one display name, so the two lists stay the same
                // length and index i in each comes from the same row. For example, three phone
                // rows give two lists of three entries.
                while (c.moveToNext()) {

                    val id = c.getInt(c
                            .getColumnIndex(PHONE_CONTACT_ID))
                    val name = c
                            .getString(c
                                    .getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME))
                    if (numbersById!!.containsKey(id)) {
                        phoneNumber = numbersById!![id]!!
                    }
                    phoneNumber.add(c
                            .getString(c
                                    .getColumnIndex(PHONE_NUMBER)))

                    displayName.add(name)
                    numbersById!![id] = phoneNumber

                }

                val contacts = cr
                        .query(ContactsContract.Contacts.CONTENT_URI,
                                arrayOf(CONTACT_ID, HAS_PHONE_NUMBER,
                                        ContactsContract.PhoneLookup.DISPLAY_NAME),
                                HAS_PHONE_NUMBER + " > 0", null, null)
                contacts?.close()
                c.close()
                // The first element holds the numbers and the second holds the names, in the
                // query's row order.
                return Pair(phoneNumber, displayName)
            }
            c.close()
        }

        // Null, not an empty pair, is returned when the cursor is null or has no rows, so callers
        // must check for null.
        return null
    }

    // show Error Message
    fun showError(context: Context, message: String, retry: Boolean) {
        // OK only dismisses the dialog. The Retry button is added only when retry is true.
        val builder = AlertDialog.Builder(context)
                .setTitle("Error")
                .setMessage(message)
                .setPositiveButton("OK", DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() })

        if (retry) {
            builder.setNegativeButton("Retry") { dialog, which ->
            }
        }
        builder.create().show()
    }

    // check permissions
    fun checkContactsPermissions(context: Context, requestCode: Int): Boolean {
        // Requesting starts when WRITE or READ is denied. Only when both are granted does the
        // method return true.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // The context must be an Activity here, or the cast throws ClassCastException.
            val activity = context as Activity
            // The request is made only when no rationale is due for either permission; otherwise
            // the method returns false without asking. The request also includes
            // READ_EXTERNAL_STORAGE, and the answer arrives in the activity's
            // onRequestPermissionsResult with requestCode.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_CONTACTS)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CONTACTS)) {
                ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE), requestCode)
                return false
            }
            return false
        }
        return true
    }

    /**
     * The vararg form and the Array form both compile to a String[] parameter, so this JVM name
     * keeps their signatures from clashing.
     */
    @JvmName("hasPermissionsOf")
    fun hasPermissions(context: Context, vararg permissions: String) = hasPermissions(context, arrayOf(*permissions))

    /**
     * On API 22 and below the condition is false for every entry, so the result is true. An empty
     * array also gives true.
     */
    @TargetApi(Build.VERSION_CODES.M)
    fun hasPermissions(context: Context, permissions: Array<String>): Boolean {
        //string list of permissions we need
        for (perms in permissions) {
            //check all permissions
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && context.checkSelfPermission(perms) != PackageManager.PERMISSION_GRANTED) {
                //if any permission failed then we do no have permission
                return false
            }
        }
        return true
    }

    fun requestPermissions(activity: Activity, reuestId: Int, permissions: Array<String>) {
        // Below API 23 nothing is requested, since the permissions are not asked for at runtime
        // there.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            ActivityCompat.requestPermissions(activity, permissions, reuestId)
        }
    }


    //check internet connection
    fun haveNetworkConnection(context: Context): Boolean {
        val cm = context
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        var haveConnectedWifi = false
        var haveConnectedMobile = false

        // Walks every network the system reports, not only the active one.
        val netInfo = cm.allNetworkInfo
        for (ni in netInfo) {
            if (ni.typeName.equals("WIFI", ignoreCase = true))
                if (ni.isConnected)
                    haveConnectedWifi = true
            if (ni.typeName.equals("MOBILE", ignoreCase = true))
                if (ni.isConnected)
                    haveConnectedMobile = true
        }
        // Only networks typed WIFI or MOBILE count; any other type never makes this true.
        return haveConnectedWifi || haveConnectedMobile
    }
    //show simple message
    fun showDialog(message: String, context: Context) {
        val builder = AlertDialog.Builder(context)
        builder.setMessage(message)
        // Back or a tap outside closes the dialog, and OK cancels it the same way.
        builder.setCancelable(true)
        builder.setPositiveButton("OK") { dialog, id ->
            dialog.cancel()
        }
        builder.create().show()
    }




    //show Snack Bar Message
    fun showActionSnackBar(activity: Activity, gravity: Int, message: String, actionName: String?, listener: View.OnClickListener?) {
        // android.R.id.content is the activity's content root, which Snackbar uses as its anchor.
        val view = activity.window.decorView.findViewById<View>(android.R.id.content)
        val snackBar = Snackbar.make(view, message, Snackbar.LENGTH_LONG)
        // The action is set only when both name and listener are given, and the duration then
        // drops from long to short.
        if (listener != null && actionName != null) {
            snackBar.setAction(actionName, listener)
            snackBar.duration = Snackbar.LENGTH_SHORT
        }
        snackBar.setActionTextColor(Color.WHITE)
        val snackBarView = snackBar.view
        // The text view is found through this app's R.id.snackbar_text and turned yellow; the
        // action text stays white.
        val textView = snackBarView.findViewById<TextView>(R.id.snackbar_text)
        textView.setTextColor(Color.YELLOW)

        // Gravity is applied only when the snackbar sits in a CoordinatorLayout or a FrameLayout;
        // any other parent keeps its default position.
        if (snackBarView.layoutParams is CoordinatorLayout.LayoutParams) {
            val params = snackBarView.layoutParams as CoordinatorLayout.LayoutParams
            params.gravity = gravity
            snackBarView.layoutParams = params
        } else if (snackBarView.layoutParams is FrameLayout.LayoutParams) {
            val params = snackBarView.layoutParams as FrameLayout.LayoutParams
            params.gravity = gravity
            snackBarView.layoutParams = params
        }
        snackBar.show()
    }
    //check whether GPS or network location is enabled
    fun isLocationServiceEnabled(context: Context):Boolean {
        val lm:LocationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Either provider being enabled is enough.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    //show progress bar when submitt
    fun showProgressBar(progressBar: ProgressBar?, activity: Activity?) {

        // Nothing happens unless both the bar and the activity are non-null.
        progressBar?.let { progress ->
                activity?.let {
                    progressBar.visibility = View.VISIBLE
                    // FLAG_NOT_TOUCHABLE stops the whole window from receiving touches until
                    // hideProgressBar clears it, so each show needs a matching hide.
                    it.getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                }
        }
    }

    //dismiss progress bar when data available
    fun hideProgressBar(progressBar: ProgressBar?, activity: Activity?) {
        progressBar?.let { progress ->
                activity?.let {
                    progressBar.visibility = View.GONE
                    // This clears the flag set by showProgressBar and makes the window take
                    // touches again.
                    it.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                }
        }
    }

    // retrieve to go to settings of aplication
    fun goToSettings(context: Activity, requestCode: Int) {
        val settings: Intent
        settings = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // The "package:" URI makes the settings screen open this app's own details page.
        settings.data = Uri.parse("package:" + context.packageName)
        // The result returns to the activity's onActivityResult with requestCode.
        context.startActivityForResult(settings, requestCode)
    }
    // call to delete Contact by passing number
    fun deleteContact(number: String, context: Context): Boolean {
        val contentResolver = context.contentResolver
        // The lookup below adds one raw-contact delete for each contact id that matches the
        // number.
        val ops = ArrayList<ContentProviderOperation>()
        try {
            // The number is looked up as in contactExists, and the raw contacts of every contact
            // holding it are deleted.
            contentResolver.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                    arrayOf(ContactsContract.PhoneLookup._ID), null, null, null)?.use { cur ->
                while (cur.moveToNext()) ops.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI)
                        .withSelection(ContactsContract.RawContacts.CONTACT_ID + " = ? ", arrayOf<String?>(cur.getString(0)))
                        .build())
            }
        } catch (e: Exception) {
            // A failed lookup returns false before any batch is applied.
            e.printStackTrace()
            return false
        }

        try {
            // All the collected deletes go in one call; when nothing matched, the list is empty.
            contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }

    }



    //close keyboard after typing
    fun hideSoftKeyboard(activity: Activity) {
        // With no focused view there is no window token, so nothing is done.
        if (activity.getCurrentFocus() != null) {

            val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(
                    activity.getCurrentFocus()!!.getWindowToken(), 0
            )
        }
    }
    //show keyboard in edittExt
    fun showKeyboard(mEtSearch: EditText, context: Context) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // toggleSoftInput shows the keyboard if it is hidden and hides it if it is shown.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
        // The posted action runs after pending layout and moves the cursor to the end of the
        // current text.
        mEtSearch.post { mEtSearch.setSelection(mEtSearch.text.toString().length) }
        mEtSearch.requestFocus()
    }

}
