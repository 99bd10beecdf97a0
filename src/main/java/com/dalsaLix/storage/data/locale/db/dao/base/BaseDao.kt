/*
 * Supplies RxJava insert defaults: a list becomes sequential single-item inserts, and one item
 * becomes a one-element list.
 */
package com.dalsaLix.storage.data.locale.db.dao.base

import io.reactivex.Completable

interface BaseDao<T> {
    fun rxInsert(obj: List<T>): Completable = Completable.concat(obj.map { rxInsert(it) })

    fun rxInsert(obj: T): Completable = rxInsert(listOf(obj))
}
