/*
 * Pairs a phone string with its country ISO code, which may be null.
 */
package com.dalsaLix.gateway.impl

class CountryCodeCacheEntry(
    val phone: String,
    val countryIsoCode: String?
)
