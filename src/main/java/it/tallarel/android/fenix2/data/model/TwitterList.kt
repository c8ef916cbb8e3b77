/*
 * Holds a Twitter list's id, owner account id, name and optional description, and makes it
 * Parcelable through the CREATOR that PaperParcel generates.
 */
package it.tallarel.android.fenix2.data.model

import paperparcel.PaperParcel
import paperparcel.PaperParcelable

import twitter4j.UserList

@PaperParcel
data class TwitterList(val id: Long,
                       val accountId: Long,
                       val name: String,
                       val description: String? = null) : PaperParcelable {

    /**
     * Fills accountId from the user id of the list's owner.
     */
    constructor(userList: UserList)
            : this(userList.id, userList.user.id, userList.name, userList.description)

    companion object {
        @JvmField val CREATOR = PaperParcelTwitterList.CREATOR
    }
}
