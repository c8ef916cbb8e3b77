/*
 * Shows the direct-message conversations screen. It applies the current theme, sets up a toolbar
 * with an up arrow, and places a ConversationsColumnView inside the container layout. Two floating
 * buttons are wired up: one marks every direct message of the current account as read, and the
 * other opens a MessageUserDialog to write a new message. Tapping the up arrow simply finishes the
 * activity.
 */
package it.tallarel.android.fenix2.messages

import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.widget.LinearLayout
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.columns.messages.ConversationsColumnView
import it.tallarel.android.fenix2.util.applyCurrentTheme

class ConversationsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate and setContentView, so the layout inflated
        // afterwards picks it up.
        applyCurrentTheme(this)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_conversations)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.messages)

        val view = ConversationsColumnView(this, null) { }

        val container = findViewById<LinearLayout>(R.id.container)

        container.addView(view)

        findViewById<FloatingActionButton>(R.id.markAllRead).setOnClickListener { _ ->
            val account = FenixApp.settings.currentAccount
            FenixApp.database.directMessages.markAllRead(account.id)
        }
        findViewById<FloatingActionButton>(R.id.composeButton).setOnClickListener { _ ->
            val dialog = MessageUserDialog()
            dialog.show(supportFragmentManager, null)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // A null item never matches the home id, so it falls through to the superclass.
        return if (item?.itemId == android.R.id.home) {
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }
}
