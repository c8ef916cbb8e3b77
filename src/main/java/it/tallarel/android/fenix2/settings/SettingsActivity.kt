/*
 * The top-level settings screen lists each settings category as a label and icon and opens that
 * category's activity on click. The string resource id in each pair is both the label shown and
 * the key the click handler uses to pick the target. The activity listens for style changes while
 * it exists and recreates itself so a new theme is applied at once. The file also holds spacer and
 * divider helpers for building settings pages.
 */
package it.tallarel.android.fenix2.settings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.columns.edit.EditColumnsActivity
import it.tallarel.android.fenix2.util.ListAdapter
import it.tallarel.android.fenix2.util.applyCurrentTheme
import it.tallarel.android.utils.extension.dpToPixel

class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?){
        // The theme must be applied before super.onCreate and setContentView, so that the views
        // are inflated with it.
        applyCurrentTheme(this)

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings)

        setSupportActionBar(findViewById(R.id.toolbar) as Toolbar)
        val actionBar = supportActionBar
        actionBar?.title = getString(R.string.settings)
        actionBar?.setDisplayHomeAsUpEnabled(true)

        (findViewById(R.id.list) as RecyclerView).layoutManager =  LinearLayoutManager(this)
        // settings is declared further down, but property initializers run when the object is
        // constructed, so the list is ready before onCreate.
        val adapter = SettingsAdapter(settings)
        (findViewById(R.id.list) as RecyclerView).adapter = adapter
        // Only the first component, the label id, is used for routing; any label not listed here
        // throws NotImplementedError, so each new entry in settings needs a branch.
        adapter.onItemClick = { (label), _ ->
            when(label){
                R.string.columns ->  startActivity(Intent(this, EditColumnsActivity::class.java))
                R.string.appearance -> startActivity(Intent(this, AppearanceSettingsActivity::class.java))
                R.string.compose -> startActivity(Intent(this, ComposeSettingsActivity::class.java))
                R.string.gestures_and_actions -> startActivity(Intent(this, GesturesSettingsActivity::class.java))
                R.string.notifications -> startActivity(Intent(this, NotificationsSettingsActivity::class.java))
                R.string.sync_and_data_usage -> startActivity(Intent(this, SyncSettingsActivity::class.java))
                R.string.backup_and_restore -> startActivity(Intent(this, BackupSettingsActivity::class.java))
                else -> throw NotImplementedError()
            }
        }
        // This is paired with the removal in onDestroy; both use the same lambda instance, which
        // is what lets the removal find the listener.
        FenixApp.settings.addStyleChangeListeners(onStyleSettingChange)
        findViewById<View>(R.id.stats).setOnLongClickListener {
            startActivity(Intent(this, StatsActivity::class.java))
            // Returning false leaves the long click unconsumed, so the view can still react to it
            // after StatsActivity is started.
            return@setOnLongClickListener false
        }
        (findViewById(R.id.version) as TextView).text = "Version 2.0-preview19"
    }

    override fun onDestroy() {
        super.onDestroy()
        FenixApp.settings.removeStyleChangeListeners(onStyleSettingChange)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The toolbar up arrow closes this screen instead of relying on a declared parent
        // activity.
        if(item?.itemId == android.R.id.home){
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * recreate rebuilds the activity, and onCreate then applies the current theme again.
     */
    private val onStyleSettingChange = {
        recreate()
    }

    private class SettingViewHolder(view: View) : ListAdapter.ViewHolder<Pair<Int, Int>>(view){
        private val label = view.findViewById(R.id.setting_label) as TextView
        private val icon = view.findViewById(R.id.setting_icon) as ImageView

        override fun bindTo(value: Pair<Int, Int>) {
            label.setText(value.first)
            icon.setImageResource(value.second)
        }
    }

    private class SettingsAdapter(items: List<Pair<Int, Int>>) : ListAdapter<Pair<Int, Int>, SettingViewHolder>(items){
        override fun onCreateViewHolder(view: View, parent: ViewGroup?, viewType: Int): SettingViewHolder {
            return SettingViewHolder(view)
        }

        override fun rowLayout(viewType: Int): Int {
            return R.layout.view_setting
        }
    }

    /**
     * The list order is the on-screen order; first is a string id used as label and routing key,
     * second is a drawable id for the icon.
     */
    private val settings: List<Pair<Int, Int>> = listOf(
            Pair(R.string.columns, R.drawable.ic_columns),
            Pair(R.string.appearance, R.drawable.ic_style),
            Pair(R.string.compose, R.drawable.ic_edit),
            Pair(R.string.gestures_and_actions, R.drawable.ic_gesture),
            Pair(R.string.notifications, R.drawable.ic_notifications),
            Pair(R.string.sync_and_data_usage, R.drawable.ic_sync),
            Pair(R.string.backup_and_restore, R.drawable.ic_backup))
}

/**
 * height is in dp and is converted to pixels; with the default 48 this gives a blank full-width
 * gap of 48dp.
 */
fun Activity.separator(height: Int = 48): View{
    val view = View(this)
    view.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPixel(this, height).toInt())
    view.elevation = 0f
    return view
}

fun Activity.divider(parent: ViewGroup): View{
    // attachToRoot is false, so parent only supplies layout params and the caller must add the
    // view itself.
    return layoutInflater.inflate(R.layout.view_setting_divider, parent, false)
}

/**
 * On the JVM this function and the extension above would have the same signature, so JvmName gives
 * Java callers a distinct name.
 */
@JvmName("separatorWith") fun separator(activity: Activity, height: Int = 48) = activity.separator(height)

@JvmName("dividerWith") fun divider(activity: Activity, parent: ViewGroup) = activity.divider(parent)
