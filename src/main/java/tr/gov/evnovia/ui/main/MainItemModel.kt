/*
 * Holds one menu row's role, icon, title text and title colour resource.
 */
package tr.gov.evnovia.ui.main

import tr.gov.evnovia.util.RoleType

data class MainItemModel(
    val roleType: RoleType,
    var icon: Int,
    var title: String,
    var titleColor: Int
)
