/*
 * Holds shared string keys and integer codes in a companion object, so callers read them as
 * Constants.NAME without creating an instance. Most entries are string constants, while
 * RC_SIGN_IN, REQUEST_SMS and REQUEST_STORAGE are integers. Entries declared with var can be
 * reassigned at runtime, which changes the value for every later reader in the process.
 */
package net.dalrolix.world.numberbook.activities.ui.constants

class Constants {
    companion object {
        val APP_BILLING_CERTIFICATE = "YOUR_BASE64_ENCODED_PUBLIC_KEY"

        val DATABASE_ID = "databaseId"

        val WAD = "wad"
        val points = "points"
        var company = "userCompany"

        var address = "userAddress"

        val toastPosition = "position"
        val invalidPack = "invalidPack"
        val InFillingData = "in_filling_data"

        val SPECIAL_USER_NAME = "sname"
        val SPECIAL_USER_GENDER = "gender"
        val SPECIAL_USER_JOB = "job"
        val SPECIAL_USER_EMAIL = "email"
        val SPECIAL_USER_NUMBER = "snumber"
        val SPECIAL_USER_CountryName = "counrtryname"

        val fromNotification = "fromNotification"


        val USER_PHOTOS = "userPhotos"
        val PACKST = "packSt"
        val INVERIFY = "inVerify"
        val RTOKEN = "rtoken"
        val DAYS_NO = "daysNo"
        val MAX_DAYS = "maxDays"
        val nextPhoto = "nextPhoto"


        val PACKAGE_ID = "packageID"
        val TEMP_SPECIAL = "tempSpecial"
        val TEMP_PACK_ID = "tempPackId"

        val NUM = "phoneNo"
        val LAST_SEARCHED = "lastSearched"
        val isIncomingAllowed = "isIncomingAllowed"
        /**
         * Without the JvmName, this function and the getter of the isIncomingAllowed property
         * would both compile to isIncomingAllowed() and clash on the JVM, so Java callers reach
         * this one as isIncomingAllowedKey().
         */
        @JvmName("isIncomingAllowedKey") fun isIncomingAllowed() = isIncomingAllowed
        val isoutgoingAllowed = "isoutgoingAllowed"

        val RC_SIGN_IN = 9001
        val LOGIN_TYPE = "login_type"
        val LOGGED = "logged"
        val currentUserLocation = "currentUserLocation"

        val LASTUPDATEDPHOTONUMBER = "last_updated"

        /**
         * Like company and address, these are var, so an assignment anywhere replaces the value
         * for all later reads.
         */
        var numberByNumber = "byNumberNumber"
        var byNumberCompany = "byNumberCompany"
        var byNumberJob = "byNumberJob"
        var byNumberEmail = "byNumberEmail"
        var byNumberGender = "ByNumberGender"
        var byNumberfullName = "byNumberFullName"
        var byNumberAddress = "byNumberAddress"
        var byNumberId = "byNumberId"

        val SPECIAL_USER_NUMBER_byNumber = "bynumber"

        val monthlyPakage = "dalilk_monthly_package"
        val halfYearPackage = "dalilk_yearly_package"
        val yearlyPackage = "dalilk_half_year_package"
        val recentUpgradedPackage = "recent_package"
        val NORMAL_USER_NAME = "username"
        val REQUEST_SMS = 11
        val REQUEST_STORAGE = 10
    }
}
