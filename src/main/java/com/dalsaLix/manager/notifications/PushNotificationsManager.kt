/*
 * Keeps the device push token and per-account push allowance tokens in step with a backend reached
 * through NotificationsInteractor, and turns incoming data messages into system notifications.
 * checkPushActivation gets an allowance token for the selected account when none is stored and
 * then forces syncPushToken. onNewPushToken stores a new device token and then registers it
 * anonymously, forces a first sync or asks for a rotation. syncPushToken sends the device token,
 * language code and the allowances of active accounts, at most once a day unless forced. Each
 * RxJava request lives in its own Disposable field, disposed before being replaced, so only the
 * latest request of each kind stays subscribed.
 */
package com.dalsaLix.manager.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.fork.utils.UserUtils
import com.dalsaLix.services.receivers.ToDoTaskActionReceiver
import com.dalsaLix.storage.data.network.model.error.firebase.PushErrorStatus
import com.dalsaLix.storage.data.utils.extentions.isDayAgo
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.gateway.TelegramGateway
import com.dalsaLix.storage.domain.interactor.auth.SessionInteractor
import com.dalsaLix.storage.domain.interactor.notification.NotificationsInteractor
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.notification.NotificationIntentionType
import com.dalsaLix.storage.domain.model.notification.PushNotification
import com.dalsaLix.storage.domain.storage.PreferenceHelper
import com.dalsaLix.storage.domain.utils.extensions.printStackTrace
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.utils.helper.GlideHelper
import io.reactivex.Completable
import io.reactivex.disposables.Disposables
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.ApplicationLoader
import org.telegram.messenger.R
import org.telegram.ui.LaunchActivity

/**
 * Singleton whose dependencies are resolved lazily through Koin, so nothing is injected until a
 * member first touches them.
 */
object PushNotificationsManager : KoinComponent {

	private val notificationInteractor: NotificationsInteractor by inject()

	private val preferenceHelper: PreferenceHelper by inject()

	private val sessionInteractor: SessionInteractor by inject()

	/**
	 * Gateway to telegram for working with current data (user id, app language, and so on)
	 */
	private val telegramGateway: TelegramGateway by inject()

	private val taggedTimber = TaggedTimber("Push Notifications")

	/**
	 * Read on every access, so it follows account switches made while requests are in flight.
	 */
	private val currentUserId: Long
		get() = telegramGateway.selectedAccountId


	/**
	 * Keeps only the part before the first underscore or hyphen, e.g. "en_US" gives "en" and
	 * "pt-BR" gives "pt"; a value without separators is returned whole.
	 */
	private val languageCode: String
		get() = telegramGateway.currentLanguage.split("_", "-").firstOrNull() ?: ""


	/**
	 * Starts as an already-disposed Disposable so the first dispose() call on it is a no-op and
	 * the field is never null.
	 */
	private var pushAllowanceDisposable = Disposables.disposed()

	private var syncPushTokenDisposable = Disposables.disposed()

	private var rotatePushTokenDisposable = Disposables.disposed()

	private var anonymousPushRegistrationDisposable = Disposables.disposed()

	private var languageDisposable = Disposables.disposed()


