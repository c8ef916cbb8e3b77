/*
 * Starts an ACTION_VIEW intent for the parsed URL, from Kotlin or from Java.
 */
package it.tallarel.android.fenix2.util

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Opens url in the app that handles it, usually the browser.
 */
fun Context.launchUrl(url: String) = startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

/**
 * The new name avoids a clash with the extension above, which has the same JVM signature.
 */
@JvmName("launchUrlWith") fun launchUrl(context: Context, url: String) = context.launchUrl(url)
