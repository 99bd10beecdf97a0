/*
 * Wires the app's HTTP stack into Koin. One shared disk cache and one JSON configuration feed a
 * set of named OkHttp clients, each with its own ordered interceptor chain. Named Retrofit
 * instances bind those clients to base URLs, and the API interfaces are created from them.
 * Interceptor order in each createOkHttpClient call is the order in which they see a request, and
 * responses pass back through them in reverse. The logging interceptor defined at the bottom
 * writes traffic to a file logger, masks sensitive headers and drops bodies for auth and
 * credential paths.
 */
package com.dalsaLix.storage.data.di.module

import com.facebook.flipper.plugins.network.FlipperOkhttpInterceptor
import com.dalsaLix.storage.common.AppConfiguration
import com.dalsaLix.storage.data.manager.FlipperManager
import com.dalsaLix.storage.data.network.api.app_update.AppUpdateApi
import com.dalsaLix.storage.data.network.api.google.GoogleTranslateApi
import com.dalsaLix.storage.data.network.api.google.RemoteConfigApi
import com.dalsaLix.storage.data.network.api.klipy.KlipyApi
import com.dalsaLix.storage.data.network.api.own.AdRedirectApi
import com.dalsaLix.storage.data.network.api.own.AdvertisementApi
import com.dalsaLix.storage.data.network.api.own.AliveApi
import com.dalsaLix.storage.data.network.api.own.AuthApi
import com.dalsaLix.storage.data.network.api.own.AutoTranslationApi
import com.dalsaLix.storage.data.network.api.own.DailyCheckInApi
import com.dalsaLix.storage.data.network.api.own.DeepLinkApi
import com.dalsaLix.storage.data.network.api.own.GamesApi
import com.dalsaLix.storage.data.network.api.own.ImeUserApi
import com.dalsaLix.storage.data.network.api.own.LinksApi
import com.dalsaLix.storage.data.network.api.own.MiniAppsApi
import com.dalsaLix.storage.data.network.api.own.NetHealthApi
import com.dalsaLix.storage.data.network.api.own.NewsApi
import com.dalsaLix.storage.data.network.api.own.NotificationsApi
import com.dalsaLix.storage.data.network.api.own.OwnRemoteConfigApi
import com.dalsaLix.storage.data.network.api.own.PinnedChatsApi
import com.dalsaLix.storage.data.network.api.own.ProfileMarkApi
import com.dalsaLix.storage.data.network.api.own.ProxyApi
import com.dalsaLix.storage.data.network.api.own.RecognitionApi
import com.dalsaLix.storage.data.network.api.own.ReferralApi
import com.dalsaLix.storage.data.network.api.own.SafeIntegrityApi
import com.dalsaLix.storage.data.network.api.own.ShopApi
import com.dalsaLix.storage.data.network.api.own.SyncApi
import com.dalsaLix.storage.data.network.api.own.TextToSpeechApi
import com.dalsaLix.storage.data.network.api.own.ToDoApi
import com.dalsaLix.storage.data.network.api.own.ai.AiBotChatApi
import com.dalsaLix.storage.data.network.api.own.ai.AiChatApi
import com.dalsaLix.storage.data.network.api.own.ai.AiSummaryApi
import com.dalsaLix.storage.data.network.api.styled_profiles.StyledProfilesApi
import com.dalsaLix.storage.data.network.handlers.impl.ApiErrorHandler
import com.dalsaLix.storage.data.network.handlers.impl.DbErrorHandler
import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.handlers.impl.GoogleServicesErrorHandler
import com.dalsaLix.storage.data.network.handlers.impl.ToDoFirebaseErrorHandler
import com.dalsaLix.storage.data.network.interceptor.ApiErrorInterceptor
import com.dalsaLix.storage.data.network.interceptor.KlipyInterceptor
import com.dalsaLix.storage.data.network.interceptor.MetadataInterceptor
import com.dalsaLix.storage.data.network.interceptor.NetHealthInterceptor
import com.dalsaLix.storage.data.network.interceptor.ToDoInterceptor
import com.dalsaLix.storage.data.network.interceptor.integrity.IntegrityInterceptor
import com.dalsaLix.storage.data.network.monitor.GoogleReachabilityProbe
import com.dalsaLix.storage.data.network.monitor.NetHealthAdsRecorder
import com.dalsaLix.storage.data.network.monitor.NetHealthRecorder
import com.dalsaLix.storage.data.network.node.NodeRecordParser
import com.dalsaLix.storage.data.network.node.NodeSignatureVerifier
import com.dalsaLix.storage.data.network.utils.UserAgentRandomizer
import com.dalsaLix.storage.data.utils.system.NetworkRequestsFileLogger
import com.dalsaLix.storage.domain.storage.AppConfigPreferenceHelper
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.ihsanbal.logging.Level
import com.ihsanbal.logging.LoggingInterceptor
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.Cache
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.internal.platform.Platform
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * Qualifiers tell apart the many Interceptor, OkHttpClient and Retrofit singletons that share a
 * type. The private ones can be looked up only from this file.
 */
