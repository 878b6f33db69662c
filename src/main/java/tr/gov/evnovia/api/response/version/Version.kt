/*
 * Gson builds this record of an app's numeric id, its name, and the current and minimum version
 * strings for Android and iOS, all read from PascalCase JSON keys.
 */
package tr.gov.evnovia.api.response.version

import com.google.gson.annotations.SerializedName

data class Version (
        @SerializedName("AndroidCurrentVersion")
        var androidCurrentVersion: String,
        @SerializedName("AndroidMinVersion")
        var androidMinVersion: String,
        @SerializedName("AppId")
        var appId: Int,
        @SerializedName("AppName")
        var appName: String,
        @SerializedName("IosCurrentVersion")
        var iosCurrentVersion: String,
        @SerializedName("IosMinVersion")
        var iosMinVersion: String
)
