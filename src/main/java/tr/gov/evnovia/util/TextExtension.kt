/*
 * Builds user-facing Turkish messages from document counts. The three single-count builders choose
 * between singular and plural wording.
 */
package tr.gov.evnovia.util

fun aldaRexSignableCountMessage(dataSize: Int, signableSize: Int) : String {
    return "Seçtiğiniz $dataSize adet evraka ait $signableSize adet veri bulunmaktadır."
}

fun aldaRexConfirmMessage(dataSize: Int):String {
    // Only counts above 1 get plural wording, so 0 and negative counts get the singular text.
    return if (dataSize > 1) {
        "Seçtiğiniz belgeler e-İmzalama ile imzalanacak. İşlemi onaylıyor musunuz?"
    } else {
        "Seçtiğiniz belge e-İmzalama ile imzalanacak. İşlemi onaylıyor musunuz?"
    }
}

fun aldaRexUnsignableMessage(dataSize: Int): String {
    return if (dataSize > 1) {
        "Seçilen bütün evraklar imzalanamayacak türdedir"
    } else {
        "Seçilen evrak imzalanamayacak türdedir"
    }
}

fun aldaRexSignedMessage(dataSize: Int): String {
    return if (dataSize > 1) {
        "Bütün belgeler başarı ile imzalanmıştır."
    } else {
        "Seçtiğiniz belge başarı ile imzalanmıştır."
    }
}