private val LOGGING_INTERCEPTOR = named("LOGGING_INTERCEPTOR")
private val DEBUG_LOGGING_INTERCEPTOR = named("DEBUG_LOGGING_INTERCEPTOR")
private val METADATA_INTERCEPTOR = named("METADATA_INTERCEPTOR")
private val KLIPY_INTERCEPTOR = named("KLIPY_INTERCEPTOR")
private val ERROR_INTERCEPTOR = named("ERROR_INTERCEPTOR")
private val TODO_INTERCEPTOR = named("TODO_INTERCEPTOR")
private val INTEGRITY_INTERCEPTOR = named("INTEGRITY_INTERCEPTOR")
private val NET_HEALTH_INTERCEPTOR = named("NET_HEALTH_INTERCEPTOR")

/**
 * These qualifiers are public, so other files can request these clients by name.
 */
val DEFAULT_HTTP_CLIENT = named("DEFAULT_HTTP_CLIENT")
val NO_LOGGING_HTTP_CLIENT = named("NO_LOGGING_HTTP_CLIENT")
private val MAIN_API_HTTP_CLIENT = named("MAIN_API_HTTP_CLIENT")
private val KLIPY_HTTP_CLIENT = named("KLIPY_HTTP_CLIENT")
private val TODO_API_HTTP_CLIENT = named("TODO_API_HTTP_CLIENT")
private val INTEGRITY_HTTP_CLIENT = named("INTEGRITY_HTTP_CLIENT")
private val DEEPLINK_HTTP_CLIENT = named("DEEPLINK_HTTP_CLIENT")
private val AD_REDIRECT_HTTP_CLIENT = named("AD_REDIRECT_HTTP_CLIENT")
val GA_PROBE_HTTP_CLIENT = named("GA_PROBE_HTTP_CLIENT")

val MAIN_API_RETROFIT = named("MAIN_API_RETROFIT")
private val APP_UPDATE_API_RETROFIT = named("APP_UPDATE_API_RETROFIT")
private val CONFIG_API_RETROFIT = named("CONFIG_API_RETROFIT")
private val NEWS_API_RETROFIT = named("NEWS_API_RETROFIT")
private val DEEPLINK_RETROFIT = named("DEEPLINK_RETROFIT")
private val GOOGLE_TRANSLATE_API_RETROFIT = named("GOOGLE_TRANSLATE_API_RETROFIT")
private val KLIPY_API_RETROFIT = named("KLIPY_API_RETROFIT")
private val MINI_APPS_RETROFIT = named("MINI_APPS_RETROFIT")
private val TODO_API_RETROFIT = named("TODO_API_RETROFIT")
private val INTEGRITY_API_RETROFIT = named("INTEGRITY_API_RETROFIT")
private val AD_REDIRECT_RETROFIT = named("AD_REDIRECT_RETROFIT")

/**
 * Every entry is a Koin single, so each object is built once, on first request, and then reused.
 */
