/*
 * Top-level helpers shared across the app: dd.MM.yyyy date strings, MD5 hex digests,
 * cache-directory paths, Gson JSON passed through AESEncyption and wrapped in BaseRequest, MIME
 * mapping, opening a cached file through a FileProvider chooser, a two-button file dialog, a
 * flavor-dependent error prefix and a connectivity check. Several helpers exist both as an
 * extension and as a plain function carrying a @JvmName, so Java code can call either one. Each
 * call builds its own SimpleDateFormat, MessageDigest or Gson, so calls share no state.
 */
package tr.gov.evnovia.util

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.text.format.DateFormat
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.math.BigInteger
import java.security.MessageDigest
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import tr.gov.evnovia.BuildConfig
import tr.gov.evnovia.R
import tr.gov.evnovia.api.request.BaseRequest
import tr.gov.evnovia.base.BaseActivity

/**
 * Parses dd.MM.yyyy and writes day, short month name and year in the default locale, so "05.03"
 * plus a year becomes "05 Mar" plus that year in English. Parsing is lenient, so day 32 rolls into
 * the next month. Unparsable text prints the stack trace and yields an empty string.
 */
fun getMMMDate(date: String): String {
    val sdf = SimpleDateFormat("dd.MM.yyyy")
    val newSdf = SimpleDateFormat("dd MMM yyy")
    try {
        return newSdf.format(sdf.parse(date))
    } catch (e: ParseException) {
        e.printStackTrace()
    }
    return ""
}

/**
 * Reverse of getMMMDate. The short month name must match the default locale, or parsing fails and
 * an empty string comes back.
 */
fun getMMDate(date: String): String {
    val sdf = SimpleDateFormat("dd MMM yyyy")
    val newSdf = SimpleDateFormat("dd.MM.yyy")
    try {
        return newSdf.format(sdf.parse(date))
    } catch (e: ParseException) {
        e.printStackTrace()
    }
    return ""
}

/**
 * Needs date and time in dd.MM.yyyy HH:mm:ss form. A ParseException is not caught here, so it
 * reaches the caller.
 */
fun String.getDate(): Date {
    val sdf = SimpleDateFormat("dd.MM.yyyy HH:mm:ss")
    return sdf.parse(this)
}

/**
 * Uses the Android DateFormat, so the full month name follows the device locale.
 */
fun Date.getArkDate():String = DateFormat.format("dd MMMM yyyy",this).toString()

/**
 * The string argument is ignored; the result is always today's date.
 */
fun getToday(ignored: String): String {
    val simpleDateFormat = SimpleDateFormat("dd.MM.yyyy")
    return simpleDateFormat.format(Calendar.getInstance().time)
}

fun getEndDate(ignored: String): String {
    val simpleDateFormat = SimpleDateFormat("dd.MM.yyyy")
    // Appending 23:59:59 marks the last second of today in dd.MM.yyyy HH:mm:ss form.
    return simpleDateFormat.format(Calendar.getInstance().time) + " 23:59:59"
}

/**
 * Shifts the current time by value whole days, keeps only the date and appends midnight. Negative
 * values go back and positive values go forward.
 */
fun getStartDate(ignored: String, value: Long): String {
    val simpleDateFormat = SimpleDateFormat("dd.MM.yyyy")
    // value is Long, so the product is computed in Long. With -7 the shift is -604,800,000 ms,
    // seven days back, and -1825 days (-157,680,000,000 ms) fits without Int overflow.
    val diff = Calendar.getInstance().time.time + value * 24 * 60 * 60 * 1000
    val c: Calendar = Calendar.getInstance()
    c.setTimeInMillis(diff)
    return simpleDateFormat.format(c.time) + " 00:00:00"
}

@JvmName("md5Of")
fun md5(s: String) = s.md5()

fun String.md5(): String {
    val digest = MessageDigest.getInstance("MD5")
    // Signum 1 keeps the 16-byte digest positive. toString(16) drops leading zero nibbles, so
    // padStart restores the fixed 32 hex characters; a digest starting with 0x0a would otherwise
    // print only 31.
    val no = BigInteger(1, digest.digest(toByteArray()))
    return no.toString(16).padStart(32, '0')
}

@JvmName("filePathOf")
fun getFilePath(name: String, context: Context) = name.getFilePath(context)

/**
 * Only builds the path string. Nothing is created or checked on disk.
 */
fun String.getFilePath(context: Context): String {
    return context.cacheDir.path + File.separator + this
}

fun String.getFile(context: Context): File {
    return File(context.cacheDir.path + File.separator + this)
}

@JvmName("encryptParam")
fun <T> encryptParamObject(t: T) = t.encryptParamObject()

/**
 * Serializes the receiver with Gson, passes the JSON through AESEncyption.encrypt and puts only
 * that result into paramObjectEnc of a fresh BaseRequest.
 */
fun <T> T.encryptParamObject(): BaseRequest {
    val request = BaseRequest()
    request.paramObjectEnc = AESEncyption.encrypt(Gson().toJson(this))
    return request
}

