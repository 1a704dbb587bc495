package net.dalrolix.world.numberbook.activities.ui.utils

object AppPreferencesPropertyKey {


    /**
     * Name of the shared preferences file. The other values are keys inside it, so renaming any of
     * them loses the values already stored.
     */
    val PROPERTY_APP_PREFERENCES_NAME = "numberBook"

    // preferences properties
    val PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTimeMs"
    val PROPERTY_APP_VERSION = "appVersion"

    val PROPERTY_NEW_CHECKED = "whats_new_checked"

    val PROPERTY_REG_ID = "registration_id"
    val PROPERTY_USER_ID = "user_id"

    val PROPERTY_USER_ACCEPT_AGGREMENT = "user_aggrement"
    val PROPERTY_CLIPBOARD_SERVICE_RUNNING_STATUS = "clipboard_status"
    val PROPERTY_DEACTIVATE_WHOSCALL = "deactivate_whos_call"
    val PROPERTY_DISPLAYED_RESULT_NUM_POSITION = "result_num_position"

}