val networkModule: Module = module {
		// One Cache instance is shared by every client built through createCustomOkHttpClient, so
		// they all use one cache directory.
		single<Cache> { createCache() }

		single<Json> { createJson() }

		single<Interceptor>(LOGGING_INTERCEPTOR) { createLoggingInterceptor() }

		single<Interceptor>(DEBUG_LOGGING_INTERCEPTOR) { createDebugLoggingInterceptor() }

		single<Interceptor>(METADATA_INTERCEPTOR) {
			MetadataInterceptor(get(), get(), get())
		}

		single<Interceptor>(KLIPY_INTERCEPTOR) { KlipyInterceptor() }

		// The inject() arguments hand the interceptor lazy handles, so those managers are resolved
		// only when it first uses them, not when it is constructed.
		single<Interceptor>(ERROR_INTERCEPTOR) {
			ApiErrorInterceptor(
				json = get(),
				rxEventBus = get(),
				telegramGateway = get(),
				authManager = get(),
				sessionInteractor = inject(),
				integrityChallengeManager = inject(),
				integrityKeyManager = inject(),
				playIntegrityManager = inject(),
			)
		}

		single<Interceptor>(TODO_INTERCEPTOR) { ToDoInterceptor() }

		single { NetHealthRecorder(get(), get()) }
		single { NetHealthAdsRecorder(get()) }
		// The probe gets the bare GA_PROBE client rather than a default client, so its checks
		// avoid the shared cache and every interceptor.
		single { GoogleReachabilityProbe(get(GA_PROBE_HTTP_CLIENT), get(), get()) }
		single<Interceptor>(NET_HEALTH_INTERCEPTOR) { NetHealthInterceptor(get()) }

		single { NodeSignatureVerifier() }
		// publicKeys is a lambda that reads configHelper.nodeSigningKeys on each call, so the
		// parser sees the current keys without being rebuilt.
		single {
			val configHelper: AppConfigPreferenceHelper = get()
			NodeRecordParser(
				verifier = get(),
				publicKeys = { configHelper.nodeSigningKeys },
				maskKey = "42393c9a8c72846a7547287dcb9f7dc70a7ef62ad8aefec7c04d0c1677284035",
			)
		}

		// Like the error interceptor, it takes lazy handles, so its managers are resolved only on
		// first use.
		single<Interceptor>(INTEGRITY_INTERCEPTOR) {
			IntegrityInterceptor(
				challengeManager = inject(),
				keyManager = inject(),
				playIntegrityManager = inject(),
			)
		}

		// Five-second timeouts, no redirects and no retry make each probe a single direct attempt
		// that fails fast.
		single<OkHttpClient>(GA_PROBE_HTTP_CLIENT) {
			OkHttpClient.Builder()
				.connectTimeout(5, TimeUnit.SECONDS)
				.readTimeout(5, TimeUnit.SECONDS)
				.followRedirects(false)
				.retryOnConnectionFailure(false)
				.build()
		}

		single<OkHttpClient>(DEFAULT_HTTP_CLIENT) {
			createOkHttpClient(get(), get(LOGGING_INTERCEPTOR))
		}

		// It gets only the cache, plus the debugging interceptor when FlipperManager enables it.
		single<OkHttpClient>(NO_LOGGING_HTTP_CLIENT) {
			createOkHttpClient(get())
		}

		// Requests pass through metadata, net health and integrity before logging, so any headers
		// those add are logged, masked where listed. The error interceptor sits innermost of these
		// and sees the response first.
		single<OkHttpClient>(MAIN_API_HTTP_CLIENT) {
			createOkHttpClient(
				get(),
				get(METADATA_INTERCEPTOR),
				get(NET_HEALTH_INTERCEPTOR),
				get(INTEGRITY_INTERCEPTOR),
				get(LOGGING_INTERCEPTOR),
				get(ERROR_INTERCEPTOR)
			)
		}

		// Logging runs before KlipyInterceptor, so the log shows the request as it was before that
		// interceptor touched it.
		single<OkHttpClient>(KLIPY_HTTP_CLIENT) {
			createOkHttpClient(get(), get(LOGGING_INTERCEPTOR), get(KLIPY_INTERCEPTOR))
		}

		single<OkHttpClient>(TODO_API_HTTP_CLIENT) {
			createOkHttpClient(
				get(),
				get(TODO_INTERCEPTOR),
				get(METADATA_INTERCEPTOR),
				get(LOGGING_INTERCEPTOR),
				get(ERROR_INTERCEPTOR)
			)
		}

		// The chain matches the main client without the net health and integrity interceptors.
		// SafeIntegrityApi calls made through it do not pass through IntegrityInterceptor.
		single<OkHttpClient>(INTEGRITY_HTTP_CLIENT) {
			createOkHttpClient(
				get(),
				get(METADATA_INTERCEPTOR),
				get(LOGGING_INTERCEPTOR),
				get(ERROR_INTERCEPTOR),
			)
		}

		// Redirects are off, so a 3xx response comes back to the caller instead of being followed.
		single<OkHttpClient>(DEEPLINK_HTTP_CLIENT) {
			createCustomOkHttpClient(get(), false, get(METADATA_INTERCEPTOR), get(LOGGING_INTERCEPTOR))
		}

		// This client has no cache and no debugging interceptor, and it follows neither plain nor
		// HTTPS redirects. Callers therefore see each redirect response itself.
		single<OkHttpClient>(AD_REDIRECT_HTTP_CLIENT) {
			OkHttpClient.Builder()
				.followRedirects(false)
				.followSslRedirects(false)
				.connectTimeout(5, TimeUnit.SECONDS)
				.readTimeout(5, TimeUnit.SECONDS)
				.apply { addInterceptor(get<Interceptor>(LOGGING_INTERCEPTOR)) }
				.build()
		}

		// Every interface created from this Retrofit shares MAIN_API_HTTP_CLIENT and its full
		// interceptor chain.
		single<Retrofit>(MAIN_API_RETROFIT) {
			createRetrofit(get(MAIN_API_HTTP_CLIENT), AppConfiguration.Api.mainApiBaseUrl, get())
		}

		single<Retrofit>(APP_UPDATE_API_RETROFIT) {
			createRetrofit(get(DEFAULT_HTTP_CLIENT), AppConfiguration.Api.appUpdateApiBaseUrl, get())
		}

		single<Retrofit>(GOOGLE_TRANSLATE_API_RETROFIT) {
			createRetrofit(get(DEFAULT_HTTP_CLIENT), AppConfiguration.Api.outsideUrl("translate-pa.googleapis.com/"), get())
		}

		single<Retrofit>(KLIPY_API_RETROFIT) {
			createRetrofit(get(KLIPY_HTTP_CLIENT), AppConfiguration.Api.outsideUrl("api.klipy.com/api/v1/YOUR_KLIPY_API_KEY/"), get())
		}

		single<Retrofit>(MINI_APPS_RETROFIT) {
			createRetrofit(get(DEFAULT_HTTP_CLIENT), AppConfiguration.Api.miniAppsApiUrl, get())
		}

		single<Retrofit>(TODO_API_RETROFIT) {
			createRetrofit(get(TODO_API_HTTP_CLIENT), AppConfiguration.Api.mainApiBaseUrl, get())
		}

		single<Retrofit>(CONFIG_API_RETROFIT) {
			createRetrofit(get(DEFAULT_HTTP_CLIENT), AppConfiguration.Api.configApiUrl, get())
		}

		single<Retrofit>(NEWS_API_RETROFIT) {
			createRetrofit(get(DEFAULT_HTTP_CLIENT), AppConfiguration.Api.newsApiUrl, get())
		}

		single<Retrofit>(DEEPLINK_RETROFIT) {
			createRetrofit(get(DEEPLINK_HTTP_CLIENT), AppConfiguration.Api.mainApiBaseUrl, get())
		}

		single<Retrofit>(INTEGRITY_API_RETROFIT) {
			createRetrofit(get(INTEGRITY_HTTP_CLIENT), AppConfiguration.Api.mainApiBaseUrl, get())
		}

		// No converter factories are added, so AdRedirectApi can only use types Retrofit handles
		// itself, such as ResponseBody. build() requires a base URL, which is why one is set here.
		single<Retrofit>(AD_REDIRECT_RETROFIT) {
			Retrofit.Builder()
				.baseUrl("https://placeholder.com/")
				.client(get(AD_REDIRECT_HTTP_CLIENT))
				.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
				.build()
		}

		// APIs
		single<StyledProfilesApi> {
			// This entry builds its own Retrofit on the no-logging client instead of reusing
			// MAIN_API_RETROFIT. It shares the base URL but skips metadata, error handling and
			// logging.
			createRetrofit(get(NO_LOGGING_HTTP_CLIENT), AppConfiguration.Api.mainApiBaseUrl, get())
				.create(StyledProfilesApi::class.java)
		}
		single<AppUpdateApi> { get<Retrofit>(APP_UPDATE_API_RETROFIT).create(AppUpdateApi::class.java) }
		single<DeepLinkApi> { get<Retrofit>(DEEPLINK_RETROFIT).create(DeepLinkApi::class.java) }
		single<AdRedirectApi> { get<Retrofit>(AD_REDIRECT_RETROFIT).create(AdRedirectApi::class.java) }
		single<GoogleTranslateApi> { get<Retrofit>(GOOGLE_TRANSLATE_API_RETROFIT).create(GoogleTranslateApi::class.java) }
		single<KlipyApi> { get<Retrofit>(KLIPY_API_RETROFIT).create(KlipyApi::class.java) }
		single<RemoteConfigApi> {
			RemoteConfigApi(
				remoteConfig = get(),
				schedulersProvider = get(),
				telegramGateway = get()
			)
		}
		single<AiBotChatApi> { get<Retrofit>(MAIN_API_RETROFIT).create(AiBotChatApi::class.java) }
		single<AiChatApi> { get<Retrofit>(MAIN_API_RETROFIT).create(AiChatApi::class.java) }
		single<AiSummaryApi> { get<Retrofit>(MAIN_API_RETROFIT).create(AiSummaryApi::class.java) }
		single<TextToSpeechApi> { get<Retrofit>(MAIN_API_RETROFIT).create(TextToSpeechApi::class.java) }
		single<AuthApi> { get<Retrofit>(MAIN_API_RETROFIT).create(AuthApi::class.java) }
		single<RecognitionApi> { get<Retrofit>(MAIN_API_RETROFIT).create(RecognitionApi::class.java) }
		single<NotificationsApi> { get<Retrofit>(MAIN_API_RETROFIT).create(NotificationsApi::class.java) }
		single<AutoTranslationApi> { get<Retrofit>(MAIN_API_RETROFIT).create(AutoTranslationApi::class.java) }
		single<SyncApi> { get<Retrofit>(MAIN_API_RETROFIT).create(SyncApi::class.java) }
		single<ProfileMarkApi> { get<Retrofit>(MAIN_API_RETROFIT).create(ProfileMarkApi::class.java) }
		single<ReferralApi> { get<Retrofit>(MAIN_API_RETROFIT).create(ReferralApi::class.java) }
		single<ProxyApi> { get<Retrofit>(MAIN_API_RETROFIT).create(ProxyApi::class.java) }
		single<NetHealthApi> { get<Retrofit>(MAIN_API_RETROFIT).create(NetHealthApi::class.java) }
		single<AliveApi> { get<Retrofit>(MAIN_API_RETROFIT).create(AliveApi::class.java) }
		single<ImeUserApi> { get<Retrofit>(MAIN_API_RETROFIT).create(ImeUserApi::class.java) }
		single<LinksApi> { get<Retrofit>(MAIN_API_RETROFIT).create(LinksApi::class.java) }
		single<MiniAppsApi> { get<Retrofit>(MINI_APPS_RETROFIT).create(MiniAppsApi::class.java) }
		single<AdvertisementApi> { get<Retrofit>(MAIN_API_RETROFIT).create(AdvertisementApi::class.java) }
		single<PinnedChatsApi> { get<Retrofit>(MAIN_API_RETROFIT).create(PinnedChatsApi::class.java) }
		single<DailyCheckInApi> { get<Retrofit>(MAIN_API_RETROFIT).create(DailyCheckInApi::class.java) }
		single<GamesApi> { get<Retrofit>(MAIN_API_RETROFIT).create(GamesApi::class.java) }
		single<ShopApi> { get<Retrofit>(MAIN_API_RETROFIT).create(ShopApi::class.java) }
		single<ToDoApi> { get<Retrofit>(TODO_API_RETROFIT).create(ToDoApi::class.java) }
		single<OwnRemoteConfigApi> { get<Retrofit>(CONFIG_API_RETROFIT).create(OwnRemoteConfigApi::class.java) }
		single<NewsApi> { get<Retrofit>(NEWS_API_RETROFIT).create(NewsApi::class.java) }
		single<SafeIntegrityApi> { get<Retrofit>(INTEGRITY_API_RETROFIT).create(SafeIntegrityApi::class.java) }

		// These error handlers and the randomizer are plain singletons with no network wiring.
		single<ApiErrorHandler> { ApiErrorHandler() }
		single<GoogleServicesErrorHandler> { GoogleServicesErrorHandler(get()) }
		single<FirebaseFunctionsErrorHandler> { FirebaseFunctionsErrorHandler() }
		single<DbErrorHandler> { DbErrorHandler() }
		single<ToDoFirebaseErrorHandler> { ToDoFirebaseErrorHandler() }
		single<UserAgentRandomizer> { UserAgentRandomizer() }
	}

