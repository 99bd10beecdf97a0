/*
 * Declares the ad fields that AdHolder exposes, implemented both by OwnAdAssets and by the
 * anonymous object AdHolder builds from CAS native content.
 */
package com.dalsaLix.feature.advertisement.data

interface AdAssets {

    val body: String?

    val callToAction: String?

    val domain: String?

    val rawDomain: String?

    val icon: Any?

    val image: Any?

    val sponsored: String?

    val title: String?

    val warning: String?

    val age: String?

    val media: Any?

    val isFeedbackAvailable: Boolean

    val isFeedbackAvailableForProvider: Boolean

    val price: String?
}
