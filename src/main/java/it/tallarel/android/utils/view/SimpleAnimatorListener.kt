/*
 * All four callbacks are empty open overrides, so a subclass can write just onAnimationEnd, for
 * example.
 */
package it.tallarel.android.utils.view

import android.animation.Animator

/**
 * Animator.AnimatorListener whose callbacks do nothing; override only the ones needed.
 */
open class SimpleAnimatorListener : Animator.AnimatorListener {

    override fun onAnimationStart(animation: Animator?) {}

    override fun onAnimationEnd(animation: Animator?) {}

    override fun onAnimationCancel(animation: Animator?) {}

    override fun onAnimationRepeat(animation: Animator?) {}
}