	/**
	 * Issues a push allowance token for the current user if it is missing, otherwise syncs the push token
	 */
	@JvmStatic
	fun checkPushActivation() {
		// Each taggedTimber log here and below is guarded by isLogsEnabled, so the message strings
		// are not built when logging is off.
		if (StorageGateway.isLogsEnabled) {
			taggedTimber.timber.d("${taggedTimber.tagPrefix} check push activation | start | userId: $currentUserId")
		}

		// Without a session there is no account to activate; the anonymous path is handled by
		// onNewPushToken instead.
		if (!sessionInteractor.hasActiveUser()) {
			if (StorageGateway.isLogsEnabled) {
				taggedTimber.timber.d("${taggedTimber.tagPrefix} check push activation | no active user, skip")
			}

			return
		}

		// A logged-in account supersedes anonymous registration, so any pending anonymous request
		// is cancelled first.
		anonymousPushRegistrationDisposable.dispose()

		// Captured locally so the success callback stores the token under the account selected
		// when the request started, even if the selection changes meanwhile.
		val currentUserId = currentUserId

		// Allowance tokens are kept in a map keyed by account id; a null or empty entry both count
		// as missing.
		val pushAllowanceToken = preferenceHelper.pushAllowanceTokens[currentUserId]

		if (pushAllowanceToken.isNullOrEmpty()) {
			if (StorageGateway.isLogsEnabled) {
				taggedTimber.timber.d("${taggedTimber.tagPrefix} issue push allowance token | userId: $currentUserId")
			}

			pushAllowanceDisposable.dispose()

			pushAllowanceDisposable = notificationInteractor
				.issuePushAllowanceToken()
				.subscribe({

					if (it is Result.Success) {
						if (StorageGateway.isLogsEnabled) {
							taggedTimber.timber.d("${taggedTimber.tagPrefix} issue push allowance token | success")
						}

						// The stored map is copied, changed and written back as a whole, since the
						// preference is replaced rather than edited in place.
						preferenceHelper.pushAllowanceTokens = preferenceHelper
							.pushAllowanceTokens
							.toMutableMap()
							.also { map -> map[currentUserId] = it.data }

						// Forced because the new allowance must reach the backend regardless of
						// when the last sync happened.
						syncPushToken(true)
					} else if (it is Result.Error) {
						if (StorageGateway.isLogsEnabled) {
							taggedTimber.timber.e("${taggedTimber.tagPrefix} issue push allowance token | error: ${it.error.errorMessage}")
						}
					}
				}, {
					// Stream errors are only logged; no retry is scheduled, so activation is
					// attempted again only on the next call.
					timberErr(it)
				})
		} else {
			if (StorageGateway.isLogsEnabled) {
				taggedTimber.timber.d("${taggedTimber.tagPrefix} check push activation | allowance token exists, sync")
			}

			// Unforced, so this is skipped while the last sync is less than a day old according to
			// isDayAgo.
			syncPushToken()
		}
	}

	@JvmStatic
	fun onNewPushToken(newToken: String?) {
		if (StorageGateway.isLogsEnabled) {
			taggedTimber.timber.d("${taggedTimber.tagPrefix} new push token | newToken: ${newToken.maskedForLog()}")
		}

		if (newToken == null) {
			return
		}

		val oldToken = preferenceHelper.pushToken

		if (StorageGateway.isLogsEnabled) {
			taggedTimber.timber.d("${taggedTimber.tagPrefix} new push token | oldToken: ${oldToken.maskedForLog()}")
		}

		// An unchanged token needs no backend call.
		if (newToken == oldToken) {
			if (StorageGateway.isLogsEnabled) {
				taggedTimber.timber.d("${taggedTimber.tagPrefix} new push token | same token, skip")
			}

			return
		}

		// With no session the token is saved and registered anonymously; no rotation or allowance
		// handling takes place.
		if (!sessionInteractor.hasActiveUser()) {
			preferenceHelper.setPushToken(newToken)
			registerAnonymousPush(newToken)
			return
		}

		anonymousPushRegistrationDisposable.dispose()

		preferenceHelper.setPushToken(newToken)

		// An empty stored token means there is nothing to rotate, so a forced sync registers the
		// new token from scratch.
		if (oldToken.isEmpty()) {
			syncPushToken(true)
			return
		}

		if (StorageGateway.isLogsEnabled) {
			taggedTimber.timber.d("${taggedTimber.tagPrefix} rotate push token")
		}

		rotatePushTokenDisposable.dispose()

		rotatePushTokenDisposable = notificationInteractor
			.rotatePushToken(oldToken, newToken)
			.subscribe({

				if (it is Result.Success) {
					if (StorageGateway.isLogsEnabled) {
						taggedTimber.timber.d("${taggedTimber.tagPrefix} rotate push token | success")
					}
				} else if (it is Result.Error) {
					if (StorageGateway.isLogsEnabled) {
						taggedTimber.timber.e("${taggedTimber.tagPrefix} rotate push token | error: ${it.error.errorMessage}")
					}

					// When the backend reports the old token as duplicated or unknown, rotation
					// cannot succeed, so a forced sync sends the already stored new token instead;
					// other error statuses are only logged.
					when(it.error.status) {
						PushErrorStatus.ERR_PUSH_TOKEN_DUPLICATION,
						PushErrorStatus.ERR_PUSH_TOKEN_NOT_FOUND -> {
							syncPushToken(true)
						}
					}
				}
			}, {
				timberErr(it)
			})
	}

	private fun registerAnonymousPush(token: String) {
		if (StorageGateway.isLogsEnabled) {
			taggedTimber.timber.d("${taggedTimber.tagPrefix} register anonymous | token: ${token.maskedForLog()}")
		}

		anonymousPushRegistrationDisposable.dispose()

		anonymousPushRegistrationDisposable = notificationInteractor
			.registerAnonymousPush(token)
			.subscribe({

				if (it is Result.Success) {
					if (StorageGateway.isLogsEnabled) {
						taggedTimber.timber.d("${taggedTimber.tagPrefix} register anonymous | success")
					}
				} else if (it is Result.Error) {
					if (StorageGateway.isLogsEnabled) {
						taggedTimber.timber.e("${taggedTimber.tagPrefix} register anonymous | error: ${it.error.errorMessage}")
					}
				}
			}, {
				timberErr(it)
			})
	}

