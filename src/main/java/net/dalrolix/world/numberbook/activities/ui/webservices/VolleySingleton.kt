package net.dalrolix.world.numberbook.activities.ui.webservices

import android.content.Context
import com.android.volley.Request
import com.android.volley.RequestQueue

/**
 * One request queue for the whole app.
 */
class VolleySingleton private constructor() {
    val requestQueue = RequestQueue()

    fun <T> addToRequestQueue(request: Request<T>, tag: String) {
        request.tag = tag
        requestQueue.add(request)
    }

    companion object {
        private var instance: VolleySingleton? = null
        private var certName: String? = null

        @Synchronized
        fun getInstance(context: Context): VolleySingleton {
            if (instance == null) instance = VolleySingleton()
            return instance!!
        }

        /**
         * Names the certificate that the next requests are meant for, "photo" for the photo hosts.
         */
        fun setCertName(name: String) {
            certName = name
        }
    }
}
