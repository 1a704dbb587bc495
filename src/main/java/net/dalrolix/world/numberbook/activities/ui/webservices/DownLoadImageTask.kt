/*
 * Downloads an image from the first URL passed to execute on a background thread, then shows the
 * decoded bitmap in the held ImageView on the UI thread.
 */
package net.dalrolix.world.numberbook.activities.ui.webservices

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.widget.ImageView

import java.net.URL

class DownLoadImageTask(var imageView: ImageView) : AsyncTask<String, Void, Bitmap>() {

    override fun doInBackground(vararg urls: String): Bitmap? {
        val urlOfImage = urls[0]
        var logo: Bitmap? = null
        try {
            // Any failure to open or decode leaves logo null, so onPostExecute passes null to the
            // ImageView.
            URL(urlOfImage).openStream().use { stream -> logo = BitmapFactory.decodeStream(stream) }
        } catch (e: Exception) { // Catch the download exception
            e.printStackTrace()
        }
        return logo
    }

    override fun onPostExecute(result: Bitmap?) {
        imageView.setImageBitmap(result)
    }
}
