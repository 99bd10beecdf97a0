/*
 * Maps each SchedulersProvider role to an RxJava scheduler: ui, computation and newThread return
 * the library's stock schedulers, while critical and io return the bounded pools kept in
 * CriticalSchedulerHolder and BoundedIoSchedulerHolder.
 */
package com.dalsaLix.storage.data.utils.rx

import com.dalsaLix.storage.data.utils.rx.holder.BoundedIoSchedulerHolder
import com.dalsaLix.storage.data.utils.rx.holder.CriticalSchedulerHolder
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider

import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class AppSchedulers : SchedulersProvider {

    override fun ui(): Scheduler {
        return AndroidSchedulers.mainThread()
    }

    override fun computation(): Scheduler {
        return Schedulers.computation()
    }

    override fun newThread(): Scheduler {
        return Schedulers.newThread()
    }

    override fun critical(): Scheduler {
        return CriticalSchedulerHolder.scheduler
    }

    /**
     * Unlike Schedulers.io(), this pool has a fixed thread limit and a bounded queue, so overload
     * leads to rejected tasks.
     */
    override fun io(): Scheduler {
        return BoundedIoSchedulerHolder.scheduler
    }
}
