package com.dalsaLix.storage.data.network.annotations

/** Marks an API method whose requests must carry an integrity proof. */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class IntegrityProtected
