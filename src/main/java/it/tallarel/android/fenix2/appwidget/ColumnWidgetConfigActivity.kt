/*
 * Lets the user set up a home-screen column widget by picking an account, one of its columns and a
 * theme. Picking an account in the spinner rebuilds the column radio buttons for that account. The
 * result stays cancelled until the add button is pressed. The add button then stores a
 * ColumnWidgetConfig in settings under the widget id, returns that id with RESULT_OK, and draws
 * the widget right away through ColumnWidgetProvider.
 */
package it.tallarel.android.fenix2.appwidget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView

import com.bumptech.glide.Glide

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.settings.ThemeColors
import it.tallarel.android.fenix2.settings.getTheme
import it.tallarel.android.fenix2.theme.appThemes
import it.tallarel.android.fenix2.util.ListAdapter
import it.tallarel.android.fenix2.util.applyCurrentTheme
import it.tallarel.android.fenix2.util.gone
import it.tallarel.android.fenix2.util.visible
import it.tallarel.android.utils.adapter.BindableListAdapter

import kotlinx.android.synthetic.main.activity_column_widget_config.*

/**
 * [Activity] that configures and adds [ColumnWidgetProvider] widgets
 */
class ColumnWidgetConfigActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        applyCurrentTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_column_widget_config)

        // Leaving by back or the home button keeps this cancelled result. Only the add button
        // replaces it with RESULT_OK.
        setResult(RESULT_CANCELED)

        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            title = getString(R.string.setup_widget)
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_cancel)
        }

        // If the account store returns null, the activity closes at once with the cancelled
        // result.
        val accounts = FenixApp.database.accountStore.getImmediate()
        if (accounts == null) {
            finish()
            return
        }

        val currentColor = FenixApp.settings.currentMainColor
        // Only themes for the current accent color are offered. The stored theme is the chosen
        // theme's index in appThemes, which the widget provider and factory read.
        val themes = appThemes.filter { it.accentIndex == currentColor }
                .map { getTheme(this, it.main) }
        val themeAdapter = ThemesAdapter(themes)
        themeList.adapter = themeAdapter
        themeList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

        accountSpinner.adapter = AccountsAdapter(this, accounts)
        accountSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            // The id is the adapter's getItemId, which is the account id, so the columns are
            // reloaded for that account.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                updateColumns(id)
            }
        }

        addWidget.setOnClickListener {
            val widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            val resultValue = Intent().apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            }
            setResult(RESULT_OK, resultValue)

            // Rebuilds the same filtered theme list to map the adapter position back to an index
            // in appThemes. For example, if only entries 2 and 5 match the accent, position 1
            // gives 5.
            val theme = appThemes.indexOf(appThemes.filter { it.accentIndex == currentColor }[themeAdapter.currentTheme])
            val accountId = accountSpinner.selectedItemId
            // The radio button ids were set from column ids in updateColumns, so the checked id is
            // the chosen column's id.
            val columnId = columnsGroup.checkedRadioButtonId.toLong()
            val config = ColumnWidgetConfig(accountId, columnId, theme)
            // The config is saved under the widget id, then the widget is drawn at once with that
            // same config.
            FenixApp.settings.columnWidget(widgetId, config)

            val appWidgetManager = AppWidgetManager.getInstance(this)
            ColumnWidgetProvider.update(this, appWidgetManager, widgetId, config)

            finish()
        }
    }

    // Replaces the radio buttons with this account's columns, leaving out activity and message
    // columns. Each button's id is the column id cut to an Int.
    private fun updateColumns(accountId: Long) {
        val columns = FenixApp.database.columnStore.getImmediate(accountId)
        columnsGroup.removeAllViews()
        columns?.filter { it.type != Column.Type.ACTIVITY && it.type != Column.Type.MESSAGES }
                ?.forEach {
                    val radioButton = layoutInflater.inflate(R.layout.column_widget_config_column_row, columnsGroup, false) as RadioButton
                    radioButton.id = it.id.toInt()
                    radioButton.text = it.getLabel(this@ColumnWidgetConfigActivity)
                    columnsGroup.addView(radioButton)
                }
        // Preselects the first column of the account's unfiltered list.
        columns?.firstOrNull()?.apply {
            columnsGroup.check(id.toInt())
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean = when (item?.itemId) {
        android.R.id.home -> {
            finish()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    private class AccountsAdapter(context: Context, items: List<Account>) : BindableListAdapter<Account>(context, R.layout.account_spinner_row, items) {
        /**
         * Each spinner row shows the account's profile image, name and "@" screen name.
         */
        override fun newView(inflater: LayoutInflater, position: Int, container: ViewGroup) = inflater.inflate(R.layout.account_spinner_row, container, false)!!

        override fun bindView(item: Account, position: Int, view: View) {
            val profileImage = view.findViewById<ImageView>(R.id.profileImage)
            val username = view.findViewById<TextView>(R.id.username)
            val userScreenName = view.findViewById<TextView>(R.id.userScreenName)

            Glide.with(context)
                    .load(item.profileImageUrl)
                    .into(profileImage)

            username.text = item.name
            userScreenName.text = "@${item.screenName}"
        }

        /**
         * Makes the spinner's item ids and selectedItemId account ids rather than positions.
         */
        override fun getItemId(position: Int) = getItem(position).id
    }

    private class ThemesAdapter(items: List<ThemeColors>) : ListAdapter<ThemeColors, ThemesAdapter.ViewHolder>(items) {
        /**
         * Position of the chosen theme in the filtered list. It starts at 0, the first theme
         * offered.
         */
        var currentTheme = 0

        init {
            // A click records the new position and redraws every row so the current-theme marker
            // moves.
            onItemClick = { _, position ->
                currentTheme = position
                notifyDataSetChanged()
            }
        }

        override fun rowLayout(viewType: Int) = R.layout.column_widget_config_theme_row
        override fun onCreateViewHolder(view: View, parent: ViewGroup?, viewType: Int) = ViewHolder(view)
        override fun bindViewHolder(holder: ViewHolder, position: Int, item: ThemeColors) {
            holder.bindTo(item, currentTheme)
        }

        class ViewHolder(view: View) : ListAdapter.ViewHolder<ThemeColors>(view) {
            private val background: View = view.findViewById(R.id.background)
            private val button: FloatingActionButton = view.findViewById(R.id.floating_button)
            private val toolbar: View = view.findViewById(R.id.toolbar)
            private val current: View = view.findViewById(R.id.current_theme)

            /**
             * Paints the preview in the theme's colours and shows the marker only on the row whose
             * position matches currentTheme.
             */
            fun bindTo(value: ThemeColors, currentTheme: Int) {
                background.setBackgroundColor(value.background)
                button.backgroundTintList = ColorStateList.valueOf(value.colorAccent)
                toolbar.setBackgroundColor(value.toolbar)

                if (adapterPosition == currentTheme) {
                    current.visible()
                } else {
                    current.gone()
                }
            }

            /**
             * Left empty because rows are bound through the two-argument overload called from
             * bindViewHolder.
             */
            override fun bindTo(value: ThemeColors) {}
        }

    }
}
