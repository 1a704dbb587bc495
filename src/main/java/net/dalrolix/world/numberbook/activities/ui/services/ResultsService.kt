/*
 * Shows a draggable floating window over other apps with the results for one phone number.
 * onCreate inflates the layout, wraps it in a LinearLayout and adds it to the WindowManager.
 * onStartCommand then fills the name, number, job, photo and name list from the intent extras, so
 * it relies on the view fields that onCreate assigns. cancelResult removes the window and stops
 * the service; it is reached from the close icon, from the timer scheduled by start, from
 * onDestroy and when no number arrives. The companion holds a context and the last names string
 * and list, shared across calls.
 */
package net.dalrolix.world.numberbook.activities.ui.services

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import com.squareup.picasso.Picasso

import java.util.Timer
import java.util.TimerTask

import net.dalrolix.world.numberbook.activities.ui.adapters.IncommingCallResultAdapter
import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.utils.App
import net.dalrolix.world.numberbook.activities.ui.utils.AppPreferencesPropertyKey
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.dalrolix.world.numberbook.activities.ui.webservices.APIConstants
import net.cydelia.kwaitcaller.R

import org.json.JSONArray

class ResultsService : Service() {
    /**
     * Delay in milliseconds (30 seconds) after which the timer scheduled by start closes the
     * results.
     */
    private val duration = 30000L
    internal var windowManager: WindowManager? = null
    internal var params: WindowManager.LayoutParams? = null
    /**
     * Wrapper that is added to and removed from the window manager; cancelResult sets it to null
     * after removing it, so later calls can tell the window is already gone.
     */
    internal var ll: LinearLayout? = null
    internal var usersListView: ListView? = null
    internal var mobileText: TextView? = null
    internal var mobileNumber: String? = null
    /**
     * Only start assigns this; cancelResult uses its presence to choose stopService through a
     * context over stopSelf.
     */
    internal var timer: Timer? = null
    var tvJob: TextView? = null
    var nameTv: TextView? = null
    var phoneTv: TextView? = null
    var id: String? = null
    var photoNames: String? = null
    var img_call: ImageView? = null


    @SuppressLint("SetTextI18n")
    override fun onCreate() {
        super.onCreate()
        // The condition is strictly greater than O, so API 26 itself does not call
        // startForeground. Its notification needs a channel there.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel("results", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
            // The "results" channel is created just before, because a notification posted on a
            // channel id that does not exist yet is not shown.
            startForeground(1, Notification.Builder(this, "results").setSmallIcon(R.mipmap.ic_launcher).build())
        }
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        Log.e("onCreate", "onCreate")
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val view = inflater.inflate(R.layout.incomming_call_toast, null)
        val root: ViewGroup = view.findViewById(R.id.toast_Lin_layout_root)

        // The close icon passes the companion context rather than this service to cancelResult.
        view.findViewById<ImageView>(R.id.imageView1).setOnClickListener({ cancelResult(context) })

        usersListView = view.findViewById<ListView>(R.id.usersListView)
        nameTv = view.findViewById<TextView>(R.id.dialog_name)
        phoneTv = view.findViewById<TextView>(R.id.dialog_number)
        tvJob = view.findViewById<TextView>(R.id.special_call_job)
        img_call = view.findViewById<ImageView>(R.id.img_call_image)

        // Holds the inflated root and is the view that receives drag touches.
        ll = LinearLayout(this)
        ll!!.orientation = LinearLayout.VERTICAL
        ll!!.setBackgroundColor(Color.TRANSPARENT)
        ll!!.addView(root)

