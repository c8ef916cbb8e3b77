/*
 * A view animator that switches between child 0 (loading), child 1 (the user list) and child 2
 * (empty state). It inflates the given layout into itself, then wires the RecyclerView found by
 * R.id.list to a linear layout manager, a UserAdapter and a divider decoration. Subclasses call
 * loading first, then showUsers to replace the contents or append to add a further page.
 */
package it.tallarel.android.fenix2.user

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.widget.BetterViewAnimator
import it.tallarel.android.fenix2.widget.Scrollable

abstract class BaseUsersView(context: Context, layout: Int = R.layout.view_base_users, attributeSet: AttributeSet? = null) : BetterViewAnimator(context, attributeSet), Scrollable {

	/**
	 * Used for XML inflation and falls back to the default layout.
	 */
	constructor(context: Context, attributeSet: AttributeSet?) : this(context, R.layout.view_base_users, attributeSet)

	protected val adapter = UserAdapter()
	protected val layoutManager = LinearLayoutManager(context)
	protected val list: RecyclerView

	init {
		// Inflation must come before findViewById, or the list view would not be found.
		LayoutInflater.from(context).inflate(layout, this, true)
		list = findViewById(R.id.list)
		list.run {
			layoutManager = this@BaseUsersView.layoutManager
			adapter = this@BaseUsersView.adapter
			addItemDecoration(UserDividerDecoration(context))
		}
	}

	override fun scrollToTop() {
		list.scrollToPosition(0)
	}

	protected fun loading() {
		displayedChild = 0
		// Resets the scroll so the next results start at the top.
		list.scrollToPosition(0)
	}

	protected fun showUsers(users: List<User>) {
		adapter.set(users)
		// An empty result replaces the list with the empty state.
		if (users.isEmpty()) displayedChild = 2
		else displayedChild = 1
	}

	/**
	 * Child 2 shows only when the whole adapter is empty, so an empty further page keeps the
	 * users already loaded.
	 */
	protected fun append(users: List<User>) {
		adapter.append(users)
		if (adapter.itemCount == 0) displayedChild = 2
		else displayedChild = 1
	}

}
