/*
 * Generic reply envelope that Gson fills, wrapping status fields, messages and a payload typed as
 * T under ResultObject.
 */
package tr.gov.evnovia.api.response

import com.google.gson.annotations.SerializedName

open class BaseResponse<T : Any> {
    /**
     * Reading any lateinit field throws UninitializedPropertyAccessException when the JSON omitted
     * that key or sent null for it.
     */
    @SerializedName("ResultObjectEnc")
    lateinit var resultObjectEnc: String

    @SerializedName("ResultObjectTypeName")
    lateinit var resultObjectTypeName: String

    /**
     * Both Int fields keep 0 when the reply omits them.
     */
    @SerializedName("ExceptionId")
    var exceptionId: Int = 0

    @SerializedName("ResultCode")
    var resultCode: Int = 0

    @SerializedName("ResultDate")
    lateinit var resultDate: String

    @SerializedName("ResultDescription")
    lateinit var resultDescription: String

    @SerializedName("ResultMessage")
    lateinit var resultMessage: String

    @SerializedName("ResultObject")
    lateinit var resultObject: T
}
