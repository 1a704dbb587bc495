/*
 * Holds the web-service base addresses and the request names sent to them as strings in a
 * companion object, so callers read them as APIConstants.NAME without an instance. Fields declared
 * var can be reassigned at runtime, and every reader then sees the new value; val fields stay
 * fixed.
 */
package net.dalrolix.world.numberbook.activities.ui.webservices

class APIConstants {
    companion object {
        /*
        * Api Constants
        *
        * */
        var MAIN_ENDPOINT = "https://api.directory.example/api/v1/"
        var imageRetrieveURL = "http://cdn.directory.example/"
        var deleteImageURL = "https://photos.example/api/deleteimage/"
        var normalUploadURL = "https://photo-service.example/api/uploadfile"
        var specialUploadURL = "https://upload.example/api/uploadfile"
        var REGISTERATIONREQUEST = "registeruser"
        val UPGRADE_REQUEST = "upgradeuser"
        val newUpgrade = "newupgradeuser"
        val renewAction = "renewuserpack"
        val cancelUser = "canceluserpack"
        val CONTACTS_REQUEST = "newcontact"
        val PHOTO_REQUEST = "updatephoto2"
        val SEARCH_REQUEST = "manualsearch3"
        val reportRequest = "addrequest"
        val loginByNumber = "loguserphone"
        val getVerify = "verifyphonelogin"
        val checkCode = "verifyphonecode"
        val searchByName = "searchbyname"
        val newSocialResult = "socialregister"
        val completeProfile = "validateprofiledata"
        var updateProfile = "updateprofile"
        var verifyResendCode = "resendupdatedcode"
        val verifyUpdat = "verifyupdatedcode"
        val CALL_SEARCH_REQUEST = "contactsearch3"
        val SEND_CODE = "verifycode"
        val RESEND_CODE = "resendcode"

    }
}
