package com.dalsaLix.utils.helper

import com.dalsaLix.fork.extensions.getStaticCurrentAccount
import com.dalsaLix.fork.extensions.runOnUI
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.news.News
import com.dalsaLix.storage.domain.model.news.NewsItem
import com.dalsaLix.storage.domain.repository.news.NewsRepository
import com.dalsaLix.ui.news.NewsBottomSheet
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.MessageObject
import org.telegram.tgnet.TLRPC
import org.telegram.ui.LaunchActivity
import timber.log.Timber

/**
 * Fetches the app's news and shows the newest item in a sheet. The flags let the other prompts
 * (daily check-in, rating, help sheets) wait while news is being fetched, pending or shown.
 */
object NewsAndUserActivityHelper : KoinComponent {

    private val newsRepository: NewsRepository by inject()

    @Volatile
    private var newsFetching = false

    @Volatile
    private var newsDialogPendingOrShown = false

    @Volatile
    private var shouldShowNews = false

    private var fetchDisposable: Disposable? = null

    /** Ids of the news the user closed, so they are not shown again. */
    private val dismissedNewsIds = mutableSetOf<Long>()

    private var shownNewsId: Long? = null

    @JvmStatic
    fun isNewsFetching(): Boolean = newsFetching

    @JvmStatic
    fun isNewsDialogPendingOrShown(): Boolean = newsDialogPendingOrShown

    @JvmStatic
    fun setNewsDialogPendingOrShown(value: Boolean) {
        newsDialogPendingOrShown = value
    }

    @JvmStatic
    fun getShouldShowNews(): Boolean = shouldShowNews

    @JvmStatic
    fun setShouldShowNews(value: Boolean) {
        shouldShowNews = value
    }

    @JvmStatic
    fun onDismissNewsByUser() {
        shownNewsId?.let(dismissedNewsIds::add)
        shouldShowNews = false
    }

    /**
     * Fetches the news (the newest post) and shows it unless it was closed before. When there is none to show, or
     * the fetch fails, success runs instead, so the next prompt can take its turn.
     */
    @JvmStatic
    fun fetchNews(success: () -> Unit) {
        if (newsFetching) return
        newsFetching = true
        fetchDisposable?.dispose()
        fetchDisposable = newsRepository.getNews().subscribeOn(Schedulers.io()).subscribe({ result ->
            val news = ((result as? Result.Success<*>)?.data as? News)?.news?.takeIf { it.id !in dismissedNewsIds }
            runOnUI {
                newsFetching = false
                if (news == null || !show(news)) success()
            }
        }, { error ->
            Timber.e(error)
            runOnUI {
                newsFetching = false
                success()
            }
        })
    }

    private fun show(news: NewsItem): Boolean {
        val fragment = LaunchActivity.getLastFragment() ?: return false
        if (fragment.parentActivity == null) return false
        val message = TLRPC.TL_message().apply {
            id = news.id.toInt()
            message = news.post
            date = news.date.toInt()
            out = false
            peer_id = TLRPC.TL_peerUser()
            from_id = TLRPC.TL_peerUser()
        }
        shownNewsId = news.id
        shouldShowNews = true
        newsDialogPendingOrShown = true
        fragment.showDialog(NewsBottomSheet(fragment, MessageObject(getStaticCurrentAccount(), message, true, false), news, false))
        return true
    }
}
