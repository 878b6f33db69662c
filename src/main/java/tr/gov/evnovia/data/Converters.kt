package tr.gov.evnovia.data

import com.google.gson.Gson
import tr.gov.evnovia.api.response.login.Role

class Converters {

    /**
     * Gson writes a null list as the text "null", not as an empty array.
     */
    fun listToJson(value: List<Role>?): String = Gson().toJson(value)

    /**
     * Parses into an array first so the Role element type survives erasure. The text "null" reads
     * back as a null list.
     */
    fun jsonToList(value: String): List<Role>? = Gson().fromJson(value, Array<Role>::class.java)?.toList()

}
