/*
 * Gson request body sending a single integer as KullaniciBirimKey.
 */
package tr.gov.evnovia.api.request

import com.google.gson.annotations.SerializedName

data class UserActiveUnitChange(
    @SerializedName("KullaniciBirimKey")
    var kullaniciBirimKey: Int
): BaseParamObject()
