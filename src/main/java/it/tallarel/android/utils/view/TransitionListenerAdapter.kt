/*
 * All five callbacks, pause and resume included, are empty open overrides, so an object expression
 * can handle just onTransitionEnd, for example.
 */
package it.tallarel.android.utils.view

import android.transition.Transition

/**
 * Transition.TransitionListener whose callbacks do nothing; override only the ones needed.
 */
open class TransitionListenerAdapter : Transition.TransitionListener {

    override fun onTransitionStart(transition: Transition) {}

    override fun onTransitionEnd(transition: Transition) {}

    override fun onTransitionCancel(transition: Transition) {}

    override fun onTransitionPause(transition: Transition) {}

    override fun onTransitionResume(transition: Transition) {}
}
