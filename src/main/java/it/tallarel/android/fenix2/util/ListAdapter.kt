/*
 * Base RecyclerView adapter over a fixed list. onCreateViewHolder inflates the row layout a
 * subclass picks per view type and hands the view to the subclass's factory. onBindViewHolder
 * looks up the item, attaches the click callback if one is set, then calls the overridable
 * bindViewHolder, which by default delegates to ViewHolder.bindTo.
 */
package it.tallarel.android.fenix2.util

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

abstract class ListAdapter<T, VH : ListAdapter.ViewHolder<in T>>(items: List<T>) : RecyclerView.Adapter<VH>() {

  var onItemClick: ((T, Int) -> Unit)? = null
  /**
   * The list is kept as passed, not copied, and the adapter offers no way to notify about changes
   * made to it elsewhere.
   */
  private val items: List<T> = items

  override fun getItemCount(): Int = items.size

  override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): VH {
    // attachToRoot is false because RecyclerView adds the row itself; parent is still passed so
    // the row's layout params resolve against it.
    val view = LayoutInflater.from(parent?.context).inflate(rowLayout(viewType), parent, false)
    return onCreateViewHolder(view, parent, viewType)
  }

  abstract fun onCreateViewHolder(view: View, parent: ViewGroup?, viewType: Int): VH

  override fun onBindViewHolder(holder: VH, position: Int) {
    val item = get(position)
    onBindViewHolder(holder, position, item)
  }

  fun onBindViewHolder(holder: VH, position: Int, item: T) {
    // A listener is attached only if onItemClick is set at bind time, so assigning it later
    // affects only rows bound afterwards. The click reports the position captured at bind.
    if (onItemClick != null) {
      holder.itemView.setOnClickListener {
        onItemClick?.invoke(item, position)
      }
    }
    bindViewHolder(holder, position, item)
  }

  open fun bindViewHolder(holder: VH,
                          position: Int,
                          item: T) {
    holder.bindTo(item)
  }

  abstract fun rowLayout(viewType: Int): Int

  fun get(position: Int): T = items[position]

  /**
   * Linear scan that returns the first matching index, or -1 when nothing matches or the list is
   * empty.
   */
  fun findPosition(predicate: (T) -> Boolean): Int {
    for ((index, it) in items.withIndex()) {
      if (predicate(it)) return index
    }
    return -1
  }

  abstract class ViewHolder<in T>(view: View) : RecyclerView.ViewHolder(view) {

    abstract fun bindTo(value: T)
  }
}
