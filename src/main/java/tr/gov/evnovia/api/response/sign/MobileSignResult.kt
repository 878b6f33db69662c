/*
 * Gson-mapped result of a mobile signing call: a success flag with message and description
 * strings; not Parcelable.
 */
package tr.gov.evnovia.api.response.sign

import com.google.gson.annotations.SerializedName

data class MobileSignResult(

        @SerializedName("MobileSignSuccessed")
        var mobileSignSuccessed: Boolean,
        @SerializedName("ResultMessage")
        var resultMessage: String,
        @SerializedName("ResultDescription")
        var resultDescription: String

)