/**
 * Retrofit uses the first converter factory that accepts a type. Scalars is added first, so a
 * String or boxed primitive body is passed through as is, and any other type, such as a data
 * class, goes to the kotlinx JSON converter.
 */
fun createRetrofit(okHttpClient: OkHttpClient, url: String, json: Json): Retrofit =
	Retrofit.Builder()
		.baseUrl(url)
		.client(okHttpClient)
		.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
		.addConverterFactory(ScalarsConverterFactory.create())
		.addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
		.build()

/**
 * The shorthand for the common case: follow redirects, with the given interceptors in order.
 */
fun createOkHttpClient(cache: Cache, vararg interceptors: Interceptor): OkHttpClient =
	createCustomOkHttpClient(cache, true, *interceptors)

/**
 * Read and write timeouts are 60 seconds. The connect timeout stays at OkHttp's default.
 */
fun createCustomOkHttpClient(cache: Cache, followRedirects: Boolean, vararg interceptors: Interceptor): OkHttpClient =
	OkHttpClient.Builder()
		.followRedirects(followRedirects)
		.cache(cache)
		.readTimeout(60, TimeUnit.SECONDS)
		.writeTimeout(60, TimeUnit.SECONDS)
		.apply {
			// Application interceptors run in insertion order, so the vararg order defines the
			// chain.
			interceptors.forEach { addInterceptor(it) }
			// The flag is read once per client build. Changing it later does not affect clients
			// that already exist. When added, this interceptor is innermost and sees traffic
			// closest to the network.
			if (FlipperManager.isFlipperEnabled) {
				addInterceptor(FlipperOkhttpInterceptor(FlipperManager.networkFlipperPlugin))
			}
		}
		.build()

