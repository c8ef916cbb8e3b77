/*
 * Date helpers built on the default Calendar: shifting a Date by seconds, and checking whether its
 * time of day falls between two others while ignoring the day.
 */
package it.tallarel.android.utils

import java.util.Calendar
import java.util.Date

fun now(): Date = Date()

fun Date.plusSeconds(seconds: Int): Date {
    val cal = Calendar.getInstance()
    cal.time = this
    cal.add(Calendar.SECOND, seconds)

    return cal.time
}

fun Date.minusSeconds(seconds: Int): Date {
    val cal = Calendar.getInstance()
    cal.time = this
    cal.add(Calendar.SECOND, -seconds)

    return cal.time
}

fun Date.between(start: Date, end: Date): Boolean {
    // take only hours and minutes, as minutes of the day
    val from = Calendar.getInstance().run {
        time = start
        get(Calendar.HOUR_OF_DAY) * 60 + get(Calendar.MINUTE)
    }
    val to = Calendar.getInstance().run {
        time = end
        get(Calendar.HOUR_OF_DAY) * 60 + get(Calendar.MINUTE)
    }
    val now = Calendar.getInstance().run {
        time = this@between
        get(Calendar.HOUR_OF_DAY) * 60 + get(Calendar.MINUTE)
    }

    // An end earlier than start means the range wraps midnight: start 22:00 (1320) and end 06:00
    // (360) accept 23:30 (1410) and 05:00 (300), but not 12:00 (720).
    return if (to < from) {
        to > now || now > from
    } else {
        !(from > now || now > to)
    }
}

/**
 * The JvmName stops this from clashing with the extension above, which compiles to the same static
 * signature.
 */
@JvmName("plusSecondsWith") fun plusSeconds(date: Date, seconds: Int) = date.plusSeconds(seconds)
