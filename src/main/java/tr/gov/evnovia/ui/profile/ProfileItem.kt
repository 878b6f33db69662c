/*
 * Holds one profile row; each constructor fills only the fields its row kind needs, leaving
 * notificationID at 0 and notificationValue false otherwise.
 */
package tr.gov.evnovia.ui.profile

class ProfileItem {
    /**
     * Only the three-argument constructor sets this; reading it on an item built any other way
     * throws.
     */
    lateinit var value: String
    var profileItemType: ProfileItemType
    var header: String
    var notificationValue: Boolean = false
    var notificationID: Int = 0

    constructor(profileItemType: ProfileItemType, header: String, value: String) {
        this.profileItemType = profileItemType
        this.header = header
        this.value = value
    }

    constructor(profileItemType: ProfileItemType, header: String, notificationID: Int, notificationValue: Boolean) {
        this.profileItemType = profileItemType
        this.header = header
        this.notificationValue = notificationValue
        this.notificationID = notificationID
    }

    constructor(profileItemType: ProfileItemType, header: String) {
        this.profileItemType = profileItemType
        this.header = header
    }
}
