/*
 * Immutable data class for one user, whose equality, hashCode and copy cover all five fields.
 */
package com.caltezo.memberzone.data.model

data class User(
    val id: Int,
    val username: String,
    val token: String,
    val app: String,
    val device: String
)
