package net.dalrolix.world.numberbook.activities.ui.webservices

import com.google.gson.Gson

import org.json.JSONException

/**
 * This class is responsible for parsing json  objects of Server resonse.
 */
class JsonParser {

    /**
     * Parsing a string version of the response to specified object type.
     * @param response string version of the Server response.
     * @param clas class representing the desired object.
     * @return specified class.
     */
    @Throws(JSONException::class)
    fun parseToAppResponse(response: String, clas: Class<*>): Any? {
        val gson = Gson()
        var result: Any? = null
        try {
            // Any parse failure, including a type mismatch, is caught here and returns null, so
            // callers must null-check the result.
            result = gson.fromJson(response, clas)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    companion object {

        private  var jsonParser: JsonParser? =null
        /**
         * Returning unique instance.
         *
         * @return the shared parser, created on first use.
         */
        val instance: JsonParser
            get() {
                // Created on first access and reused by every later call.
                if (jsonParser == null) {
                    jsonParser = JsonParser()
                }
                return jsonParser!!
            }
    }
}
