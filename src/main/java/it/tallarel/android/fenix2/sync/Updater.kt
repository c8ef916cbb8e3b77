/*
 * Defines the contract for updates that return a Result carrying either a value or a classified
 * Error.
 */
package it.tallarel.android.fenix2.sync

import twitter4j.RateLimitStatus
import twitter4j.TwitterException

abstract class Updater<T> {

    abstract fun update(): Result<T>

    data class Result<out T>(
            val result: T? = null,
            val error: Error? = null
    )

    sealed class Error {
        class RateLimit : Error()
        class TwitterError(val code: Int, val status: Int, val rateLimit: RateLimitStatus?) : Error() {
            /**
             * Copies the error code, HTTP status and rate limit status from the exception.
             */
            constructor(e: TwitterException) : this(e.errorCode, e.statusCode, e.rateLimitStatus)
        }

        class GenericError(val message: String) : Error() {
            constructor(e: Exception) : this(e.localizedMessage)
        }
    }

}
