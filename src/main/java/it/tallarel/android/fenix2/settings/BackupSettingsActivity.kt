/*
 * Settings screen that exports app data to a shareable file and imports it back. onCreate builds
 * the rows. The backup row serializes data through Backup into a timestamped file in the external
 * cache and opens a share chooser. The restore row opens the system document picker. The picked
 * document comes back in onActivityResult under request code 11, is read as text and is handed to
 * Backup.restore.
 */
package it.tallarel.android.fenix2.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.ShareCompat
import android.support.v4.content.FileProvider
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.widget.TextView

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.backup.Backup
import it.tallarel.android.fenix2.util.applyCurrentTheme
import it.tallarel.android.utils.extension.shortToast

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.activity_settings_backup.*

class BackupSettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so that every view inflated afterwards picks
        // it up.
        applyCurrentTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_backup)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.backup_and_restore)

        // The hint is inflated with the container for layout params but not attached, so it has to
        // be added explicitly.
        layoutInflater.inflate(R.layout.view_setting_hint, content, false).let {
            (it as TextView).setText(R.string.backup_hint)
            content.addView(it)
        }

        content.addView(SubSetting(this, R.string.backup) {
            backup()
        })
        content.addView(divider(this, content))
        content.addView(SubSetting(this, R.string.restore) {
            restore()
        })
        content.addView(divider(this, content))
        content.addView(separator())
    }

    private fun backup() {
        val json = Backup.backup()
        // mkdirs runs on every backup and leaves an existing folder untouched.
        val cacheFolder = File(externalCacheDir, "backup_cache").also { it.mkdirs() }
        // The timestamp has one-second resolution, so two backups in the same second share a file
        // name and the later write overwrites the earlier file.
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val cacheFile = File(cacheFolder, "backup_$timestamp.fenix2")
        cacheFile.outputStream().use {
            val jsonString = json.toString()
            cacheFile.writeText(jsonString)
            // A FileProvider content URI lets the receiving app read the private cache file. The
            // authority string must match the provider's configured authority, or getUriForFile
            // throws.
            val uri = FileProvider.getUriForFile(this, "it.tallarel.android.fenix2.preview.fileprovider", cacheFile)
            val builder = ShareCompat.IntentBuilder.from(this).setType("application/json").setStream(uri)
            startActivity(builder.createChooserIntent())
        }
    }

    private fun restore() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "application/json"
        }
        // Request code 11 must match the check in onActivityResult so that the picked document
        // reaches restore(uri).
        startActivityForResult(intent, 11)
    }

    private fun restore(uri: Uri) {
        // If openInputStream returns null, nothing is restored and no toast appears. use closes
        // both the stream and the reader.
        contentResolver.openInputStream(uri)?.use { input ->
            input.reader().use { reader ->
                val backup = reader.readText()
                // The Boolean returned by Backup.restore is the only thing that chooses between
                // the success and failure messages.
                if (Backup.restore(backup))
                    shortToast(R.string.settings_restored)
                else
                    shortToast(R.string.restore_failed)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        // A cancelled pick, an empty result or any other request code is ignored.
        if (requestCode == 11 && resultCode == Activity.RESULT_OK && resultData != null) {
            val uri = resultData.data
            restore(uri)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
