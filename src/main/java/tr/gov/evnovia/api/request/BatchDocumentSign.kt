/*
 * Holds one document's key with two Int flags sent as EImzaZorunluMu and EntegreMi; it is not
 * Parcelable.
 */
package tr.gov.evnovia.api.request

import com.google.gson.annotations.SerializedName

data class BatchDocumentSign (
        @SerializedName("EImzaZorunluMu")
        var eImzaZorunluMu: Int,

        @SerializedName("EntegreMi")
        var entegreMi: Int,

        @SerializedName("EvrakKey")
        var evrakKey: Int
)
