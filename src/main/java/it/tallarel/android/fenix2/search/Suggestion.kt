/*
 * Contract for one suggestion row: icon, label, click and optional secondary action.
 */
package it.tallarel.android.fenix2.search

interface Suggestion {

  val icon: Int

  val label: String

  fun onClick()

  val onSecondaryAction: (() -> Unit)?

}
