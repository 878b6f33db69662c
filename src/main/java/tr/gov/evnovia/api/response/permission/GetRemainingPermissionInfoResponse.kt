/*
 * Models a JSON response body for Gson, where each @SerializedName string gives the exact JSON key
 * a property is read from. The top level pairs a list of PermissionType entries, each holding its
 * own SubPermissionType list, with one RemainingPermissionInfo that groups integer counts by
 * category. The classes only hold data; values arrive through deserialization, and every property
 * is a var, so it can be reassigned afterwards.
 */
package tr.gov.evnovia.api.response.permission

import com.google.gson.annotations.SerializedName

/**
 * Renaming a Kotlin property keeps parsing working while its annotation stays the same, but
 * editing an annotation string stops that key from matching.
 */
data class GetRemainingPermissionInfoResponse(
    @SerializedName("PermissionTypes")
    var permissionTypes: List<PermissionType>,
    @SerializedName("RemainingPermissionInfo")
    var remainingPermissionInfo: RemainingPermissionInfo
) {
    /**
     * ReportFileLoadVisible appears here and again on each SubPermissionType, so the two levels
     * carry separate flags.
     */
    data class PermissionType(
        @SerializedName("Code")
        var code: Int,
        @SerializedName("Description")
        var description: String,
        @SerializedName("Name")
        var name: String,
        @SerializedName("ReportFileLoadVisible")
        var reportFileLoadVisible: Boolean,
        @SerializedName("SubPermissionTypeVisible")
        var subPermissionTypeVisible: Boolean,
        @SerializedName("SubPermissionTypes")
        var subPermissionTypes: List<SubPermissionType>
    ) {
        /**
         * Unlike the parent, this type also carries ReportFileLoadRequired, next to its own
         * visibility flag.
         */
        data class SubPermissionType(
            @SerializedName("AltIzinTuruAdi")
            var altIzinTuruAdi: String,
            @SerializedName("AltIzinTuruKey")
            var altIzinTuruKey: Int,
            @SerializedName("IzinTipNo")
            var izinTipNo: Int,
            @SerializedName("ReportFileLoadRequired")
            var reportFileLoadRequired: Boolean,
            @SerializedName("ReportFileLoadVisible")
            var reportFileLoadVisible: Boolean
        )
    }

    /**
     * Only annualPermission is declared non-null; the other five categories are nullable, so a
     * caller has to handle any of them being absent.
     */
    data class RemainingPermissionInfo(
        @SerializedName("AnnualPermission")
        var annualPermission: AnnualPermission,
        @SerializedName("ExcusePermission")
        var excusePermission: ExcusePermission?,
        @SerializedName("FreePermission")
        var freePermission: FreePermission?,
        @SerializedName("PaidPermission")
        var paidPermission: PaidPermission?,
        @SerializedName("SicknessPermission")
        var sicknessPermission: SicknessPermission?,
        @SerializedName("TaskPermission")
        var taskPermission: TaskPermission?
    ) {
        /**
         * Both counts are nullable, so a missing or null key stays null rather than becoming zero.
         */
        data class AnnualPermission(
            @SerializedName("DevredenYillikIzin")
            var devredenYillikIzin: Int?,
            @SerializedName("YillikIzin")
            var yillikIzin: Int?
        )

        data class ExcusePermission(
            @SerializedName("AdayMemur")
            var adayMemur: Int?,
            @SerializedName("CocukEvlendirme")
            var cocukEvlendirme: Int?,
            @SerializedName("EsDogum")
            var esDogum: Int?,
            @SerializedName("Evlilik")
            var evlilik: Int?,
            @SerializedName("Mazeret")
            var mazeret: Int?,
            @SerializedName("Olum")
            var olum: Int?
        )

        /**
         * TekSeferlikucretsiz has a lowercase u in both the key and the property, and the key must
         * match that spelling exactly.
         */
        data class FreePermission(
            @SerializedName("Askerlik")
            var askerlik: Int?,
            @SerializedName("Dogum")
            var dogum: Int?,
            @SerializedName("TekSeferlikucretsiz")
            var tekSeferlikucretsiz: Int?,
            @SerializedName("YurtDisindaCalisanEs")
            var yurtDisindaCalisanEs: Int?
        )

        data class PaidPermission(
            @SerializedName("Analik")
            var analik: Int?,
            @SerializedName("Ucretli")
            var ucretli: Int?
        )

        data class SicknessPermission(
            @SerializedName("HeyetRaporu")
            var heyetRaporu: Int?,
            @SerializedName("RefakatciIzni")
            var refakatciIzni: Int?,
            @SerializedName("SaglikRaporu")
            var saglikRaporu: Int?,
            @SerializedName("TedGucHastalik")
            var tedGucHastalik: Int?
        )

        /**
         * Holds a single nullable count.
         */
        data class TaskPermission(
            @SerializedName("Gorev")
            var gorev: Int?
        )
    }
}
