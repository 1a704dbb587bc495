// Stand-in for VolleyPlus: the error getHeaders and getParams may throw.
package com.android.volley.error;

public class AuthFailureError extends VolleyError {
}
