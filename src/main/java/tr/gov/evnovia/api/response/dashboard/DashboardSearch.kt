/*
 * Gathers the alert, notification and task lists plus the document counts of one dashboard
 * response into a single Parcelable.
 */
package tr.gov.evnovia.api.response.dashboard

import android.os.Parcelable

import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * These properties are non-null types, so the JSON must supply every key.
 */
@Parcelize
data class DashboardSearch(
    @SerializedName("AlertList")
    var alertList: MutableList<Alert>,
    @SerializedName("NotificationList")
    var notificationList: MutableList<Notification>,
    @SerializedName("TaskList")
    var taskList: MutableList<Task>,
    @SerializedName("PreviewDocumentCounts")
    var previewDocumentCounts: PreviewDocumentCounts
) : Parcelable