        // From O on, TYPE_APPLICATION_OVERLAY is the window type apps may use for overlays, and
        // older versions get TYPE_PHONE. FLAG_NOT_FOCUSABLE leaves key input with the app
        // underneath, and the other two flags let the window show over the lock screen and wake
        // the display.
        params = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                PixelFormat.TRANSLUCENT
            )
        } else {
            WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                PixelFormat.TRANSLUCENT
            )
        }
        // setPosition must run before gravity is read from position, and x and y then start at the
        // width and height from the root's layout params, taken as offsets from that gravity edge.
        val viewParams = root.getLayoutParams()
        setPosition(getApplicationContext())

        params!!.gravity = position
        params!!.x = viewParams.width
        params!!.y = viewParams.height
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The window is added only if the user has allowed drawing over other apps; otherwise
            // nothing is attached, the service keeps running, and cancelResult later falls to its
            // stop branches.
            if (Settings.canDrawOverlays(this)) {
                windowManager!!.addView(ll, params)
                try {
                    // The fields of the listener keep the window position and finger position from
                    // ACTION_DOWN between events.
                    ll!!.setOnTouchListener(object : View.OnTouchListener {
                        var initialX: Int = 0
                        var initialY: Int = 0
                        var initialTouchX: Float = 0.toFloat()
                        var initialTouchY: Float = 0.toFloat()
                        override fun onTouch(v: View, event: MotionEvent): Boolean {
                            Log.d("onTouch", "onTouch")
                            v.performClick()
                            when (event.action) {
                                MotionEvent.ACTION_DOWN -> {
                                    initialX = params!!.x
                                    initialY = params!!.y
                                    initialTouchX = event.rawX
                                    initialTouchY = event.rawY
                                    return true
                                }
                                // Returning true for down, up and move consumes the whole gesture;
                                // any other action returns false.
                                MotionEvent.ACTION_UP -> return true
                                MotionEvent.ACTION_MOVE -> {
                                    // The new position is the start position plus the finger's
                                    // travel: a window at x=40, touched at rawX=100 and dragged to
                                    // rawX=160, moves to x=100.
                                    params!!.x = initialX + (event.rawX - initialTouchX).toInt()
                                    params!!.y = initialY + (event.rawY - initialTouchY).toInt()
                                    if (windowManager != null && ll != null)
                                        windowManager!!.updateViewLayout(ll, params)
                                    return true
                                }
                            }
                            return false
                        }
                    })
                } catch (ex: Exception) {
                }

            }
        } else {
            // Below M there is no runtime overlay check, so the window is added directly, with the
            // same drag handling as above.
            windowManager!!.addView(ll, params)

            try {
                ll!!.setOnTouchListener(object : View.OnTouchListener {
                    var initialX: Int = 0
                    var initialY: Int = 0
                    var initialTouchX: Float = 0.toFloat()
                    var initialTouchY: Float = 0.toFloat()
                    override fun onTouch(v: View, event: MotionEvent): Boolean {
                        Log.d("onTouch", "onTouch")
                        v.performClick()
                        when (event.action) {
                            MotionEvent.ACTION_DOWN -> {
                                initialX = params!!.x
                                initialY = params!!.y
                                initialTouchX = event.rawX
                                initialTouchY = event.rawY
                                return true
                            }
                            MotionEvent.ACTION_UP -> return true
                            MotionEvent.ACTION_MOVE -> {
                                params!!.x = initialX + (event.rawX - initialTouchX).toInt()
                                params!!.y = initialY + (event.rawY - initialTouchY).toInt()
                                if (windowManager != null && ll != null)
                                    windowManager!!.updateViewLayout(ll, params)
                                return true
                            }
                        }
                        return false
                    }
                })
            } catch (ex: Exception) {
            }
        }
    }

    companion object {
        /**
         * The context defaults to App.context until start replaces it, and onStartCommand loads
         * the photo with it. usersList is lateinit, so reading it before the first onStartCommand
         * throws UninitializedPropertyAccessException.
         */
        var name0: String? = null
        lateinit var usersList: ArrayList<String>
        var usersStr: String? = null
        var context: Context = App.context
    }


    /**
     * If the overlay is still attached (it has a window token), it is removed, ll is set to null
     * so later calls skip this branch, and the service stops. Otherwise, if a timer was set, the
     * service is stopped through the given context and the timer ended; with no timer the service
     * stops itself. Any exception is swallowed.
     */
    fun cancelResult(context: Context) {
        try {
            Log.e("cancelResult", "cancelResult")
            // A view that was removed, or never added because permission was missing, has no
            // window token, so this branch runs at most once per window.
            if (ll != null && ll!!.getWindowToken() != null) {
                windowManager!!.removeView(ll)
                ll = null
                Log.d("cancel", "Removed From window")
                stopSelf()
                return
            }
            if (timer != null) {
                context.stopService(Intent(context, ResultsService::class.java))
                timer!!.cancel()
                timer = null
            } else {
                stopSelf()
            }

        } catch (ignored: Exception) {
        }

    }

    /**
     * Stores ctx for the companion, starts the service, and schedules a timer task that closes the
     * results through cancelResult after duration.
     */
    fun start(ctx: Context, intent: Intent) {

        // Replaces the companion context, which the close icon and the photo loading in
        // onStartCommand then use.
        ResultsService.context = ctx

        ctx.startService(intent)
        timer = Timer().also {
            it.schedule(object : TimerTask() {
                override fun run() {
                    // Cancels this TimerTask before closing, so the timer cannot run it again.
                    cancel()
                    cancelResult(ctx)
                }
            }, duration)
        }
    }

    /**
     * The names extra comes in two shapes. With a "job" extra it is a JSON array of strings, and
     * the header becomes the last entry: ["A","B"] gives B. Without "job" it is an array of
     * objects with a "name" key, and the header is the first one: [{"name":"A"},{"name":"B"}]
     * gives A. A null intent skips all of this.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            var headerName = ""


            // getExtras()!! throws if the intent carries no extras at all.
            if (intent.getExtras()!!.containsKey("job")) {
                // A job that arrives as the text "null" is shown as empty.
                tvJob?.text =
                    if ((intent.getExtras()!!.getString("job").equals("null"))) "" else intent.getExtras()!!.getString(
                        "job"
                    )

                photoNames = intent.getExtras()!!.getString("photos")
                id = intent.getExtras()!!.getString("id")
                // The URL joins the id, a dash, the first character of the photos extra and
                // ".jpg": id "12" with photos "3,4" loads the image named 12-3.jpg. Picasso
                // fetches it asynchronously into img_call.
                Picasso.with(context)  //get images from online/server
                    .load(
                        APIConstants.imageRetrieveURL + id
                                + "-" + photoNames!![0] + ".jpg"
                    )
                    .into(img_call)
            } else {
                // A result without job clears the previous caller's job and photo.
                tvJob?.text = ""
                img_call?.setImageResource(R.mipmap.normal_user)
            }

            mobileNumber = intent.getStringExtra("number")
            usersStr = intent.getStringExtra("names")
            var jArray = JSONArray(usersStr)
            usersList = ArrayList<String>()


            if (intent.getExtras()!!.containsKey("job")) {
                for (i in 0..jArray.length() - 1) {
                    usersList.add(jArray.get(i).toString())
                    headerName = jArray.get(i).toString()

                }
            } else {
                // This branch reads the same extras again and reparses them, this time as objects,
                // before collecting the names.
                mobileNumber = intent.getStringExtra("number")
                usersStr = intent.getStringExtra("names")

                jArray = JSONArray(usersStr)
                usersList = ArrayList<String>()


                for (i in 0..jArray.length() - 1) {
                    val usersJson = jArray.getJSONObject(i)
                    usersList.add(usersJson.getString("name"))

                    if (i == 0) //here only first one should be picked for the group
                        headerName = usersJson.getString("name")
                }

            }




            // A missing or empty number closes the results before any view is filled, although the
            // names have already been parsed into usersList.
            if (mobileNumber == null || TextUtils.isEmpty(mobileNumber)) {
                cancelResult(context)
                return super.onStartCommand(intent, flags, startId)
            }

            if (mobileNumber != null) {
                phoneTv!!.setText(mobileNumber)
            }
            // With an empty array the number is shown, but the header and list keep whatever an
            // earlier call set.
            if (jArray.length() == 0) {

                return super.onStartCommand(intent, flags, startId)
            }
            nameTv?.setText(headerName)
            // A new adapter is set on every call, replacing the previous list.
            usersListView!!.setAdapter(
                IncommingCallResultAdapter(
                    this,
                    R.layout.list_item_incoming_call_results,
                    usersList
                )
            )

        }
        // The default result of Service.onStartCommand is START_STICKY for current targets, so the
        // system may restart the service with a null intent, which the null check above skips.
        return super.onStartCommand(intent, flags, startId)

    }

    override fun onBind(intent: Intent): IBinder? = null

    /**
     * Running cancelResult here removes the window however the service is stopped; if ll is
     * already null, the call falls to the stop branches instead.
     */
    override fun onDestroy() {
        super.onDestroy()
        cancelResult(context)
    }

    /**
     * setPosition writes this value and onCreate uses it as the window gravity.
     */
    internal var position: Int = 0

    private fun setPosition(context: Context) {
        // An empty preference centres the window, and any value other than top, bottom, center or
        // empty falls back to top centre, the same as "top".
        position = when (MyPreferenceManager.getFromSharedPreferences(context, Constants.toastPosition)) {
            "top" -> {
                Gravity.TOP or Gravity.CENTER_HORIZONTAL
            }
            "bottom" -> {
                Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            }
            "center", "" -> {
                Gravity.CENTER
            }
            else -> {
                Gravity.TOP or Gravity.CENTER_HORIZONTAL
            }
        }
    }

    /**
     * Reads an int from the app's own preferences file and returns 0 when the key is absent.
     */
    private fun getUserPrefPosition(ctx: Context): Int {
        return ctx.getSharedPreferences(AppPreferencesPropertyKey.PROPERTY_APP_PREFERENCES_NAME, MODE_PRIVATE)
                .getInt(AppPreferencesPropertyKey.PROPERTY_DISPLAYED_RESULT_NUM_POSITION, 0)
    }

}
