/*
 * Pairs a draft id with the status update it holds.
 */
package it.tallarel.android.fenix2.data.model

import it.tallarel.android.fenix2.compose.StatusUpdate

data class Draft(
    val id: Long,
    val statusUpdate: StatusUpdate
)
