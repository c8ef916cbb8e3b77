/*
 * Models four kinds of filter (keyword, hashtag, user and client), each holding an id and printing
 * itself the way it is shown in lists.
 */
package it.tallarel.android.fenix2.filters

import android.text.Html

/**
 * The private constructor means only these nested classes can extend Filter; id defaults to -1
 * when none is passed.
 */
abstract class Filter private constructor(val id: Long = -1L) {
    class Keyword(id: Long = -1L, val keyword: String) : Filter(id) {
        override fun toString() = keyword
    }

    class Hashtag(id: Long = -1L, val hashtag: String) : Filter(id) {
        override fun toString() = "#$hashtag"
    }

    class User(id: Long = -1L, val userId: Long, val userScreenName: String)
        : Filter(id) {
        override fun toString() = "@$userScreenName"
    }

    class Client(id: Long = -1L, val client: String)
        : Filter(id) {
        override fun toString() = Html.fromHtml(client).toString()
    }
}
