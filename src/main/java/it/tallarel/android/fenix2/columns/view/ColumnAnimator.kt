/*
 * A DefaultItemAnimator with one switch. While moves are off, each move finishes at once, so the
 * row lands in place without sliding. Adds, removes and changes still animate.
 */
package it.tallarel.android.fenix2.columns.view

import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.RecyclerView

/**
 * The list's item animator. Moves can be switched off while a row expands or collapses, so the
 * rows below jump to their new place instead of sliding there.
 */
class ColumnAnimator : DefaultItemAnimator() {

    private var animateMoves = true

    fun setAnimateMoves(animateMoves: Boolean) {
        this.animateMoves = animateMoves
    }

    /**
     * Also reached for a change that keeps its view holder (a payload bind), since the default
     * animator turns that into a move.
     */
    override fun animateMove(holder: RecyclerView.ViewHolder, fromX: Int, fromY: Int, toX: Int, toY: Int): Boolean {
        if (!animateMoves) {
            // Reporting the finish lets RecyclerView release the holder as it would after an
            // animation; false means none was scheduled.
            dispatchMoveFinished(holder)
            return false
        }
        return super.animateMove(holder, fromX, fromY, toX, toY)
    }
}