	@JvmStatic
	@JvmOverloads
	fun syncPushToken(isForce: Boolean = false) {
		printStackTrace()

		if (StorageGateway.isLogsEnabled) {
			taggedTimber.timber.d("${taggedTimber.tagPrefix} sync push token | start | force update: $isForce")
		}

		// Proceeds when forced or when isDayAgo reports the last successful sync time as old
		// enough.
		if (!isForce && !isDayAgo(preferenceHelper.pushTokenLastSyncTime)) {
			if (StorageGateway.isLogsEnabled) {
				taggedTimber.timber.d("${taggedTimber.tagPrefix} sync push token | skip")
			}

			return
		}

		anonymousPushRegistrationDisposable.dispose()

		// Only allowances of active accounts are sent, so the backend sees every signed-in account
		// tied to this device token.
		val pushAllowanceTokens = collectUsersPushAllowances()

		val pushToken = preferenceHelper.pushToken

		val tokenForUser = preferenceHelper.pushAllowanceTokens[currentUserId]

		// checkPushActivation issues a token when this entry is missing and then calls back with
		// isForce true; if there is no session it returns early, so the two methods do not loop.
		if (tokenForUser.isNullOrEmpty()) {
			if (StorageGateway.isLogsEnabled) {
				taggedTimber.timber.d("${taggedTimber.tagPrefix} sync push token | no allowance token, activating")
			}
			checkPushActivation()
			return
		}

		// With no device token yet the sync is dropped; onNewPushToken forces it once a first
		// token arrives.
		if (pushToken.isNotEmpty()) {
			if (StorageGateway.isLogsEnabled) {
				taggedTimber.timber.d("${taggedTimber.tagPrefix} sync push token | sending request")
			}

			syncPushTokenDisposable.dispose()

			syncPushTokenDisposable = notificationInteractor
				.syncPushToken(pushToken, languageCode, pushAllowanceTokens)
				.subscribe({

					if (it is Result.Success) {
						if (StorageGateway.isLogsEnabled) {
							taggedTimber.timber.d("${taggedTimber.tagPrefix} sync push token | success")
						}
						// The time is recorded only on success, so a failed sync is retried by the
						// next unforced call.
						preferenceHelper.setPushTokenLastSyncTime(now())
					} else if (it is Result.Error) {
						if (StorageGateway.isLogsEnabled) {
							taggedTimber.timber.e("${taggedTimber.tagPrefix} sync push token | error: ${it.error.errorMessage}")
						}
						when(it.error.status) {
							// An invalid allowance drops the stored allowances of every account
							// and reissues one for the current account, whose success forces a new
							// sync.
							PushErrorStatus.ERR_PUSH_ALLOWANCE_IS_INVALID -> {
								cleanUsersPushAllowances()
								checkPushActivation()
							}
						}
					}
				}, {
					timberErr(it)
				})
		} else {
			if (StorageGateway.isLogsEnabled) {
				taggedTimber.timber.d("${taggedTimber.tagPrefix} sync push token | skip, token empty")
			}
		}
	}
	
	/**
	 * Returns a Completable for the logout flow: the selected account's allowance is left out so
	 * only the remaining active accounts stay linked to this device token.
	 */
	fun syncPushTokensOnLogout(): Completable {
		if (StorageGateway.isLogsEnabled) {
			taggedTimber.timber.d("${taggedTimber.tagPrefix} sync push tokens on logout")
		}
		
		val pushAllowances = collectUsersPushAllowances(telegramGateway.selectedAccountId)
		val pushToken = preferenceHelper.pushToken
		
		return if (pushToken.isNotEmpty()) {
			notificationInteractor.syncPushToken(pushToken, languageCode, pushAllowances)
				.doOnNext {
					if (it is Result.Success) {
						if (StorageGateway.isLogsEnabled) {
							taggedTimber.timber.d("${taggedTimber.tagPrefix} sync push tokens on logout | success")
						}
						preferenceHelper.setPushTokenLastSyncTime(now())
					} else if (it is Result.Error) {
						if (StorageGateway.isLogsEnabled) {
							taggedTimber.timber.e("${taggedTimber.tagPrefix} sync push tokens on logout | error: ${it.error.errorMessage}")
						}
					}
				}.ignoreElements()
		} else {
			if (StorageGateway.isLogsEnabled) {
				taggedTimber.timber.d("${taggedTimber.tagPrefix} sync push tokens on logout | skip, token empty")
			}
			
			Completable.complete()
		}
	}

