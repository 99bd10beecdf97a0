/*
 * A user, identified only by a numeric id.
 */
package com.dalsaLix.storage.domain.model.auth

data class UserData(val id: Long)
