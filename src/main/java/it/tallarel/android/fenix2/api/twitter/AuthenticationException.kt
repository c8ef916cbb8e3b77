/*
 * Reports an authentication failure by message; it extends Throwable directly, so catching
 * Exception misses it.
 */
package it.tallarel.android.fenix2.api.twitter

class AuthenticationException(message: String) : Throwable(message)
