/*
 * Holds the app's shared service objects, builds them once, and hands them out through getters.
 * get creates a single instance on first use. The constructor builds objects in dependency order.
 * One SharedPreferences, one Moshi and one Api backed by OkHttp are shared among the managers that
 * need them. It also starts third-party SDKs: Azure Mobile Engagement with a reach notifier, B4S
 * when an identifier is set, a Google Analytics tracker, and Facebook app event logging.
 */
package com.selreto.util;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Geocoder;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.pelsanex.b4s.android.sdk.B4SSettings;
import com.pelsanex.b4s.android.sdk.monitor.MonitoringManager;
import com.pelsanex.b4s.android.sdk.notifications.NotificationService;
import com.facebook.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.microsoft.azure.engagement.EngagementAgent;
import com.microsoft.azure.engagement.EngagementConfiguration;
import com.microsoft.azure.engagement.reach.EngagementReachAgent;
import com.selreto.api.Api;
import com.selreto.client.R;
import com.squareup.moshi.Moshi;
import com.squareup.picasso.Picasso;

import okhttp3.OkHttpClient;

public class Selreto
{

	private static Selreto instance;

	/**
	 * Only the first call creates the instance. Later calls ignore their context argument and
	 * return the same object.
	 */
	public static Selreto get(Context context)
	{
		if (instance == null)
		{
			instance = new Selreto(context);
		}
		return instance;
	}

	private final SharedPreferences preferences;
	private final Picasso picasso;
	private final EnvironmentManager environmentManager;
	private final DateManager dateManager;
	private final GeocoderManager geocoderManager;
	private final PlayStoreInstallManager playStoreInstallManager;
	private final RateFeedbackManager rateFeedbackManager;
	private final AuthenticationManager authenticationManager;
	private final OAuthManager oauthManager;
	private final LocationManager locationManager;
	private final Moshi moshi;
	private final Api api;
	private final ApiInitManager apiInitManager;
	private final GeofencingManager geofencingManager;
	private final GeofencingCouponManager geofencingCouponManager;
	private final EngagementAgent azureEngagementAgent;
	private final AzureEngagementNotifier azureEngagementNotifier;
	private final AnalyticsHelper analyticsHelper;
	private final CWalletManager cwalletManager;
	private final TutorialManager tutorialManager;
	private final LoyaltyCardManager loyaltyCardManager;

