/*
 * Extension helpers for branching on blank strings, shortening counts, sharing text through a
 * chooser and copying text to the clipboard. Each one has a top-level wrapper with its own
 * @JvmName, so Java callers get a plain static method that takes the receiver as its first
 * argument.
 */
package it.tallarel.android.fenix2.util

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.support.v4.app.ShareCompat

import it.tallarel.android.fenix2.R
import it.tallarel.android.utils.extension.shortToast

/**
 * Null and whitespace-only strings both take the empty branch, while notEmpty receives the
 * receiver smart-cast to a non-null String.
 */
inline fun String?.switchOnContent(empty: () -> Unit = {}, notEmpty: (String) -> Unit) {
    if (this == null || this.isBlank()) {
        empty()
    } else {
        notEmpty(this)
    }
}

@JvmName("switchOnContentWith") inline fun switchOnContent(value: String?, notEmpty: (String) -> Unit) = value.switchOnContent(notEmpty = notEmpty)

/**
 * For example, 999 stays "999", 1500 becomes "1.5K" and 2500000 becomes "2.5M". Negative values
 * are below 1000 and print unchanged, and format uses the default locale, so the decimal separator
 * can differ.
 */
fun Int.toShortString() = if (this < 1000) {
    this.toString()
} else if (this < 1000000) {
    "%.1fK".format(this / 1000.0f)
} else {
    "%.1fM".format(this / 1000000f)
}

fun Activity.sharePlainText(text: String, subject: String? = null) {
    val builder = ShareCompat.IntentBuilder
        .from(this)
        .setType("text/plain")
        .setText(text)
    // The subject is set only when one is given, so passing null leaves the share intent without
    // one.
    subject?.let { builder.setSubject(it) }
    startActivity(builder.createChooserIntent())
}

fun Context.copyToClipboard(text: String, showSuccessToast: Boolean = true) {
    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val clip = ClipData.newPlainText(null, text)
    // This replaces whatever clip was already on the clipboard.
    clipboard.primaryClip = clip
    if (showSuccessToast) {
        shortToast(R.string.copied_to_clipboard)
    }
}

@JvmName("toShortStringWith") fun toShortString(value: Int) = value.toShortString()

@JvmName("sharePlainTextWith") fun sharePlainText(activity: Activity, text: String, subject: String? = null) = activity.sharePlainText(text, subject)

@JvmName("copyToClipboardWith") fun copyToClipboard(context: Context, text: String, showSuccessToast: Boolean = true) = context.copyToClipboard(text, showSuccessToast)
