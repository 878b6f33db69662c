/*
 * Holds the prepare-signing response: an optional list of ImzalanacakVeri, a result message and a
 * transaction id, all nullable and mapped from JSON by Gson. Parceling writes a presence marker
 * for the list, then its size and elements when present, then the two strings. createFromParcel
 * must read the same sequence so that each string lands on the right field.
 */
package tr.gov.evnovia.api.response.sign

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class PrepareMobileSignResponse (

        @SerializedName("ImzalanacakVeriList")
        var imzalanacakVeriList: MutableList<ImzalanacakVeri>?,
        @SerializedName("ResultMessage")
        var resultMessage: String?,
        @SerializedName("TransactionUID")
        var transactionUID: String?

) : Parcelable {

        override fun writeToParcel(parcel: Parcel, flags: Int) {

                // A null list is written as the marker 0 with no size, so null and empty stay
                // distinct: an empty list writes 1 and then 0.
                if(imzalanacakVeriList==null){
                        parcel.writeInt(0)
                }else{

                        parcel.writeInt(1)
                        // The !! is needed because the property is a mutable var, so Kotlin cannot
                        // smart-cast it after the null check.
                        parcel.writeInt(imzalanacakVeriList!!.size)
                        for(v in imzalanacakVeriList!!){
                                v.writeToParcel(parcel,flags)
                        }
                }


                parcel.writeString(resultMessage)
                parcel.writeString(transactionUID)

        }

        override fun describeContents(): Int {
                return 0
        }

        companion object CREATOR : Parcelable.Creator<PrepareMobileSignResponse> {
                override fun createFromParcel(parcel: Parcel): PrepareMobileSignResponse {
                        // a leading 0 marks a null list, otherwise size and elements follow
                        val imzalanacakVeriList: MutableList<ImzalanacakVeri>?
                        if(parcel.readInt()==0){
                                imzalanacakVeriList = null
                        }else{
                                val count = parcel.readInt()
                                imzalanacakVeriList = ArrayList<ImzalanacakVeri>(count)
                                repeat(count) {
                                        imzalanacakVeriList.add(ImzalanacakVeri.CREATOR.createFromParcel(parcel))
                                }
                        }
                        // The readString calls run in argument order, giving resultMessage and
                        // then transactionUID, which matches the write order.
                        return PrepareMobileSignResponse(
                                imzalanacakVeriList,
                                parcel.readString(),
                                parcel.readString())
                }

                override fun newArray(size: Int): Array<PrepareMobileSignResponse?> {
                        return arrayOfNulls(size)
                }
        }

}
