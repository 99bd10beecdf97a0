/*
 * Single-value status enum, usable wherever an IErrorStatus is expected.
 */
package com.dalsaLix.storage.data.network.model.error.firebase

import com.dalsaLix.storage.data.network.model.error.IErrorStatus

enum class AdvertisementErrorStatus : IErrorStatus {
    ERR_NO_ADS_AVAILABLE;
}
