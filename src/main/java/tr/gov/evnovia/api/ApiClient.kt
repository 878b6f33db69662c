/*
 * Declares the Retrofit service for the backend. Each method posts one BaseRequest, serialized by
 * the configured converter, to the path in its annotation relative to the Retrofit base URL. It
 * returns an RxJava Single that emits the decoded BaseResponse envelope once or signals an error.
 * The envelope's type argument tells the converter how to decode the payload, and Any leaves it
 * untyped. Two methods return a raw Call instead, one sends multipart form data, and one is a GET
 * with no body.
 */
package tr.gov.evnovia.api

import io.reactivex.Single

import java.util.ArrayList

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

import tr.gov.evnovia.api.request.BaseRequest
import tr.gov.evnovia.api.response.BaseResponse
import tr.gov.evnovia.api.response.EmployeeReport
import tr.gov.evnovia.api.response.KeyExchangeResponse
import tr.gov.evnovia.api.response.aldarex.AldaRexFinalizeResponse
import tr.gov.evnovia.api.response.aldarex.AldaRexInitializeResponse
import tr.gov.evnovia.api.response.authorized_list.GetUserAuthorizedUnit
import tr.gov.evnovia.api.response.autobahn.Autobahn
import tr.gov.evnovia.api.response.dashboard.Alert
import tr.gov.evnovia.api.response.dashboard.DashboardSearch
import tr.gov.evnovia.api.response.dashboard.PreviewDocumentCounts
import tr.gov.evnovia.api.response.document.DocumentResponse
import tr.gov.evnovia.api.response.document_list.DocumentListResponse
import tr.gov.evnovia.api.response.gsm.GsmResult
import tr.gov.evnovia.api.response.havale_transfer.HavaleForTransfer
import tr.gov.evnovia.api.response.route.GetPersonListResponse
import tr.gov.evnovia.api.response.sign.MobileSignResult
import tr.gov.evnovia.api.response.sign.PrepareMobileSignResponse
import tr.gov.evnovia.api.response.unit.UserActiveUnitChangeResponse
import tr.gov.evnovia.api.response.version.Version

/**
 * Retrofit generates the implementation at runtime. Only the annotation path and parameters reach
 * the server, so renaming a method leaves the request unchanged, while editing a path string
 * changes the endpoint.
 */
interface ApiClient {
    // base request POST
    @POST("AutobahnSendDocumentsBack")
    fun autobahnSendDocumentsBack(@Body baseRequest: BaseRequest): Single<BaseResponse<Any>>

    /**
     * The batch operations share one signature. The body carries whatever identifies the items,
     * and the Any payload gives callers no typed result to read.
     */
    @POST("BatchClosingApprovalParaph")
    fun batchClosingApprovalParaph(@Body baseRequest: BaseRequest): Single<BaseResponse<Any>>

    @POST("BatchClosingApprovalSendBack")
    fun batchClosingApprovalSendBack(@Body baseRequest: BaseRequest): Single<BaseResponse<Any>>

    @POST("BatchClosingApprovalSign")
    fun batchClosingApprovalSign(@Body baseRequest: BaseRequest): Single<BaseResponse<Any>>

    @POST("BatchDoTransfer")
    fun batchDoTransfer(@Body baseRequest: BaseRequest): Single<BaseResponse<Any>>

    @POST("BatchDocumentSign")
    fun batchDocumentSign(@Body baseRequest: BaseRequest): Single<BaseResponse<Any>>

    @POST("BatchParaph")
    fun batchParaph(@Body baseRequest: BaseRequest): Single<BaseResponse<Any>>

    /**
     * The Kotlin name differs from the path: calling login posts to LoginForDocumentAuthority.
     */
    @POST("LoginForDocumentAuthority")
    fun login(@Body baseRequest: BaseRequest): Single<BaseResponse<Any>>

    /**
     * Closing an alert decodes the same Alert type as getAlertDetail and insertAlert, so one model
     * must fit all three responses.
     */
    @POST("CloseFollowAlert")
    fun closeFollowAlert(@Body baseRequest: BaseRequest): Single<BaseResponse<Alert>>

    @POST("GetAlertDetail")
    fun getAlertDetail(@Body baseRequest: BaseRequest): Single<BaseResponse<Alert>>

    @POST("DashboardSearch")
    fun dashboardSearch(@Body baseRequest: BaseRequest): Single<BaseResponse<DashboardSearch>>

    @POST("DeleteFollowingsForPerson")
    fun deleteFollowingsForPerson(@Body baseRequest: BaseRequest): Single<BaseResponse<Any>>

