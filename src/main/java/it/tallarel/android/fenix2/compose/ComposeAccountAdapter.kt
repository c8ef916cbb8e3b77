/*
 * Lists accounts as image rows through ComposeAccountViewHolder. After the base ListAdapter binds
 * each picture, the row is drawn fully opaque if its account is in tweetingAccounts and at 0.3
 * alpha otherwise.
 */
package it.tallarel.android.fenix2.compose

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.util.ListAdapter

class ComposeAccountAdapter(private val accounts: List<Account>) : ListAdapter<Account, ComposeAccountViewHolder>(accounts) {
    private val inactiveColorFilter: ColorMatrixColorFilter
    /**
     * This is a plain property, so reassigning it leaves rows already on screen at their old
     * opacity until they are bound again.
     */
    var tweetingAccounts = emptyList<Account>()

    init {
        val matrix = ColorMatrix()
        matrix.setSaturation(0.0f)
        inactiveColorFilter = ColorMatrixColorFilter(matrix)
    }

    override fun rowLayout(viewType: Int): Int {
        return R.layout.item_compose_account
    }

    override fun onCreateViewHolder(view: View, parent: ViewGroup?, viewType: Int): ComposeAccountViewHolder {
        return ComposeAccountViewHolder(view)
    }

    override fun bindViewHolder(holder: ComposeAccountViewHolder, position: Int, item: Account) {
        super.bindViewHolder(holder, position, item)
        // The cast only holds if the root of the row layout is an ImageView.
        val view = holder.itemView as ImageView
        if (tweetingAccounts.contains(item)) {
            view.alpha = 1.0f
        } else {
            view.alpha = 0.3f
        }
    }
}
