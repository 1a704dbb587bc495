package net.dalrolix.world.numberbook.activities.ui.utils

import android.util.Patterns

class Validator {

    /**
     * Validates an email address.
     *
     * @return An empty string if the email address is valid; otherwise, "error".
     */


    companion object{
    /**
     * An empty input does not match Patterns.EMAIL_ADDRESS, so it returns "error".
     */
    fun validateEmail(email: String): String {
        return if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            "" + "error"
        } else ""

    }}
}