    /**
     * Shares DocumentListResponse with getDocumentList, so both results can go through the same
     * decoding and handling code.
     */
    @POST("DetailedDocumentSearch")
    fun detailedDocumentSearch(@Body baseRequest: BaseRequest): Single<BaseResponse<DocumentListResponse>>

    @POST("EmployeesPermissionOperations")
    fun employeesPermissionOperations(@Body baseRequest: BaseRequest): Single<BaseResponse<Any>>

    @POST("GetDocumentGenericInfo")
    fun getDocumentGenericInfo(@Body baseRequest: BaseRequest): Single<BaseResponse<DocumentResponse>>

    @POST("GetDocumentList")
    fun getDocumentList(@Body baseRequest: BaseRequest): Single<BaseResponse<DocumentListResponse>>

    /**
     * The method name drops "Approvable" from its path. getEmployeePermissionListByKisiKey below
     * posts to a different path, so the two are not interchangeable.
     */
    @POST("GetApprovableEmployeePermissionListByKisiKey")
    fun getEmployeePermissionList(@Body baseRequest: BaseRequest): Single<BaseResponse<Any>>

    @POST("GetEmployeePermissionListByKisiKey")
    fun getEmployeePermissionListByKisiKey(@Body baseRequest: BaseRequest): Single<BaseResponse<Any>>

    @POST("GetEmployeePermissionProcessInfo")
    fun getEmployeePermissionProcessInfo(@Body baseRequest: BaseRequest): Single<BaseResponse<Any>>

    /**
     * The payload decodes to a List of Autobahn items rather than a single object.
     */
    @POST("GetExternalUnitListForAutobahn")
    fun getExternalUnitListForAutobahn(@Body baseRequest: BaseRequest): Single<BaseResponse<List<Autobahn>>>

    @POST("GetFavoritesUnitListForTransfer")
    fun getFavoritesUnitListForTransfer(@Body baseRequest: BaseRequest): Single<BaseResponse<HavaleForTransfer>>

    @POST("GetGsmInfos")
    fun getGsmInfos(@Body baseRequest: BaseRequest): Single<BaseResponse<GsmResult>>

    @POST("GetPersonListAtSignRoute")
    fun getPersonListOnRoute(@Body baseRequest: BaseRequest): Single<BaseResponse<GetPersonListResponse>>

    @POST("GetRemainingPermissionInfo")
    fun getRemainingPermissionInfo(@Body baseRequest: BaseRequest): Single<BaseResponse<Any>>

    /**
     * Declared with java.util.ArrayList rather than List, so callers receive a mutable list and
     * the converter must produce an ArrayList.
     */
    @POST("GetUserAuthorizedUnitList")
    fun getUserAuthorizedUnitList(@Body baseRequest: BaseRequest): Single<BaseResponse<ArrayList<GetUserAuthorizedUnit>>>

    @POST("InsertAlert")
    fun insertAlert(@Body baseRequest: BaseRequest): Single<BaseResponse<Alert>>

    @POST("KeyExchangeForEvnoViaMobile")
    fun keyExchangeForEvnoViaMobile(@Body baseRequest: BaseRequest): Single<BaseResponse<KeyExchangeResponse>>

    /**
     * Each electronic-sign and mobile-sign step comes in a plain and a Pys variant with identical
     * request and response types. The variants differ only in path, so choosing the wrong one
     * reaches another endpoint yet still decodes without complaint.
     */
    @POST("FinalizeElectronicSign")
    fun aldaRexFinalize(@Body baseRequest: BaseRequest): Single<BaseResponse<AldaRexFinalizeResponse>>

    @POST("FinalizeElectronicSignPys")
    fun aldaRexFinalizePys(@Body baseRequest: BaseRequest): Single<BaseResponse<AldaRexFinalizeResponse>>

    @POST("InitializeForElectronicSign")
    fun aldaRexInitialize(@Body baseRequest: BaseRequest): Single<BaseResponse<AldaRexInitializeResponse>>

    @POST("InitializeForElectronicSignPys")
    fun aldaRexInitializePys(@Body baseRequest: BaseRequest): Single<BaseResponse<AldaRexInitializeResponse>>

    @POST("MobileSign")
    fun mobileSign(@Body baseRequest: BaseRequest): Single<BaseResponse<MobileSignResult>>

    @POST("MobileSignPys")
    fun mobileSignPys(@Body baseRequest: BaseRequest): Single<BaseResponse<MobileSignResult>>

