package com.dalsaLix.storage.domain.utils.rx.event

/** Marker of every event sent through RxEventBus. */
interface RxEvent
