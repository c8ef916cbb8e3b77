/*
 * RecyclerView adapter that owns a private, changeable list. Rows are inflated and bound as in
 * ListAdapter, except that binding always calls bindTo directly. set, clear and append redraw
 * every row through notifyDataSetChanged. move and remove send item-level notices, so views shift
 * without rebinding, which is why clicks read the holder's live position. items() hands out a
 * copy.
 */
package it.tallarel.android.fenix2.util

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import java.util.Collections

abstract class MutableListAdapter<T, VH : MutableListAdapter.ViewHolder<in T>> : RecyclerView.Adapter<VH>() {

  var onItemClick: ((T, Int) -> Unit)? = null
  /**
   * set copies the caller's elements into this list, so later changes to the caller's list are not
   * seen.
   */
  private val items = mutableListOf<T>()

  override fun getItemCount(): Int {
    return items.size
  }

  override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): VH {
    val view = LayoutInflater.from(parent?.context).inflate(rowLayout(viewType), parent, false)
    return onCreateViewHolder(view, parent, viewType)
  }

  abstract fun onCreateViewHolder(view: View, parent: ViewGroup?, viewType: Int): VH

  override fun onBindViewHolder(holder: VH, position: Int) {
    val item = get(position)
    onBindViewHolder(holder, position, item)
  }

  fun onBindViewHolder(holder: VH, position: Int, item: T) {
    // The listener is set only when onItemClick is non-null at bind time; rows bound earlier stay
    // without one.
    if (onItemClick != null) {
      holder.itemView.setOnClickListener {
        // The holder's current position: a remove or move shifts rows without binding them again.
        if (holder.adapterPosition != RecyclerView.NO_POSITION) onItemClick?.invoke(item, holder.adapterPosition)
      }
    }
    holder.bindTo(item)
  }

  abstract fun rowLayout(viewType: Int): Int

  operator fun get(position: Int): T = items[position]

  fun set(items: List<T>) {
    this.items.clear()
    this.items.addAll(items)
    notifyDataSetChanged()
  }

  fun clear() {
    items.clear()
    notifyDataSetChanged()
  }

  fun append(items: List<T>) {
    this.items.addAll(items)
    notifyDataSetChanged()
  }

  fun move(from: Int, to: Int) {
    // Both indices must be in range, or Collections.swap throws before any notification is sent.
    Collections.swap(items, from, to)
    notifyItemMoved(from, to)
  }

  fun remove(position: Int) {
    // An out-of-range position throws here, before RecyclerView is notified.
    items.removeAt(position)
    notifyItemRemoved(position)
  }

  fun findPosition(predicate: (T) -> Boolean): Int {
    for ((index, it) in items.withIndex()) {
      if (predicate(it)) return index
    }
    return -1
  }

  /**
   * This is a snapshot, so later adapter changes do not show in it and it cannot change the
   * adapter.
   */
  fun items() = items.toList()

  fun size() = items.size

  abstract class ViewHolder<in T>(view: View) : RecyclerView.ViewHolder(view) {

    abstract fun bindTo(value: T)
  }
}
