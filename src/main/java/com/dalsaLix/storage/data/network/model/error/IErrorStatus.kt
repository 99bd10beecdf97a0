/*
 * Empty marker type that every status enum here implements, giving them one shared supertype.
 */
package com.dalsaLix.storage.data.network.model.error

interface IErrorStatus
