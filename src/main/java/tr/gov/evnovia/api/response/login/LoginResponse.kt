/*
 * Gson decodes the login reply into these read-only fields. Only userCredential is declared
 * nullable, so callers must handle a missing credential. BaseResponse is parameterised on this
 * class itself, and @Parcelize generates the Parcelable code.
 */
package tr.gov.evnovia.api.response.login

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.parcelize.Parcelize

import tr.gov.evnovia.api.response.BaseResponse

@Parcelize
data class LoginResponse(
    @SerializedName("DogrulamaBasariliMi")
    val dogrulamaBasariliMi: Boolean,
    @SerializedName("SonucAciklama")
    val sonucAciklama: String,
    @SerializedName("TestServerBaseUrl")
    val testServerBaseUrl: String,
    @SerializedName("IsTestUser")
    val isTestUser: Boolean,
    @SerializedName("MaxListSizeOfDocumentsThatCanBeSigned")
    val maxListSizeOfDocumentsThatCanBeSigned: Int,
    @SerializedName("UserCredential")
    val userCredential: UserCredential?
) : BaseResponse<LoginResponse>(), Parcelable
