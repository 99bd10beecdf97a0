/*
 * Syncs a local copy of the styled profiles filter using a conditional HTTP GET keyed by the
 * file's last-modified time. A 304 reply leaves the file alone. Any other successful reply
 * overwrites it.
 */
package com.dalsaLix.storage.data.repository.styled_profiles

import com.dalsaLix.storage.data.network.api.styled_profiles.StyledProfilesApi
import com.dalsaLix.storage.data.network.handlers.impl.ApiErrorHandler
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.repository.styled_profiles.StyledProfilesRepository
import io.reactivex.Observable
import retrofit2.HttpException
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The styled profiles filter is kept in the caller's file. With ignoreUnmodified the stored copy is
 * read; otherwise the server is asked for a newer one, which replaces the file. Data is null when
 * there is nothing new.
 */
class StyledProfilesRepositoryImpl(
    private val styledProfilesApi: StyledProfilesApi,
    private val errorHandler: ApiErrorHandler,
) : StyledProfilesRepository {

    override fun getStyledProfilesBloom(destinationFile: File, ignoreUnmodified: Boolean): Observable<Result<ByteArray?>> =
        if (ignoreUnmodified) {
            // fromCallable defers the read to subscription. A missing file gives
            // Result.success(null).
            Observable.fromCallable { Result.success(destinationFile.takeIf { it.exists() }?.readBytes()) }
        } else {
            // If there is no file, the header is null, so the server is asked for the full body.
            val ifModifiedSince = destinationFile.takeIf { it.exists() }?.let { httpDate(it.lastModified()) }
            styledProfilesApi.getStyledProfilesBloom(ifModifiedSince)
                .map { response ->
                    when {
                        // Not modified: data is null and the file is not written.
                        response.code() == HTTP_NOT_MODIFIED -> Result.success(null)
                        response.isSuccessful -> {
                            // A missing body still overwrites the file, with zero bytes.
                            val bytes = response.body()?.bytes() ?: ByteArray(0)
                            // Writing updates the file's modification time, and that time becomes
                            // the next If-Modified-Since value.
                            destinationFile.writeBytes(bytes)
                            Result.success<ByteArray?>(bytes)
                        }
                        else -> throw HttpException(response)
                    }
                }
                .onErrorReturn { Result.error(errorHandler.handleError(it)) }
        }

    /**
     * HTTP date in GMT. Locale.US keeps English day and month names. For example, timeMs 0 formats
     * as "Thu, 01 Jan 1970 00:00:00 GMT".
     */
    private fun httpDate(timeMs: Long): String =
        SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("GMT") }
            .format(Date(timeMs))

    private companion object {
        const val HTTP_NOT_MODIFIED = 304
    }
}