    /**
     * Preparation returns PrepareMobileSignResponse, while mobileSign returns MobileSignResult;
     * the two steps are typed separately.
     */
    @POST("PrepareMobileSign")
    fun prepareMobileSign(@Body baseRequest: BaseRequest): Single<BaseResponse<PrepareMobileSignResponse>>

    @POST("PrepareMobileSignPys")
    fun prepareMobileSignPys(@Body baseRequest: BaseRequest): Single<BaseResponse<PrepareMobileSignResponse>>

    @POST("PreviewDocumentCounts")
    fun previewDocumentCounts(@Body baseRequest: BaseRequest): Single<BaseResponse<PreviewDocumentCounts>>

    @POST("PushNotificationTokenRegister")
    fun pushNotificationTokenRegister(@Body baseRequest: BaseRequest): Single<BaseResponse<Any>>

    /**
     * Decodes the same UserActiveUnitChangeResponse as userActiveUnitChange, so changes to that
     * model affect both calls.
     */
    @POST("RefreshUserAndMenuList")
    fun refreshUserAndMenuList(@Body baseRequest: BaseRequest): Single<BaseResponse<UserActiveUnitChangeResponse>>

    /**
     * This is the plain-body variant. The multipart method below posts to a different path with an
     * optional file part, which Retrofit omits when null, plus the JSON as a form part named
     * paramjson.
     */
    @POST("SavePermissionDemand")
    fun savePermissionDemand(@Body baseRequest: BaseRequest): Single<BaseResponse<Any>>

    //multipart
    @Multipart
    @POST("SavePermissionDemandWithReportFile")//paramjson
    fun savePermissionDemandWithReportFile(
        @Part file: MultipartBody.Part?,
        @Part("paramjson") jsonParam: RequestBody
    ): Single<BaseResponse<Any>>

    /**
     * These name searches return an untyped Any payload, except the employee-report search, which
     * decodes a List of EmployeeReport.
     */
    @POST("SearchByCountryName")
    fun searchByCountryName(@Body baseRequest: BaseRequest): Single<BaseResponse<Any>>

    @POST("SearchEmployeeToReportByName")
    fun searchEmployeeToReportByName(@Body baseRequest: BaseRequest): Single<BaseResponse<List<EmployeeReport>>>

    @POST("SearchProvinceOrDistrictByName")
    fun searchProvinceOrDistrictByName(@Body baseRequest: BaseRequest): Single<BaseResponse<Any>>

    @POST("SearchSubstituteEmployeeByName")
    fun searchSubstituteEmployeeByName(@Body baseRequest: BaseRequest): Single<BaseResponse<Any>>

    /**
     * The singular method name maps to the plural SendDocumentsBack path, which is separate from
     * AutobahnSendDocumentsBack at the top.
     */
    @POST("SendDocumentsBack")
    fun sendDocumentBack(@Body baseRequest: BaseRequest): Single<BaseResponse<Any>>

    @POST("SendDocumentBackToFirstSigner")
    fun sendDocumentBackToFirstSigner(@Body baseRequest: BaseRequest): Single<BaseResponse<Any>>

    @POST("SignoutMobileEvnoVia")
    fun signoutMobileEvnoVia(@Body baseRequest: BaseRequest): Single<BaseResponse<Any>>

    @POST("TransfersApproval")
    fun transfersApproval(@Body baseRequest: BaseRequest): Single<BaseResponse<Any>>

    @POST("UpdatePersonalPushNotificationTypes")
    fun updatePersonalPushNotificationTypes(@Body baseRequest: BaseRequest): Single<BaseResponse<Any>>

    @POST("UserActiveUnitChange")
    fun userActiveUnitChange(@Body baseRequest: BaseRequest): Single<BaseResponse<UserActiveUnitChangeResponse>>

    /**
     * Returns a raw Call with no BaseResponse envelope or decoding. The caller must execute or
     * enqueue it and close the ResponseBody after reading it.
     */
    @POST("ViewContent")
    fun viewContent(@Body baseRequest: BaseRequest): Call<ResponseBody>

    /**
     * Unlike the raw content calls, HTML arrives inside the envelope as a String payload.
     */
    @POST("ViewHtmlContent")
    fun viewHtmlContent(@Body baseRequest: BaseRequest): Single<BaseResponse<String>>

    /**
     * Needs the same raw-Call handling as viewContent: execute or enqueue it, read the body, then
     * close it.
     */
    @POST("ViewReportContent")
    fun viewReportContent(@Body baseRequest: BaseRequest): Call<ResponseBody>

    //get request
    @GET("GetMobileAppVersionInfo")
    fun getMobileAppVersionInfo(): Single<BaseResponse<Version>>

}
