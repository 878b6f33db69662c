/*
 * Asks for the details of one alert, identified by its EvrakUyariKey.
 */
package tr.gov.evnovia.api.request

import com.google.gson.annotations.SerializedName

data class GetAlertDetail(
    @SerializedName("EvrakUyariKey")
    val evrakUyariKey:Int
):BaseParamObject()
