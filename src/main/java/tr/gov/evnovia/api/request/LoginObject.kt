/*
 * Gson body sending credentials as Username and Password, with no base class.
 */
package tr.gov.evnovia.api.request

import com.google.gson.annotations.SerializedName

data class LoginObject(
    @SerializedName("Username")
    val kullaniciAdi: String,
    @SerializedName("Password")
    val sifre: String,
)
