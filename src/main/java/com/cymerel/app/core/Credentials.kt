/*
 * Holds sign-in fields and enforces that anonymous access carries no username, password or domain.
 */
package com.cymerel.app.core

/** Access details. Instances never print their secret fields. */
data class Credentials(
    val username: String,
    val password: String,
    val domain: String = "",
    val anonymous: Boolean = false,
) {
    /**
     * Throws IllegalArgumentException when anonymous is true but any of the three strings is
     * non-empty.
     */
    init { require(!anonymous || (username.isEmpty() && password.isEmpty() && domain.isEmpty())) }

    override fun toString(): String = "Credentials([redacted])"

    companion object {
        fun anonymous(): Credentials = Credentials(username = "", password = "", domain = "", anonymous = true)
    }
}
