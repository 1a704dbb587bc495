// Stand-in for Google sign-in (Play services auth): the sign-in intent and sign-out.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.concurrent.TimeUnit;

public class GoogleSignInClient {
    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    /**
     * This stub gives an already finished success result, while the library's signOut returns a
     * Task<Void> that completes later.
     */
    public PendingResult<Status> signOut() {
        GoogleSignIn.signOut();
        return new DonePendingResult();
    }

    private static final class DonePendingResult extends PendingResult<Status> {
        @Override
        public Status await() {
            return Status.RESULT_SUCCESS;
        }

        @Override
        public Status await(long time, TimeUnit unit) {
            return Status.RESULT_SUCCESS;
        }

        @Override
        public void cancel() {
        }

        @Override
        public boolean isCanceled() {
            return false;
        }

        @Override
        public void setResultCallback(ResultCallback<? super Status> callback) {
            callback.onResult(Status.RESULT_SUCCESS);
        }

        @Override
        public void setResultCallback(ResultCallback<? super Status> callback, long time, TimeUnit unit) {
            callback.onResult(Status.RESULT_SUCCESS);
        }
    }
}
