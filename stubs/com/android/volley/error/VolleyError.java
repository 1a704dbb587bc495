// Stand-in for VolleyPlus: the error handed to an ErrorListener.
package com.android.volley.error;

public class VolleyError extends Exception {
    public VolleyError() {
    }

    public VolleyError(String message) {
        super(message);
    }

    public VolleyError(Throwable cause) {
        super(cause);
    }
}