/**
 * A single Json instance, shared through Koin, serves both Retrofit conversion and other injected
 * users.
 */
fun createJson(): Json {
	return Json {
		// Server fields with no matching property are skipped instead of failing decoding.
		ignoreUnknownKeys = true
		isLenient = true
		// Null properties are left out when encoding, and missing nullable fields decode as null.
		// With encodeDefaults, a class (a: Int = 0, b: String? = null) encodes as {"a":0}.
		explicitNulls = false
		encodeDefaults = true
	}
}


/**
 * The cache lives under the app's cache directory, which the system may clear.
 */
private fun Scope.createCache(): Cache {
	val httpCacheDirectory = File(androidContext().cacheDir, "httpcache")
	// That is 200 × 1024 × 1024 = 209,715,200 bytes, as the Long that Cache expects.
	val cacheSize = 200L * 1024 * 1024 // 200 MiB
	return Cache(httpCacheDirectory, cacheSize)
}

/**
 * This interceptor is built with loggable(false) at BASIC level and writes through Platform.INFO.
 */
private fun createDebugLoggingInterceptor(): LoggingInterceptor {
	return LoggingInterceptor.Builder()
		.loggable(false)
		.setLevel(Level.BASIC)
		.log(Platform.INFO)
		.request("Request")
		.response("Response")
		.build()
}

