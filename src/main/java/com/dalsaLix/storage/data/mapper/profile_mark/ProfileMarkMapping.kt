/*
 * Converts profile marks and their icons between network, database and domain models. Icons copy
 * id and url unchanged in every direction. The position is stored in the database as the enum
 * constant's name and read back through ProfileMarkPositionType.map.
 */
package com.dalsaLix.storage.data.mapper.profile_mark

import com.dalsaLix.storage.data.locale.db.model.profile_mark.ProfileMarkDb
import com.dalsaLix.storage.data.locale.db.model.profile_mark.ProfileMarkIconDb
import com.dalsaLix.storage.data.network.model.response.profile_mark.ProfileMarkIconResponse
import com.dalsaLix.storage.data.network.model.response.profile_mark.ProfileMarkResponse
import com.dalsaLix.storage.domain.model.profile_mark.ProfileMark
import com.dalsaLix.storage.domain.model.profile_mark.ProfileMarkIcon
import com.dalsaLix.storage.domain.model.profile_mark.ProfileMarkPositionType

internal fun ProfileMarkIconResponse.mapToDomain() = ProfileMarkIcon(id, url)

internal fun ProfileMarkIconDb.mapToDomain() = ProfileMarkIcon(id, url)

internal fun ProfileMarkIcon.mapToDb() = ProfileMarkIconDb(id, url)

/**
 * The response carries no update time, so the domain object's default lastUpdateTime applies,
 * unlike the database mapping below, which keeps the stored value.
 */
internal fun ProfileMarkResponse.mapToDomain() = ProfileMark(isMarked, id, ProfileMarkPositionType.map(position))

internal fun ProfileMarkDb.mapToDomain() = ProfileMark(isMarked, id, ProfileMarkPositionType.map(position), lastUpdateTime)

internal fun ProfileMark.mapToDb(rowId: Long) = ProfileMarkDb(rowId, isEnabled, id, position.name, lastUpdateTime)
