/*
 * Presents a Trend as a suggestion labelled by its name; clicks pass the trend to the listener.
 */
package it.tallarel.android.fenix2.search

import it.tallarel.android.fenix2.R
import twitter4j.Trend

internal class TrendSuggestion(private val trend: Trend, val listener: (Trend) -> Unit) : Suggestion {

  override val icon = R.drawable.ic_trend

  override val label = trend.name

  override fun onClick() {
    listener.invoke(trend)
  }

  override val onSecondaryAction = null

}
