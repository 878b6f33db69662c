package tr.gov.evnovia.util

/**
 * Counts are inserted as given, with no singular form.
 */
fun aldaRexMessage3(dataSize: Int, errorSize: Int) : String {
    return "Seçtiğiniz $dataSize adet evraka ait $errorSize adet veri bulunmaktadır."
}

fun aldaRexMessage1(dataSize: Int):String {
    // Only a count above 1 gets the plural wording; 0 and 1 get the singular.
    return if (dataSize > 1) {
        "Seçtiğiniz belgeler e-İmzalama ile imzalanacak. İşlemi onaylıyor musunuz?"
    } else {
        "Seçtiğiniz belge e-İmzalama ile imzalanacak. İşlemi onaylıyor musunuz?"
    }
}

fun aldaRexMessage2(dataSize: Int): String {
    return if (dataSize > 1) {
        "Seçilen bütün evraklar imzalanamayacak türdedir"
    } else {
        "Seçilen evrak imzalanamayacak türdedir"
    }
}

fun aldaRexMessage4(dataSize: Int): String {
    return if (dataSize > 1) {
        "Bütün belgeler başarı ile imzalanmıştır."
    } else {
        "Seçtiğiniz belge başarı ile imzalanmıştır."
    }
}
