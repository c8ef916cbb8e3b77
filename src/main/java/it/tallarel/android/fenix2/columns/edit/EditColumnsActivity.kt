/*
 * Screen where the user reorders, adds and removes the current account's columns, acting as the
 * view for a ColumnEditor built from app-wide settings and the database column store. The editor
 * pushes column lists through showColumns and asks for extra input through selectList and
 * selectSearch. Those two open dialogs whose listeners call back into the editor. In the list,
 * drags reorder the adapter live, and the new order reaches the editor only once the drag ends.
 * start is called last in onCreate, after the adapter is assigned, so any showColumns call finds
 * it initialised.
 */
package it.tallarel.android.fenix2.columns.edit

import android.graphics.Canvas
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.RecyclerView.ViewHolder
import android.support.v7.widget.Toolbar
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.MenuItem
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.data.model.TwitterList
import it.tallarel.android.fenix2.util.applyCurrentTheme

class EditColumnsActivity : AppCompatActivity(), ColumnEditor.View {
    /**
     * Created when the activity object is constructed, before onCreate, with the activity itself
     * as the editor's view.
     */
    private val columnEditor = ColumnEditor(FenixApp.settings.currentAccount, FenixApp.database.columnStore, this)
    private lateinit var adapter: EditColumnAdapter

    /**
     * The dialog listeners drop their Int argument and forward only the chosen type, list or query
     * to the editor.
     */
    private val addColumnListener: (Int, Column.Type) -> Unit = { _, columnType -> columnEditor.addColumn(columnType) }
    private val addListColumnListener: (Int, TwitterList) -> Unit = { _, list -> columnEditor.addListColumn(list) }
    private val addSearchColumnListener: (String) -> Unit = { query -> columnEditor.addSearchColumn(query) }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate and setContentView so that the inflated views
        // use it.
        applyCurrentTheme(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_columns)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.title = getString(R.string.columns)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<FloatingActionButton>(R.id.addColumn)
                .setOnClickListener {
                    val dialog = AddColumnDialog()
                    dialog.clickListener = addColumnListener
                    dialog.show(supportFragmentManager, "add_column_dialog")
                }
        val touchHelper = ItemTouchHelper(object : ItemTouchHelper.Callback() {
            private var dragged: ViewHolder? = null
            override fun getMovementFlags(recyclerView: RecyclerView?, viewHolder: ViewHolder?): Int {
                // Only up and down drags are enabled, with no swipe directions; with exactly one
                // column, no movement is allowed at all.
                return if (adapter.size() != 1) ItemTouchHelper.Callback.makeMovementFlags(
                        ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) else 0
            }

            override fun onMove(recyclerView: RecyclerView?, source: ViewHolder, target: ViewHolder): Boolean {
                // Each step of a drag only reorders the adapter; the store is not touched until
                // the drag finishes.
                adapter.move(source.adapterPosition, target.adapterPosition)
                return true
            }

            override fun onSwiped(viewHolder: ViewHolder, direction: Int) {

            }

            // dragged records that a drag began, so that only the idle state following a drag
            // saves the order, once, through updatePositions.
            override fun onSelectedChanged(viewHolder: ViewHolder?, actionState: Int) {
                super.onSelectedChanged(viewHolder, actionState)
                when (actionState) {
                    ItemTouchHelper.ACTION_STATE_IDLE -> {
                        if (dragged != null) {
                            columnEditor.updatePositions(adapter.items())
                            dragged = null
                        }
                    }
                    ItemTouchHelper.ACTION_STATE_DRAG -> dragged = viewHolder
                }
            }

            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: ViewHolder,
                                     dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    // fades the item out as it is swiped sideways
                    val alpha = 1f - Math.abs(dX) / viewHolder.itemView.width
                    viewHolder.itemView.alpha = alpha
                    viewHolder.itemView.translationX = dX
                } else {
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                }
            }
        })
        // The adapter gets a callback to start a drag for a given holder, plus the delete
        // callback.
        adapter = EditColumnAdapter({ holder -> touchHelper.startDrag(holder) }, this::delete)
        findViewById<RecyclerView>(R.id.list).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.list).adapter = adapter
        touchHelper.attachToRecyclerView(findViewById<RecyclerView>(R.id.list))
        columnEditor.start()
    }

    /**
     * The column is read before it is removed, so the editor receives both the removed column and
     * the remaining items.
     */
    private fun delete(holder: ViewHolder) {
        val position = holder.adapterPosition
        val column = adapter.get(position)
        adapter.remove(position)
        columnEditor.removeColumn(column, adapter.items())
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean =
            if (item?.itemId == android.R.id.home) {
                finish()
                true
            } else
                super.onOptionsItemSelected(item)

    override fun onDestroy() {
        super.onDestroy()
        // The style change is dispatched only when the editor reports a change, and this happens
        // before the editor is stopped.
        if (columnEditor.changed) {
            FenixApp.settings.dispatchStyleChange()
        }
        columnEditor.stop()
    }

    override fun showColumns(columns: List<Column>) {
        adapter.set(columns)
    }

    override fun selectList() {
        val dialog = AddListColumnDialog()
        dialog.clickListener = addListColumnListener
        dialog.show(supportFragmentManager, "add_list_dialog")
    }

    override fun selectSearch() {
        val dialog = AddSearchColumnDialog()
        dialog.clickListener = addSearchColumnListener
        dialog.show(supportFragmentManager, "add_search_dialog")
    }
}
