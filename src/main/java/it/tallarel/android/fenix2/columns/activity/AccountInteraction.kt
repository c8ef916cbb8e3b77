/*
 * Wraps either a mention tweet or an activity record in one sealed type, exposing a shared id and
 * time copied from the wrapped object at construction.
 */
package it.tallarel.android.fenix2.columns.activity

import it.tallarel.android.fenix2.data.model.Tweet

import java.util.Date

sealed class AccountInteraction {
    abstract val id: Long
    abstract val time: Date

    class Mention(val mention: Tweet) : AccountInteraction() {
        override val id: Long = mention.id
        override val time: Date = mention.time
    }

    /**
     * The model type is fully qualified because the simple name Activity here resolves to this
     * nested class.
     */
    class Activity(val activity: it.tallarel.android.fenix2.data.model.Activity) : AccountInteraction() {
        override val id: Long = activity.id
        override val time: Date = activity.time
    }
}