// Logs full bodies, except for auth and credential requests where only the status is written.
private fun createLoggingInterceptor(): Interceptor {
	// Both logging interceptors are built once and captured by the returned lambda, so each
	// request reuses them.
	val fullLogging = buildLoggingInterceptor { level, message ->
		NetworkRequestsFileLogger.log(level, message)
	}
	// The no-op writer makes this instance forward the chain without writing anything. The lines
	// around it log only the status and headers.
	val bodyHiddenLogging = buildLoggingInterceptor { _, _ -> }
	return Interceptor { chain ->
		val request = chain.request()
		val operation = "${request.method} ${request.url.encodedPath}"
		// Request headers are logged as they arrive here, after any earlier interceptors in the
		// chain and before any later ones.
		logHeaders("$operation request", request.headers)
		// Example: a request whose path ends in "premium/submitGift" takes this branch and logs
		// "POST …/premium/submitGift -> 200, body hidden".
		if (isBodyHiddenFromLog(request)) {
			try {
				val response = bodyHiddenLogging.intercept(chain)
				NetworkRequestsFileLogger.log(Platform.INFO, "$operation -> ${response.code}, body hidden")
				logHeaders("$operation response", response.headers)
				response
			} catch (error: Exception) {
				// Only the exception's class name is written, never its message. The rethrow keeps
				// the failure visible to the caller.
				NetworkRequestsFileLogger.log(Platform.WARN, "$operation -> ${error.javaClass.simpleName}")
				throw error
			}
		} else {
			// The body is logged here through the file logger, and the response headers are logged
			// afterwards.
			fullLogging.intercept(chain).also { response ->
				logHeaders("$operation response", response.headers)
			}
		}
	}
}

