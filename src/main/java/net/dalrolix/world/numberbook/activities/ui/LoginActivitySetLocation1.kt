package net.dalrolix.world.numberbook.activities.ui

import android.location.Location
import android.util.Log

import com.google.android.gms.tasks.OnSuccessListener

import kotlin.jvm.internal.Ref

/**
 * It writes into shared Ref holders, so the caller sees the coordinates after success.
 */
internal class LoginActivitySetLocation1(private val lat: Ref.ObjectRef<Double?>, private val lng: Ref.ObjectRef<Double?>) : OnSuccessListener<Location> {
    override fun onSuccess(location: Location?) {
        // This assumes a non-null location.
        lat.element = location!!.latitude
        lng.element = location.longitude
        Log.e("location", lat.element.toString() + " " + lng.element!!.toDouble())
    }
}
