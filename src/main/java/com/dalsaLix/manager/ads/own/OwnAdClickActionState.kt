/*
 * Holds mutable state for an own-ad click action: a pending bulletin, the action and rollback
 * subscriptions, a rollback completion signal, and two concurrent sets of ids marked to force the
 * next bot start or chat join.
 */
package com.dalsaLix.manager.ads.own

import io.reactivex.disposables.Disposable
import io.reactivex.subjects.CompletableSubject

import java.util.concurrent.ConcurrentHashMap

import org.telegram.ui.Components.Bulletin

internal class OwnAdClickActionState {
    var pendingBulletin: Bulletin? = null
    var actionDisposable: Disposable? = null
    var rollbackDisposable: Disposable? = null
    var rollbackCompletionSubject: CompletableSubject? = null
    val forceNextBotStartIds = ConcurrentHashMap.newKeySet<Any>()
    val forceNextChatJoinIds = ConcurrentHashMap.newKeySet<Any>()
}
