/*
 * Takes a destination File and an ignoreUnmodified flag and yields a nullable ByteArray wrapped in
 * a Result.
 */
package com.dalsaLix.storage.domain.repository.styled_profiles

import com.dalsaLix.storage.domain.model.Result
import io.reactivex.Observable

import java.io.File

interface StyledProfilesRepository {

    fun getStyledProfilesBloom(destinationFile: File, ignoreUnmodified: Boolean): Observable<Result<ByteArray?>>

}