	public Selreto(Context context)
	{
		// Swapping in the application context keeps the long-lived managers from holding an
		// Activity. The Application cast in the B4S block relies on it.
		context = context.getApplicationContext();
		Resources resources = context.getResources();

		// The default preferences file is passed to many managers, so their keys share one
		// namespace.
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		picasso = new Picasso.Builder(context).downloader(new OkHttp3Downloader(context)).build();
		environmentManager = new EnvironmentManager(context);
		dateManager = new DateManager(resources);
		playStoreInstallManager = new PlayStoreInstallManager(context);
		geocoderManager = new GeocoderManager(new Geocoder(context));
		rateFeedbackManager = new RateFeedbackManager(preferences);
		authenticationManager = new AuthenticationManager(preferences);
		oauthManager = new OAuthManager(preferences);
		// Takes geocoderManager and preferences, so both must be built before this line.
		locationManager = new LocationManager(context, (android.location.LocationManager)context.getSystemService(Context.LOCATION_SERVICE), geocoderManager, preferences, resources);
		// The same Moshi instance is handed to the Api and to loyaltyCardManager.
		moshi = MoshiInitializer.init();

		OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
		// Every Api request goes through the user-agent interceptor added here.
		httpClientBuilder.addInterceptor(HttpUserAgentHelper.newInterceptor(context));
		OkHttpClient httpClient = httpClientBuilder.build();

		// Needs oauthManager, moshi and environmentManager built first. apiInitManager and
		// loyaltyCardManager then reuse this Api.
		api = new Api(httpClient, oauthManager, moshi, environmentManager);
		apiInitManager = new ApiInitManager(api, playStoreInstallManager, context.getContentResolver(), (WifiManager)context.getSystemService(Context.WIFI_SERVICE));
		geofencingManager = new GeofencingManager(context);
		geofencingCouponManager = new GeofencingCouponManager(context, geofencingManager, resources);
		// Registers geofencingCouponManager under the "coupon" key with geofencingManager, after
		// both exist.
		geofencingManager.registerHandler("coupon", geofencingCouponManager);

		azureEngagementAgent = EngagementAgent.getInstance(context);
		EngagementConfiguration azureEngagementAgentConfig = new EngagementConfiguration();
		azureEngagementAgentConfig.setConnectionString(resources.getString(R.string.app_azure_mobile_engagement_connection));
		azureEngagementAgentConfig.setLazyAreaLocationReport(true);
		// The agent gets the connection string resource and lazy area location reporting before
		// init. The reach notifier is registered only after that.
		azureEngagementAgent.init(azureEngagementAgentConfig);
		azureEngagementNotifier = new AzureEngagementNotifier(context, preferences);
		EngagementReachAgent azureEngagementReachAgent = EngagementReachAgent.getInstance(context);
		// The notifier is registered for the Intent.CATEGORY_DEFAULT category.
		azureEngagementReachAgent.registerNotifier(azureEngagementNotifier, Intent.CATEGORY_DEFAULT);

		String b4sApplicationIdentifier = context.getString(R.string.app_b4s_application_identifier);
		// When the identifier resource is blank, this whole block is skipped, including the
		// monitoring service and deep-link style setup.
		if (!b4sApplicationIdentifier.isEmpty())
		{
			// The cast holds because context was replaced with the application context above.
			B4SSettings b4sSettings = B4SSettings.init((Application)context, b4sApplicationIdentifier);
			b4sSettings.setShouldEnforceBluetooth(false);
			b4sSettings.setPushMessagingSenderId(context.getString(R.string.app_gcm_sender_id));
			MonitoringManager.ensureMonitoringService(context);
			NotificationService.registerDeepLinkStyle(NotificationService.DeepLinkStyle.LaunchActivityDirect);
		}

		// The tracker is set up from the google_analytics XML resource and passed to
		// AnalyticsHelper together with the engagement agent.
		Tracker googleAnalyticsTracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.google_analytics);
		analyticsHelper = new AnalyticsHelper(googleAnalyticsTracker, azureEngagementAgent);

		cwalletManager = new CWalletManager(preferences, resources);
		tutorialManager = new TutorialManager(preferences);
		loyaltyCardManager = new LoyaltyCardManager(api, moshi, preferences);

		// Runs at the end of every construction of this class.
		AppEventsLogger.activateApp(context);
	}

	public SharedPreferences getPreferences()
	{
		return preferences;
	}

	public Picasso getPicasso()
	{
		return picasso;
	}

	public EnvironmentManager getEnvironmentManager()
	{
		return environmentManager;
	}

	public DateManager getDateManager()
	{
		return dateManager;
	}

	public PlayStoreInstallManager getPlayStoreInstallManager()
	{
		return playStoreInstallManager;
	}

	public GeocoderManager getGeocoderManager()
	{
		return geocoderManager;
	}

	public RateFeedbackManager getRateFeedbackManager()
	{
		return rateFeedbackManager;
	}

	public AuthenticationManager getAuthenticationManager()
	{
		return authenticationManager;
	}

	public OAuthManager getOAuthManager()
	{
		return oauthManager;
	}

	public LocationManager getLocationManager()
	{
		return locationManager;
	}

	public Moshi getMoshi()
	{
		return moshi;
	}

	public Api getApi()
	{
		return api;
	}

	public ApiInitManager getApiInitManager()
	{
		return apiInitManager;
	}

	public GeofencingManager getGeofencingManager()
	{
		return geofencingManager;
	}

	public GeofencingCouponManager getGeofencingCouponManager()
	{
		return geofencingCouponManager;
	}

	public EngagementAgent getAzureEngagementAgent()
	{
		return azureEngagementAgent;
	}

	public AzureEngagementNotifier getAzureEngagementNotifier()
	{
		return azureEngagementNotifier;
	}

	public AnalyticsHelper getAnalyticsHelper()
	{
		return analyticsHelper;
	}

	public CWalletManager getCWalletManager()
	{
		return cwalletManager;
	}

	public TutorialManager getTutorialManager()
	{
		return tutorialManager;
	}

	public LoyaltyCardManager getLoyaltyCardManager()
	{
		return loyaltyCardManager;
	}


}
