package com.dalsaLix.storage.domain.utils.rx

import com.dalsaLix.storage.domain.utils.rx.event.RxEvent
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** App-wide bus of RxEvents; subscribers choose their thread with schedulersProvider. */
class RxEventBus(val schedulersProvider: SchedulersProvider) {
    private val subject = PublishSubject.create<RxEvent>().toSerialized()

    val publisher: Observable<RxEvent>
        get() = subject.hide()

    fun publish(event: RxEvent) {
        subject.onNext(event)
    }
}
