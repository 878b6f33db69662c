/*
 * Request body that pairs an IzinKey with a KisiKey.
 */
package tr.gov.evnovia.api.request

import com.google.gson.annotations.SerializedName

/**
 * Both keys are assigned after construction and stay 0 until set.
 */
class EmployeePermissionRequest:BaseParamObject() {
    @SerializedName("IzinKey")
    var izinKey: Int = 0

    @SerializedName("KisiKey")
    var kisiKey: Int = 0
}
