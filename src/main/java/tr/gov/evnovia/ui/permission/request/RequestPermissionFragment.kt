/*
 * Collects the fields of a leave request and sends them to the view model's savePermissionDemand
 * when the request button is tapped. On start it asks the view model for remaining-leave data. The
 * single observer turns that response into the annual counts and the type and subtype spinners.
 * Search results also reach the observer and open a selection sheet, while BaseSearchModel items
 * arriving on RxBus fill the employee, city and country fields and their keys. A picked or
 * captured file goes from a bottom sheet through onActivityResult and FileUtils to
 * mFilePickListener, which stores it in selectedFile for the next submit.
 */
package tr.gov.evnovia.ui.permission.request

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatSpinner
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

import dagger.hilt.android.AndroidEntryPoint

import io.reactivex.disposables.Disposable

import java.io.File
import java.util.Calendar

import tr.gov.evnovia.R
import tr.gov.evnovia.api.response.permission.Country
import tr.gov.evnovia.api.response.permission.GetRemainingPermissionInfoResponse
import tr.gov.evnovia.api.response.permission.ProvinceOrDistrictResponse
import tr.gov.evnovia.api.response.permission.SearchSubstituteEmployeeByNameResponse
import tr.gov.evnovia.util.AppData
import tr.gov.evnovia.util.BaseSearchModel
import tr.gov.evnovia.util.RxBus
import tr.gov.evnovia.util.SearchType
import tr.gov.evnovia.util.file.FilePicker
import tr.gov.evnovia.util.file.FileUtils

@AndroidEntryPoint
class RequestPermissionFragment : Hilt_RequestPermissionFragment() {
    /**
     * Every view-model call reports back through the one result LiveData that observer handles, so
     * each response is told apart by its payload type.
     */
    private val viewModel: RequestPermissionViewModel by viewModels()
    /**
     * Stays null until the remaining-info response arrives, and the type spinner ignores
     * selections until then. It is read by spinner position, so it must be the same list the type
     * adapter was built from.
     */
    private var permissionTypes: List<GetRemainingPermissionInfoResponse.PermissionType>? = null
    /**
     * Sent as the type code; it stays 0 until a type is selected.
     */
    private var selectedPermissionTypeCode: Int = 0
    private var subPermissionTypes: List<GetRemainingPermissionInfoResponse.PermissionType.SubPermissionType>? =
        null
    /**
     * Set to 0 for types without subtypes, otherwise taken from the subtype spinner's selection.
     */
    private var altIzinTuru: Int = 0
    /**
     * Kept across the activity round trip so onActivityResult can pass the camera target to
     * FileUtils.
     */
    private var mImageUri: Uri? = null
    /**
     * Set only by mFilePickListener when the file exists, and cleared by the clear button. It is
     * sent with the request as it stands.
     */
    private var selectedFile: File? = null
    /**
     * Holds the RxBus subscription so onDestroy can dispose it.
     */
    var disposable: Disposable? = null
    /**
     * Built once in onViewCreated and reused for every add-file tap. It must exist before the
     * camera, file and gallery buttons are looked up.
     */
    lateinit var dialog: BottomSheetDialog
    /**
     * Holds the picked day as dd.MM.yyyy. It is null until a date is chosen, and the request
     * button checks it first.
     */
    var baslamaTarihi: String? = null
    /**
     * These three keys are set only from RxBus items and reset to null when their field gains
     * focus. A name that is typed by hand therefore carries no key.
     */
    var UlkeKey: Int? = null //yurt disi
    var CografiKey: Int? = null // sehir
    var YerineBakacakKisiKey: Int? = null // personele
    /**
     * Copied from the selected subtype; it is false for types without subtypes. When true,
     * submitting needs selectedFile.
     */
    private var reportFileLoadRequired = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.request_permission_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViewModel(viewModel)

        // Prefills the phone field from AppData.GSM_NO, and the user may still edit it.
        requireView().findViewById<EditText>(R.id.edtGSM).setText(AppData.GSM_NO)

