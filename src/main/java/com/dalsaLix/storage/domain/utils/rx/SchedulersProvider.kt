package com.dalsaLix.storage.domain.utils.rx

import io.reactivex.Scheduler

interface SchedulersProvider {
    fun ui(): Scheduler

    fun io(): Scheduler

    fun computation(): Scheduler

    fun newThread(): Scheduler

    fun critical(): Scheduler
}
