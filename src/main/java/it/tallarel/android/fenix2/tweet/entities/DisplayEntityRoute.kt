/*
 * Base for actions that open a display entity given a Context.
 */
package it.tallarel.android.fenix2.tweet.entities

import android.content.Context

abstract class DisplayEntityRoute {

    abstract fun run(context: Context)

}
