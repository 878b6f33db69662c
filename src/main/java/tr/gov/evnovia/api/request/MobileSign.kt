/*
 * Request body with a package order and transaction UID; resourceName alone may be null.
 */
package tr.gov.evnovia.api.request

import com.google.gson.annotations.SerializedName

data class MobileSign(
    @SerializedName("PackageOrder")
    var packageOrder: Int,
    @SerializedName("ResourceName")
    var resourceName: String?,
    @SerializedName("TransactionUID")
    var transactionUID: String,
): BaseParamObject()
