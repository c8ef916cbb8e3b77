/*
 * Chooses a theme for an Activity from the app settings and the activity's class, then applies it.
 * currentTheme reads from the night table when night mode is on and the current time is inside the
 * configured window. Otherwise it reads from the regular table, in both cases indexed by the
 * stored setting. applyCurrentTheme takes one variant of that FenixTheme by matching the
 * activity's runtime class against three lists, then sets the task description colour from the
 * primary colour attribute. Call it before the activity inflates its views, because setTheme only
 * affects views created after it.
 */
package it.tallarel.android.fenix2.util

import android.app.Activity
import android.app.ActivityManager
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.detail.TweetDetailActivity
import it.tallarel.android.fenix2.images.ImageActivity
import it.tallarel.android.fenix2.images.SingleImageActivity
import it.tallarel.android.fenix2.profile.ProfileActivity
import it.tallarel.android.fenix2.theme.nightThemes
import it.tallarel.android.fenix2.theme.appThemes
import it.tallarel.android.fenix2.user.UserProfileActivity
import it.tallarel.android.fenix2.videos.VideoActivity
import it.tallarel.android.fenix2.util.getColor as getAttrColor
import it.tallarel.android.utils.between
import it.tallarel.android.utils.now

fun Activity.applyCurrentTheme() {
    val theme = currentTheme()
    val clazz: Class<*> = javaClass
    // Matching uses the exact class, so a subclass of a listed activity is in none of these lists
    // and gets theme.main. The lists are checked in this order, and the first match wins.
    if (clazz in swipableActivities) {
        setTheme(theme.swipable)
    } else if (clazz in translucentActivities) {
        setTheme(theme.translucent)
    } else if (clazz in profileActivities) {
        setTheme(theme.profile)
    } else {
        setTheme(theme.main)
    }
    // Resolves the theme attribute, not a color resource
    val taskDescription = ActivityManager.TaskDescription("Fenix", null, this.getAttrColor(R.attr.colorPrimary))
    // This runs after setTheme so that colorPrimary resolves against the theme just chosen, not
    // the one from the manifest.
    setTaskDescription(taskDescription)
}

/**
 * Without the distinct JVM name, this function and the extension above would both compile to
 * applyCurrentTheme(Activity) and clash.
 */
@JvmName("applyCurrentThemeWith") fun applyCurrentTheme(activity: Activity) = activity.applyCurrentTheme()

private fun currentTheme(): FenixTheme {
    return if (FenixApp.settings.nightMode) {
        val now = now()
        // A null start or end falls back to the defaults in settings, so the window is always
        // defined whenever night mode is on.
        val start = FenixApp.settings.nightModeStart ?: FenixApp.settings.defaultNightModeStart
        val end = FenixApp.settings.nightModeEnd ?: FenixApp.settings.defaultNightModeEnd
        if (now.between(start, end)) {
            nightThemes[FenixApp.settings.nightModeTheme]
        } else {
            appThemes[FenixApp.settings.currentTheme]
        }
    } else {
        appThemes[FenixApp.settings.currentTheme]
    }
}

private val swipableActivities = listOf(
        TweetDetailActivity::class.java
)

private val translucentActivities = listOf(
        ImageActivity::class.java,
        VideoActivity::class.java,
        SingleImageActivity::class.java
)

const val defaultMainColor = 0x01
const val defaultTheme = 0x0c
const val defaultNightTheme = 0x0c

private val profileActivities = listOf(
        UserProfileActivity::class.java,
        ProfileActivity::class.java
)