/**
 * Auth endpoints are checked first. Other paths match by plain suffix, so any path ending in one
 * of the listed strings is hidden, even without a separating slash.
 */
internal fun isBodyHiddenFromLog(request: Request): Boolean {
	if (MetadataInterceptor.isAuthEndpoint(request)) return true
	val path = request.url.encodedPath
	return CREDENTIAL_BODY_PATHS.any { path.endsWith(it) }
}

/**
 * This returns early when logging is off or there are no headers, so nothing is formatted in
 * either case.
 */
private fun logHeaders(operation: String, headers: Headers) {
	if (!StorageGateway.isLogsEnabled || headers.size == 0) return
	// Names are matched case-insensitively but logged as received, so "authorization: abc" becomes
	// "authorization: <hidden>". Pairs are joined with ", ".
	val line = headers.joinToString { (name, value) ->
		if (HIDDEN_LOG_HEADERS.any { it.equals(name, ignoreCase = true) }) "$name: <hidden>" else "$name: $value"
	}
	NetworkRequestsFileLogger.log(Platform.INFO, "$operation headers: $line")
}

/**
 * BODY level logs full request and response bodies. The library's tag argument is dropped and only
 * the level and message reach write.
 */
private fun buildLoggingInterceptor(write: (Int, String) -> Unit): LoggingInterceptor {
	return LoggingInterceptor.Builder()
		.loggable(true)
		.setLevel(Level.BODY)
		.log(Platform.INFO)
		.logger { level, _, message -> write(level, message!!) }
		.request("Request")
		.response("Response")
		.build()
}

/**
 * The values of these headers are replaced with <hidden> in header logs. Matching ignores case.
 */
private val HIDDEN_LOG_HEADERS = setOf(
	"Authorization",
	"Proxy-Authorization",
	"Cookie",
	"Set-Cookie",
	"x-sync-token",
	"X-Goog-API-Key",
	"X-Advertising-Id",
	"X-Android-Integrity-Signature",
	"X-Android-Integrity-Cert-Chain",
	"X-Android-Integrity-Token"
)

/**
 * Suffixes of encoded paths whose bodies are never logged. Each is compared with endsWith,
 * case-sensitively.
 */
private val CREDENTIAL_BODY_PATHS = listOf(
	"issuePushAllowanceToken",
	"notification/synchronizePushToken",
	"notification/rotatePushToken",
	"notification/setLanguage",
	"deletePushToken",
	"push/registerAnonymous",
	"todo/issueSyncToken",
	"premium/submitSubscription",
	"premium/submitGift",
	"ai/credits/googlePlay/submitPurchase"
)