	/**
	 * Only payloads with version "2" are parsed: the flat string map is encoded as a JSON object
	 * and decoded into PushNotification, and any decoding failure is logged and yields null, so no
	 * notification is shown.
	 */
	private fun convertMapParamsToModel(params: Map<String, String>): PushNotification? =
		try {
			if (params["version"] == "2")
				JsonHelper.globalJson.decodeFromString(
					PushNotification.serializer(),
					JsonHelper.globalJson.encodeToString(
						MapSerializer(String.serializer(), String.serializer()),
						params
					)
				)
			else
				null
		} catch (e: Exception) {
			timberErr(e)

			null
		}

	private fun showPushNotification(pushNotification: PushNotification, userId: Long?) {
		val context = ApplicationLoader.applicationContext
		val notificationManager = NotificationManagerCompat.from(context)

		// The deep link becomes the intent data; the "isFork" and optional "userId" extras travel
		// with it to LaunchActivity.
		val intent = Intent(context, LaunchActivity::class.java).apply {
			data = Uri.parse(pushNotification.link)
			flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
			putExtra("isFork", true)
			userId?.let {
				putExtra("userId", it)
			}
		}

		// The request code comes from the current time truncated to Int, so intents of
		// notifications posted at different moments get separate PendingIntents; FLAG_ONE_SHOT
		// allows each to fire once.
		val contentIntent =
			PendingIntent.getActivity(
				context,
				now().toInt(),
				intent,
				PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
			)

		// Channels exist only from API 26; the channel is created when missing, and a failure is
		// logged while the notification is still built with that channel id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (notificationManager.getNotificationChannel("iMe Messenger") == null) {
				kotlin.runCatching {
					notificationManager.createNotificationChannel(
						NotificationChannel(
							"iMe Messenger", telegramString(R.string.AppName),
							NotificationManager.IMPORTANCE_DEFAULT
						)
					)
				}.onFailure {
					if (StorageGateway.isLogsEnabled) {
						taggedTimber.timber.e("${taggedTimber.tagPrefix} create fork channel failed | ${it.message}")
					}
				}
			}
		}

		val builder =
			NotificationCompat.Builder(context, "iMe Messenger")
				.setContentTitle(pushNotification.title)
				.setContentText(pushNotification.text)
				.setSmallIcon(R.drawable.fork_notification)
				.setColor(ContextCompat.getColor(context, R.color.fork_color))
				.setAutoCancel(true)
				.setGroupSummary(true)
				.setGroup(forkString(R.string.notifications_group_common))
				.setContentIntent(contentIntent)
				.setCategory(NotificationCompat.CATEGORY_MESSAGE)

		// Actions are added before the style is set and before build(), since they must be on the
		// builder when it is built.
		handleTodoNotificationIfNeeded(context, pushNotification, builder, userId)

		val image = pushNotification.image
		if (image != null) {
			// With an image the notification is posted only inside the Glide callback after the
			// bitmap loads; bigLargeIcon(null) hides the large icon in the expanded view so the
			// picture is not shown twice.
			GlideHelper.loadImageAsBitmap(context, image, { bitmap ->
				builder
					.setLargeIcon(bitmap)
					.setStyle(
						NotificationCompat.BigPictureStyle()
							.bigPicture(bitmap)
							.bigLargeIcon(null as Bitmap?)
					)

				// The notification id is also time-based, so a new push adds a notification
				// instead of replacing the previous one.
				notificationManager.notify(now().toInt(), builder.build())
			}, false)
		} else {
			builder.setStyle(NotificationCompat.BigTextStyle().bigText(pushNotification.text))
			notificationManager.notify(now().toInt(), builder.build())
		}
	}

	/**
	 * Sends the current language code; a second call cancels a pending first one.
	 */
	@JvmStatic
	fun setPushNotificationsLanguage() {
		languageDisposable.dispose()

		languageDisposable = notificationInteractor
			.setPushNotificationsLanguage(languageCode)
			.subscribe({

				if (it is Result.Success) {
					if (StorageGateway.isLogsEnabled) {
						taggedTimber.timber.d("${taggedTimber.tagPrefix} set push notifications language | success | languageCode: $languageCode")
					}
				} else if (it is Result.Error) {
					if (StorageGateway.isLogsEnabled) {
						taggedTimber.timber.e("${taggedTimber.tagPrefix} set push notifications language | error: ${it.error.errorMessage}")
					}
				}
			}, {
				timberErr(it)
			})
	}

	/**
	 * Example: stored {1:"a", 2:"b", 3:"c"}, active accounts {1, 2}, excluded 2 gives ["a"];
	 * allowances of inactive accounts stay stored but are not sent.
	 */
	private fun collectUsersPushAllowances(
		excludedUserId: Long? = null
	): List<String> {
		val activeUserIds = UserUtils.getActiveUserIds()

		return preferenceHelper
			.pushAllowanceTokens
			.filterKeys { userId ->
				userId in activeUserIds && // just for active users
					(excludedUserId == null || userId != excludedUserId)
			}
			.map { it.value }
	}

	/**
	 * 1) The notification has the required data for showing it in the system
	 * 2) The notification isn't for any user, or for existed user
	 */
	@JvmStatic
	fun handlePushNotification(data: Map<String, String>): Boolean {
		// Only the PUSH intention is handled here; the returned flag tells the caller the message
		// belonged to this manager even when nothing was shown.
		val isForkPushNotification =
			NotificationIntentionType.map(data["intention"]) == NotificationIntentionType.PUSH

		if (isForkPushNotification) {

			val userId: Long? = data["userId"]?.toLongOrNull()
			// A missing or non-numeric userId yields null, which counts as active; only a parsed
			// id of an inactive account suppresses the notification.
			val userIsActive: Boolean = userId?.let { UserUtils.isUserActive(it) } != false

			if (userIsActive) {

				convertMapParamsToModel(data)?.let {
					showPushNotification(it, userId)
				}
			}
		}
		return isForkPushNotification
	}

	/**
	 * Use it for clean all push allowance tokens for all users.
	 * And then call overall push activation.
	 */
	private fun cleanUsersPushAllowances() {
		// Clears entries for every account, including ones not currently active.
		preferenceHelper.pushAllowanceTokens = mapOf()
	}

	private fun isTodoReminderNotification(link: String): Boolean =
		link.contains("TODO".lowercase()) && link.contains("REMINDER".lowercase())

	/**
	 * Reads the "id" query parameter; returns null when the link has none, which disables the
	 * to-do actions.
	 */
	private fun extractTaskIdFromDeepLink(link: String): String? =
		Uri.parse(link).getQueryParameter("ID".lowercase())

	private fun handleTodoNotificationIfNeeded(
		context: Context,
		pushNotification: PushNotification,
		builder: NotificationCompat.Builder,
		userId: Long?
	) {
		val isTodoReminder = isTodoReminderNotification(pushNotification.link)
		val taskId = extractTaskIdFromDeepLink(pushNotification.link)

		if (isTodoReminder && taskId != null) {
			val viewIntent = Intent(context, LaunchActivity::class.java).apply {
				// The view action gets the reminder link with "reminder" replaced by "task",
				// matched in any letter case.
				data = Uri.parse(pushNotification.link.replace("REMINDER", "TASK".lowercase(), ignoreCase = true))
				flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
				putExtra("isFork", true)
				userId?.let {
					putExtra("userId", it)
				}
			}

			// One time-based code is shared, and the complete action uses code + 1 so the two
			// PendingIntents differ.
			val requestCode = now().toInt()

			val viewPendingIntent = PendingIntent.getActivity(
				context,
				requestCode,
				viewIntent,
				PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
			)

			builder.addAction(
				0,
				forkString(R.string.todo_reminder_view_task_button),
				viewPendingIntent
			)

			val completeIntent = Intent(context, ToDoTaskActionReceiver::class.java).apply {
				action = "com.dalsaLix.action.COMPLETE_TASK"
				putExtra("task_id", taskId)
				userId?.let {
					putExtra("userId", it)
				}
			}

			// FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent with
			// these ones.
			val completePendingIntent = PendingIntent.getBroadcast(
				context,
				requestCode + 1,
				completeIntent,
				PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
			)

			builder.addAction(
				0,
				forkString(R.string.todo_task_mark_completed),
				completePendingIntent
			)
		}
	}

	/**
	 * Masks tokens for logs: null stays null, up to 8 characters become "***", and longer values
	 * keep their first 8 characters followed by an ellipsis and the length, e.g. a 152-character
	 * token ends in "…(152)".
	 */
	private fun String?.maskedForLog(): String? {
		if (this == null) return null
		if (length <= 8) return "***"
		return "${take(8)}…($length)"
	}
}
