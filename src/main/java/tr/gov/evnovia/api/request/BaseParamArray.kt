/*
 * Sends a list of parameters as ParamArray, plus the inherited token and user fields.
 */
package tr.gov.evnovia.api.request

import com.google.gson.annotations.SerializedName

open class BaseParamArray<P>(
        @SerializedName("ParamArray")
        var paramObject: List<P>? = null
) : BaseParamObject()
