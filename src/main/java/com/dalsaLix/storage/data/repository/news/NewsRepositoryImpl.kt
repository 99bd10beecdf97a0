/*
 * Fetches news in the language that the Telegram gateway reports and wraps it as a Result.
 * Response mapping goes through the Firebase handler and thrown errors go through the API handler.
 */
package com.dalsaLix.storage.data.repository.news

import com.dalsaLix.storage.data.mapper.news.toDomain
import com.dalsaLix.storage.data.network.api.own.NewsApi
import com.dalsaLix.storage.data.network.handlers.impl.ApiErrorHandler
import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.utils.extentions.handleError
import com.dalsaLix.storage.data.utils.extentions.mapSuccess
import com.dalsaLix.storage.domain.gateway.TelegramGateway
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.repository.news.NewsRepository
import io.reactivex.Observable

/**
 * The latest news post for the app's language.
 */
class NewsRepositoryImpl(
    private val newsApi: NewsApi,
    private val telegramGateway: TelegramGateway,
    private val firebaseErrorHandler: FirebaseFunctionsErrorHandler,
    private val errorHandler: ApiErrorHandler,
) : NewsRepository {

    /**
     * The language is read when getNews is called, not when the observable is subscribed, so a
     * later language change needs a new call.
     */
    override fun getNews(): Observable<*> =
        newsApi.getNews(telegramGateway.currentLanguage)
            .mapSuccess(firebaseErrorHandler) { Result.success(it.toDomain()) }
            .handleError(errorHandler)
}
