/*
 * Event carrying one flag, published through RxBus when a push notification arrives.
 */
package tr.gov.evnovia.fcm

data class NotificationBus(val update: Boolean)
