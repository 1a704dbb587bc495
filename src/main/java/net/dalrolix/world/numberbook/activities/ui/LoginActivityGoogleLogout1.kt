package net.dalrolix.world.numberbook.activities.ui

import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.api.Status

/**
 * The sign-out result is received but its status is never inspected.
 */
internal object LoginActivityGoogleLogout1 : ResultCallback<Status> {
    override fun onResult(status: Status) {}
}
