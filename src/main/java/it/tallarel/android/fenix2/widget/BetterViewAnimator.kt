package it.tallarel.android.fenix2.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ViewAnimator

/**
 * ViewAnimator base of the views that switch between their loading, content and empty children.
 */
open class BetterViewAnimator(context: Context, attrs: AttributeSet? = null) : ViewAnimator(context, attrs)