        requireView().findViewById<LinearLayout>(R.id.linearStartDate)
            .setOnClickListener {

                val takvim = Calendar.getInstance()
                // They are passed in the year, month, day order DatePickerDialog takes, so the
                // picker opens on today.
                val yil = takvim[Calendar.YEAR]
                val ay = takvim[Calendar.MONTH]
                val gun = takvim[Calendar.DAY_OF_MONTH]


                // The listener's month is zero-based, hence month + 1. For example, day 5 with
                // month index 2 in year y gives "05.03.y".
                DatePickerDialog(requireActivity(), { _, year, month, dayOfMonth ->


                    baslamaTarihi = "${String.format("%02d", dayOfMonth)}" + "." +
                            "${String.format(
                                "%02d",
                                month + 1
                            )}" + "." + "${year}"

                    requireView().findViewById<TextView>(R.id.txtStartDate).text = baslamaTarihi

                }, yil, ay, gun).show()

            }


        (viewModel.result).observe(viewLifecycleOwner, observer)

        // The response comes back to observer as GetRemainingPermissionInfoResponse, which fills
        // the counts and builds the spinners.
        viewModel.getRemainingPermissionInfo()

        // Each matching item sets its field's text and stores its key, and items of other types
        // are ignored. The key survives this setText because only a focus gain clears it.
        disposable = RxBus.listen(BaseSearchModel::class.java)
            .subscribe {
                when (it) {
                    is SearchSubstituteEmployeeByNameResponse -> {
                        requireView().findViewById<EditText>(R.id.edtSubstituteEmployee)
                            .setText(it.adiSoyadi)
                        YerineBakacakKisiKey = it.kisiKey
                    }
                    is ProvinceOrDistrictResponse -> {
                        requireView().findViewById<EditText>(R.id.edtCity)
                            .setText(it.locationDetails)
                        CografiKey = it.locationCode
                    }
                    is Country -> {
                        requireView().findViewById<EditText>(R.id.edtCountry)
                            .setText(it.countryName)
                        UlkeKey = it.countryCode
                    }

                }
            }

        // The layout is inflated with a null parent because the dialog becomes its container.
        val view: View =
            layoutInflater.inflate(R.layout.bottom_sheet_file_picker, null)
        dialog = BottomSheetDialog(requireActivity())
        dialog.setContentView(view)

        val edtSubstituteEmployee = requireView().findViewById<EditText>(R.id.edtSubstituteEmployee)
        val edtCity = requireView().findViewById<EditText>(R.id.edtCity)
        val edtCountry = requireView().findViewById<EditText>(R.id.edtCountry)
        val btnSubstituteEmployeeSearch =
            requireView().findViewById<ImageButton>(R.id.btnSubstituteEmployee)
        val btnCitySearch = requireView().findViewById<ImageButton>(R.id.btnCity)
        val btnCountrySearch = requireView().findViewById<ImageButton>(R.id.btnCountry)

        // Each searchable field gets the same wiring, and searchType picks the view-model search
        // and the key to reset.
        initSearchableFields(
            edtSubstituteEmployee,
            btnSubstituteEmployeeSearch,
            SearchType.PERSONEL
        )
        initSearchableFields(edtCity, btnCitySearch, SearchType.SEHIR)
        initSearchableFields(edtCountry, btnCountrySearch, SearchType.ULKE)

        val btnRequest = requireView().findViewById<MaterialButton>(R.id.btnRequest)
        // The checks run in order: date, day count, phone, then the file when it is required. The
        // first one that fails shows an alert and stops the submit.
        btnRequest.setOnClickListener {
            var baslatmaTarihi = baslamaTarihi
            if (baslatmaTarihi == null) {
                showAlert("Lütfen bir tarih seçiniz.")
                return@setOnClickListener
            } else if (baslatmaTarihi.isEmpty()) {
                showAlert("Lütfen bir tarih seçiniz.")
                return@setOnClickListener
            }


            var gunSayisi = requireView().findViewById<EditText>(R.id.edtPermissionCount).text.toString().trim()

            if (gunSayisi.isEmpty()) {
                showAlert("Lütfen gün sayısı giriniz.")
                return@setOnClickListener
            }


            var telefonNo = requireView().findViewById<EditText>(R.id.edtGSM).text.toString().trim()

            if (telefonNo.isEmpty()) {
                showAlert("Lütfen telefon numarası giriniz.")
                return@setOnClickListener
            }

            if (reportFileLoadRequired && selectedFile == null) {
                showAlert("Lütfen rapor dosyası seçiniz.")
                return@setOnClickListener
            }

            // An empty field sends null rather than 0, so the initial 0 is always overwritten. For
            // example, "3" is sent as 3.
            var yurtDisiGunSayisi: Int? = 0
            val yurtGunSayisiStr = requireView().findViewById<EditText>(R.id.edtRoadCount).text.toString().trim()
           if (yurtGunSayisiStr.isNotEmpty()) {
                yurtDisiGunSayisi = yurtGunSayisiStr.toInt()
            } else {
                yurtDisiGunSayisi = null
            }


            // Description and address are trimmed and may be empty; neither one is checked.
            var aciklama = requireView().findViewById<EditText>(R.id.edtDescription).text.toString().trim()
            var adres = requireView().findViewById<EditText>(R.id.edtAddress).text.toString().trim()


            // The three location and employee keys may be null when no search result was picked.
            viewModel.savePermissionDemand(
                selectedPermissionTypeCode,
                altIzinTuru,
                baslatmaTarihi,
                gunSayisi.toInt(),
                telefonNo,
                yurtDisiGunSayisi,
                aciklama,
                adres,
                UlkeKey, CografiKey, YerineBakacakKisiKey, selectedFile,
            )
        }

        val imgClearImagePath = requireView().findViewById<ImageButton>(R.id.imgClearImagePath)
        // Drops the chosen file and swaps the path row back to the add-file row.
        imgClearImagePath.setOnClickListener {
            selectedFile = null
            val linearPath = requireView().findViewById<LinearLayout>(R.id.linearPath)
            linearPath.visibility = View.GONE
            val linearAddFile = requireView().findViewById<LinearLayout>(R.id.linearAddFile)
            linearAddFile.visibility = View.VISIBLE
        }

        val linearAddFile = requireView().findViewById<LinearLayout>(R.id.linearAddFile)
        // The bottom sheet opens only when all three permissions are granted.
        linearAddFile.setOnClickListener {
            Dexter.withContext(requireActivity())
                .withPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                .withListener(object : MultiplePermissionsListener {
                    override fun onPermissionsChecked(report: MultiplePermissionsReport) {

                        // A partial grant without a rationale call does nothing visible.
                        if (report.areAllPermissionsGranted()) {

                            dialog.show()

                        }
                    }

                    // The token is cancelled, not continued, so this request ends and a later
                    // tap checks again. Instead the user can go to this app's system settings
                    // page to grant access.
                    override fun onPermissionRationaleShouldBeShown(
                        permissions: List<PermissionRequest>,
                        token: PermissionToken
                    ) {
                        token.cancelPermissionRequest()
                        // The alert's action opens this package's details page in system settings.
                        showAlertWithButtons(
                            "Dosya gönderebilmek için erişim izni vermelisiniz."
                        ) {
                            val intent = Intent()
                            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            val uri = Uri.fromParts(
                                "package",
                                requireActivity().packageName,
                                null
                            )
                            intent.data = uri
                            startActivity(intent)
                        }
                    }
                })
                .check()

        }

        val spnPermissionTypes: AppCompatSpinner = requireView().findViewById(R.id.spnPermissionTypes)
        // The position indexes permissionTypes directly, so the adapter and the list must stay in
        // the same order.
        spnPermissionTypes.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                if (permissionTypes != null) {
                    var permissionType = permissionTypes!![position]
                    selectedPermissionTypeCode = permissionType.code
                    // With no subtypes, a report file is never required, no sub-type is sent, and
                    // only the type's visibility flag decides whether the add-file row shows.
                    if (permissionType.subPermissionTypes.isNullOrEmpty()) {
                        requireView().findViewById<LinearLayout>(R.id.linearSubPermission).visibility = View.GONE
                        altIzinTuru = 0
                        val linearAddFile = requireView().findViewById<LinearLayout>(R.id.linearAddFile)
                        linearAddFile.visibility =
                            if (permissionType.reportFileLoadVisible) View.VISIBLE else View.GONE
                        reportFileLoadRequired = false
                    } else {
                        requireView().findViewById<LinearLayout>(R.id.linearSubPermission).visibility =
                            View.VISIBLE
                        // The subtype adapter is replaced here, and altIzinTuru, file-row
                        // visibility and reportFileLoadRequired then come from the subtype
                        // listener.
                        setSubPermissionSpinner(permissionType.subPermissionTypes)
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        val spnSubPermissionTypes: AppCompatSpinner =
            requireView().findViewById(R.id.spnSubPermissionTypes)
        // subPermissionTypes is null until setSubPermissionSpinner runs. Selections from the
        // initial adapter built in initPermissionTypeSpinners are therefore ignored.
        spnSubPermissionTypes.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                if (subPermissionTypes != null) {
                    val subPermissionType = subPermissionTypes!![position]
                    altIzinTuru = subPermissionType.altIzinTuruKey
                    val linearAddFile = requireView().findViewById<LinearLayout>(R.id.linearAddFile)
                    linearAddFile.visibility =
                        if (subPermissionType.reportFileLoadVisible) View.VISIBLE else View.GONE
                    reportFileLoadRequired = subPermissionType.reportFileLoadRequired
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

        }

        // findViewById on the dialog works here because setContentView already ran, and the !!
        // requires the sheet layout to hold these ids.
        val btnCamera = dialog.findViewById<MaterialButton>(R.id.btnCamera)!!
        val btnFile = dialog.findViewById<MaterialButton>(R.id.btnFile)!!
        val btnGallery = dialog.findViewById<MaterialButton>(R.id.btnGallery)!!

        // mImageUri is stored before launching, so the result handler can resolve the photo
        // target.
        btnCamera.setOnClickListener {
            val filePicker = FilePicker.Builder()
                .setContext(requireActivity())
                .createTakePhotoTargetIntent()
                .createChooserIntent("Dosya Seç:")
                .build()
            mImageUri = filePicker.mImageUri!!
            startChooser(filePicker)
            dialog.dismiss()
        }

        btnFile.setOnClickListener {
            // Any MIME type is offered. FileUtils decides validity later and reports a rejection
            // through onPickFileFail.
            val intent = Intent().setType("*/*").setAction(Intent.ACTION_GET_CONTENT)
            startActivityForResult(Intent.createChooser(intent, "Dosya Seç:"), REQUEST_CODE_CHOOSE)
            dialog.dismiss()
        }

        // Uses the same request code as the other pickers, so its result goes through the same
        // path.
        btnGallery.setOnClickListener {
            startActivityForResult(
                FilePicker.Builder()
                    .setContext(requireActivity())
                    .createImageTargetIntent()
                    .createChooserIntent("Dosya Seç:")
                    .build()
                    .chooserIntent,
                REQUEST_CODE_CHOOSE
            )
            dialog.dismiss()
        }

    }

    private fun startChooser(filePicker: FilePicker) {
        startActivityForResult(filePicker.chooserIntent, REQUEST_CODE_CHOOSE)
    }

    /**
     * The camera, file and gallery launches all share this code, so onActivityResult treats them
     * alike.
     */
    private val REQUEST_CODE_CHOOSE = 2323

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)


        // Cancelled results and other request codes are ignored. mImageUri is passed for every
        // source, not only the camera.
        if (requestCode == REQUEST_CODE_CHOOSE && resultCode == Activity.RESULT_OK)
            FileUtils.processAccountDataResult(
                requireActivity(), data, mImageUri,
                mFilePickListener
            )



    }

    /**
     * A reported file that does not exist is ignored silently. On success the path row replaces
     * the add-file row.
     */
    private val mFilePickListener: FilePicker.OnPickFileListener = object : FilePicker.OnPickFileListener {
        override fun onPickFileSuccess(file: File) {
            if (file.exists()) {
                selectedFile = file
                requireView().findViewById<LinearLayout>(R.id.linearPath).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.edtPath).text = file.absolutePath
                val linearAddFile = requireView().findViewById<LinearLayout>(R.id.linearAddFile)
                linearAddFile.visibility = View.GONE
            }
        }

        override fun onPickFileFail() {
            // Shown whenever FileUtils rejects the picked result.
            showAlert("Seçilen dosya türü geçersiz!")
        }
    }


    /**
     * Wires one text field and its search button: button visibility, search dispatch, key reset on
     * focus, and the keyboard's done action.
     */
    private fun initSearchableFields(
        edtText: EditText,
        btnSearch: ImageButton,
        searchType: SearchType
    ) {
        edtText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {

                s?.let {
                    // The button shows only from three characters up; for example, "An" hides it
                    // and "Ank" shows it. INVISIBLE keeps the button's layout space.
                    btnSearch.visibility = if (it.length > 2) View.VISIBLE else View.INVISIBLE
                }

            }
        })

        btnSearch.setOnClickListener {

            // Focus is cleared before searching, and the results arrive in observer as a list.
            edtText.clearFocus()
            when (searchType) {
                SearchType.PERSONEL -> {
                    viewModel.searchSubstituteEmployeeByName(
                        edtText.text.toString().trim()
                    )
                }
                SearchType.SEHIR -> {
                    viewModel.searchProvinceOrDistrictByName(
                        edtText.text.toString().trim()
                    )
                }
                SearchType.ULKE -> {
                    viewModel.searchByCountryName(
                        edtText.text.toString().trim()
                    )
                }
                else -> {
                }
            }
        }

        // Gaining focus wipes both the key and the text, so a new pick is needed. The empty text
        // also hides the button through the watcher.
        edtText.setOnFocusChangeListener { _, hasFocus ->

            if (hasFocus) {
                when (searchType) {
                    SearchType.PERSONEL -> {
                        YerineBakacakKisiKey = null
                    }
                    SearchType.SEHIR -> {
                        CografiKey = null
                    }
                    SearchType.ULKE -> {
                        UlkeKey = null
                    }
                    else -> {
                    }

                }
                edtText.setText("")
            }
        }

        // Done runs the search whenever the trimmed text is non-empty, even below three
        // characters, since callOnClick ignores visibility. The action is consumed either way.
        edtText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (edtText.text.toString().trim().isNotEmpty()) {
                    btnSearch.callOnClick()
                }
                true
            } else false
        }
    }

    /**
     * Needs permissionTypes to be set. The subtype adapter starts with the first type's subtypes,
     * but the subPermissionTypes field is left unset.
     */
    private fun initPermissionTypeSpinners() {
        val adapterPermission = SpinnerAdapterPermission(requireActivity(), permissionTypes!!)
        val spnPermissionTypes = requireView().findViewById<AppCompatSpinner>(R.id.spnPermissionTypes)
        spnPermissionTypes.adapter = adapterPermission

        val adapterPermissionSub =
            SpinnerAdapterPermissionSub(
                requireActivity(),
                permissionTypes!!.first().subPermissionTypes
            )
        val spnSubPermissionTypes = requireView().findViewById<AppCompatSpinner>(R.id.spnSubPermissionTypes)
        spnSubPermissionTypes.adapter = adapterPermissionSub
    }

    private fun setSubPermissionSpinner(subPermissionTypes: List<GetRemainingPermissionInfoResponse.PermissionType.SubPermissionType>) {
        // Stored so the subtype listener's position indexes the same list the new adapter shows.
        this.subPermissionTypes = subPermissionTypes
        val adapterPermissionSub = SpinnerAdapterPermissionSub(requireActivity(), subPermissionTypes)
        val spnSubPermissionTypes = requireView().findViewById<AppCompatSpinner>(R.id.spnSubPermissionTypes)
        spnSubPermissionTypes.adapter = adapterPermissionSub
    }

    /**
     * A null annual block leaves both count fields unchanged.
     */
    private fun initAnnualPermissionFields(annualPermission: GetRemainingPermissionInfoResponse.RemainingPermissionInfo.AnnualPermission?) {
        if (annualPermission != null) {
            requireView().findViewById<TextView>(R.id.txtPermissionCount).text =
                annualPermission.yillikIzin.toString()
            requireView().findViewById<TextView>(R.id.txtTransferredPermissionCount).text =
                annualPermission.devredenYillikIzin.toString()
        }
    }

    /**
     * first is the success flag and second is the payload. On failure the payload is cast to
     * String for the alert.
     */
    val observer = Observer<Pair<Boolean, Any>> {
        when (it.first) {
            true -> {
                when (val response = it.second) {
                    is List<*> -> {
                        var substitute =
                            response.filterIsInstance<SearchSubstituteEmployeeByNameResponse>()
                        var city = response.filterIsInstance<ProvinceOrDistrictResponse>()
                        var country = response.filterIsInstance<Country>()

                        if (substitute.isNotEmpty()) {
                            openSheet(substitute)
                        }

                        if (city.isNotEmpty()) {
                            openSheet(city)
                        }

                        if (country.isNotEmpty()) {
                            openSheet(country)
                        }


                    }
                    is GetRemainingPermissionInfoResponse -> {
                        initAnnualPermissionFields(response.remainingPermissionInfo.annualPermission)
                        permissionTypes = response.permissionTypes
                        initPermissionTypeSpinners()
                    }
                    is String -> {
                        // On success a String payload shows an alert whose action finishes the
                        // hosting activity.
                        showAlert(response) {
                            requireActivity().finish()
                        }
                    }
                }
            }
            false -> {
                showAlert(it.second as String)
            }
        }
    }

    /**
     * Copies the items into an ArrayList under the key "GetUserAuthorizedUnit" and shows the sheet
     * on parentFragmentManager.
     */
    private fun openSheet(substituteEmployeeList: List<BaseSearchModel>) {
        val dialogSubstituteEmployee = SubstituteEmployeeSheet()
        val bundle = Bundle()
        bundle.putParcelableArrayList(
            "GetUserAuthorizedUnit",
            ArrayList(substituteEmployeeList)
        )
        dialogSubstituteEmployee.arguments = bundle
        dialogSubstituteEmployee.show(parentFragmentManager, dialogSubstituteEmployee.tag)

    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing stops further RxBus items from reaching the field-filling subscriber.
        disposable?.let { it.dispose() }
    }
}
