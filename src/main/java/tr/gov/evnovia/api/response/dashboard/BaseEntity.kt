package tr.gov.evnovia.api.response.dashboard

// Taban obje olan BaseEntity sınıfını oluştur
open class BaseEntity
