/*
 * Feeds ErrorModel values into ReferralFailure.of and checks which class it picks. http wraps a
 * Retrofit HTTP error with the given status code and an empty body. refused wraps a refusal with
 * an API code and an optional status.
 */
package com.dalsaLix.utils.helper.referral

import com.dalsaLix.storage.data.network.model.error.ErrorModel
import com.dalsaLix.storage.data.network.model.error.firebase.ErrorStatus
import com.dalsaLix.storage.domain.model.referral.ReferralRefusedException
import java.io.IOException
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import retrofit2.Response

/**
 * The rule that decides whether a failed referral-link request is retried later (TRANSIENT), given
 * up (FINAL), or reported (UNEXPECTED).
 */
@RunWith(RobolectricTestRunner::class)
class ReferralFailureTest {

    private fun http(code: Int) = ErrorModel(HttpException(Response.error<Any>(code, "".toResponseBody())))

    private fun refused(apiCode: String, status: ErrorStatus? = null) =
        ErrorModel(null, ReferralRefusedException(apiCode), status)

    @Test
    fun aValidationFailureIsFinalEvenWithARetryableStatus() {
        // The API code wins over the status: a validation failure stays FINAL even though the
        // status alone would be retried.
        assertEquals(ReferralFailure.FINAL, ReferralFailure.of(refused("ERR_VALIDATION_FAILED", ErrorStatus.UNKNOWN_SERVER_ERROR)))
    }

    @Test
    fun busyServersRateLimitsExpiredTokensAndLostConnectionsAreRetried() {
        // Each model's text is passed as the assertion message, so a failure names the case that
        // broke.
        listOf(
            http(429),
            http(503),
            http(500),
            refused("JWT_EXPIRED"),
            refused("SOMETHING_ELSE", ErrorStatus.ERR_TEMPORARY_SERVICE_FAILURE),
            ErrorModel(IOException("offline")),
        ).forEach { assertEquals(it.toString(), ReferralFailure.TRANSIENT, ReferralFailure.of(it)) }
    }

    @Test
    fun anUnlistedClientErrorIsUnexpected() {
        // A 404 is absent from the retried cases, so it lands in UNEXPECTED.
        assertEquals(ReferralFailure.UNEXPECTED, ReferralFailure.of(http(404)))
        assertEquals(ReferralFailure.UNEXPECTED, ReferralFailure.of(refused("ERR_INVITATION_CODE_NOT_FOUND")))
    }
}