@JvmName("encryptUserCredential")
fun <T> encryptUserCredentialObject(t: T) = t.encryptUserCredentialObject()

/**
 * Same JSON-then-encrypt path as encryptParamObject, but returns the encrypted string without
 * wrapping it.
 */
fun <T> T.encryptUserCredentialObject(): String {
    val json = Gson().toJson(this)
    return AESEncyption.encrypt(json)
}

/**
 * Decrypts, then parses with Gson. Reified T in an anonymous TypeToken keeps generic arguments
 * such as List<X> at runtime, so elements deserialize to their real class.
 */
inline fun <reified T> String.decryptParamObject(): T {
    return Gson().fromJson(AESEncyption.decrypt(this), object : TypeToken<T>() {}.type)
}

/**
 * Same path as decryptParamObject, but typed T?, so a null result from Gson is allowed.
 */
inline fun <reified T> String.decryptParamObjectNullable(): T? {
    return Gson().fromJson(AESEncyption.decrypt(this), object : TypeToken<T?>() {}.type)
}

/**
 * Exact, case-sensitive match on 16 types. Anything else, including a type with parameters such as
 * "text/plain; charset=utf-8", yields an empty string.
 */
fun getExtension(mime: String): String {
    return when (mime) {
        "text/plain" -> "txt"
        "application/vnd.ms-excel" -> "xls"
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" -> "xlsx"
        "application/msword" -> "doc"
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document" -> "docx"
        "application/vnd.ms-powerpoint" -> "ppt"
        "application/vnd.openxmlformats-officedocument.presentationml.presentation" -> "pptx"
        "application/vnd.oasis.opendocument.text" -> "odt"
        "application/vnd.oasis.opendocument.spreadsheet" -> "ods"
        "application/vnd.oasis.opendocument.presentation" -> "odp"
        "application/pdf" -> "pdf"
        "text/html" -> "html"
        "text/rtf" -> "rtf"
        "image/gif" -> "gif"
        "image/jpeg" -> "jpg"
        "image/png" -> "png"
        else -> ""
    }
}

@JvmName("actionViewIntentOf")
fun actionViewIntent(activity: BaseActivity, path: String) = activity.actionViewIntent(path)

fun BaseActivity.actionViewIntent(path: String) {
    val file = File(path)
    val target = Intent()
    target.action = Intent.ACTION_VIEW
    target.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
    // The authority must match a FileProvider declared as the package name plus ".provider" whose
    // paths cover the file; otherwise getUriForFile throws IllegalArgumentException.
    val downloadedFile = FileProvider.getUriForFile(
        applicationContext, "$packageName.provider", file
    )
    // getMimeType can return null, and then the intent carries data with no type.
    target.setDataAndType(downloadedFile, getMimeType(file.path))
    // Without this read grant, the chosen app could not open the content URI.
    target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    startActivity(Intent.createChooser(target, "E-İçişleri"))
}

@JvmName("showFileAlertOf")
fun showFileAlert(activity: BaseActivity, confirmedCallback: () -> Unit, declinedCallback: () -> Unit) =
    activity.showFileAlert(confirmedCallback, declinedCallback)

/**
 * The positive button runs confirmedCallback and the negative button runs declinedCallback, each
 * before the dialog is cancelled. Dismissing with back or an outside touch runs neither.
 */
fun BaseActivity.showFileAlert(confirmedCallback: () -> Unit, declinedCallback: () -> Unit) {
    MaterialAlertDialogBuilder(this)
        .setTitle(getString(R.string.app_name))
        .setMessage(getString(R.string.dosya_zaten_var))
        .setPositiveButton(getString(R.string.yeniden_indir)) { dialog, _ ->
            confirmedCallback()
            dialog.cancel()
        }
        .setNegativeButton(getString(R.string.mevcut_dosyayi_goruntule)) { dialog, _ ->
            declinedCallback()
            dialog.cancel()
        }
        .show()
}

/**
 * getFileExtensionFromUrl returns an empty string for names with no extension or with characters
 * it rejects, such as spaces. The lookup for that empty extension then gives null.
 */
private fun getMimeType(url: String): String? {
    var type: String? = null
    val extension = MimeTypeMap.getFileExtensionFromUrl(url)
    if (extension != null) {
        val mime = MimeTypeMap.getSingleton()
        type = mime.getMimeTypeFromExtension(extension)
    }
    return type
}

@JvmName("addServerErrorOf")
fun addServerError(s: String) = s.addServerError()

/**
 * For example, "timeout" becomes "Sunucu Hatası: timeout" only in app_test.
 */
fun String.addServerError(): String {
    // Only the app_test build shows the server error prefix
    return if (BuildConfig.FLAVOR == "app_test")
        "Sunucu Hatası: $this"
    else
        this
}

/**
 * True only when an active network exists and reports connected. With no active network,
 * activeNetworkInfo is null and the result is false.
 */
fun isConnected(context: Context): Boolean {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val networkInfo = connectivityManager.activeNetworkInfo
    return networkInfo != null && networkInfo.isConnected
}
