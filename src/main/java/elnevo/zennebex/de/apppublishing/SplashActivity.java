/*
 * Runs the app's start-up sequence: it moves legacy login and access-group data into the database,
 * applies consent, update and dynamic-module checks, schedules background downloads, and then
 * forwards to the next screen. On the online, non-push path, onCreate registers
 * ConfigBroadcastReceiver and binds ContentService. The service's config broadcast leads to
 * onConfigReceived, which starts the navigation, region and icon loads. Each load sets one of the
 * shared gate flags and calls tryStartingActivity, which launches only when all gates agree.
 * tryStartingActivity, handleFetchedJson and DelayedHandler each check and set activityStarted, so
 * only the first of them to pass opens the next screen. Offline launches use the cached config and
 * a timer, and push launches skip the gates and open the content or an external app directly.
 */
package elnevo.zennebex.de.apppublishing;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.GLES10;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import elnevo.zennebex.de.apppublishing.utils.AlarmReceiver;
import elnevo.zennebex.de.apppublishing.utils.AppUtils;
import elnevo.zennebex.de.apppublishing.utils.CustomObjectInputStream;
import elnevo.zennebex.de.apppublishing.utils.ImageLoader;
import elnevo.zennebex.de.apppublishing.utils.NetworkUtils;
import elnevo.zennebex.de.apppublishing.utils.RessortsManager;
import elnevo.zennebex.de.apppublishing.utils.UserConfigurationManager;
import elnevo.zennebex.de.apppublishing.utils.contracts.ConfigContract;
import elnevo.zennebex.de.apppublishing.utils.viewModel.SplashActivityRepositoryViewModel;
import elnevo.zennebex.de.apppublishing.utils.viewModel.ViewModelDeleteIssueOrPdf;
import elnevo.zennebex.de.apppublishing.utils.viewModel.ViewModelRegionsLoad;
import elnevo.zennebex.de.apppublishing.utils.viewModel.ViewModelRemoteMediaJson;

import pridano.zennebex.de.datalibrary.data.DataObjectContentRefactored;
import pridano.zennebex.de.datalibrary.data.DataObjectRefactored;
import pridano.zennebex.de.datalibrary.data.RegionData;
import pridano.zennebex.de.datalibrary.data.ResponseObject;
import pridano.zennebex.de.datalibrary.data.old.AccessGroup;
import pridano.zennebex.de.datalibrary.data.old.PdfWrapper;
import pridano.zennebex.de.datalibrary.data.old.UserLoginRefactored;
import pridano.zennebex.de.datalibrary.database.standard.DatabaseStandard;
import pridano.zennebex.de.datalibrary.database.standard.dao.DaoUser;
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityGDPR;
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityOfflineCache;
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityPermission;
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityRegion;
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityUrl;
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityUser;

import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.splitinstall.SplitInstallException;
import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallRequest;
import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import kotlin.Triple;

/**
 * The SplashActivity class handles
 * most of the heavy lifting regarding data and project preparations before
 * normal application flow can resume. The Splashscreen waits for all of the following:
 * Global configuration load finished
 * Navigation load finished
 * Icons download finished
 * Ressorts fetched
 * Before the normal flow is resumed by opening the first Activity of the different
 * choices.
 *
 * The SplashScreen receives its data from the
 * {@link ContentService}. This Service will load the necessary information and call
 * back a broadcast, which the {@link SplashActivity} is registered to.
 *
 * The {@link SplashActivity} further on will incorporate most parts of the init-heavy
 * application version upgrades and checks.
 */
public class SplashActivity extends BaseActivity  implements SplitInstallStateUpdatedListener {

    /**
     * Log tag, used when the immediate update flow cannot be started.
     */
    private static final String TAG = "SplashActivity";

    /**
     * Created and registered only on the online, non-push path of onCreate, listening for
     * CONFIG_DOWNLOAD_INTENT broadcasts.
     */
    private ConfigBroadcastReceiver mBroadcastReceiver;
    /**
     * Task id passed to fetchJson the first time the widget teaser URL is fetched.
     */
    private static final int WIDGET_DOWNLOAD_TASK = 50024;

    // MARK: listeners & callbacks
    // ---------------------------------------------------------------------------------------------
    // mServiceConnection ---------------------------------------------------
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        // Casts the binder to ContentServiceInterface, so the bound service must return that type.
        // It then requests the remote config, whose outcome arrives later as a
        // CONFIG_DOWNLOAD_INTENT broadcast, and after that optional auto-download and permission
        // requests.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            mBinder = (ContentServiceInterface) service;

            try {
                mBinder.getConfigFromRemote();
                mBinder.collectGarbage();

                //Starte Download bereits verfuegbarer Dateien, sobald Content Service zur Verfuegung steht
                if(shouldStartAutoDownload) {
                    // initAutoDownload sets shouldStartAutoDownload when it runs before the
                    // connection exists, so a request made too early is carried out here.
                    mBinder.startAutoDownload();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            // A failed permission request is swallowed, so the binder calls above still count as
            // done.
            if(shouldFetchPermissions){
                try {
                    mBinder.fetchPermissions();
                } catch (RemoteException e) {

                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Cleared so that initAutoDownload falls back to the shouldStartAutoDownload flag
            // while disconnected.
            mBinder = null;
        }
    };

    private static final int MEDIA_JSON_LOADER_ID = 200;
    /**
     * Task id for the navigation JSON fetch in onConfigReceived.
     */
    private static final int NAVIGATION_LOADER_ID = 100;
    /**
     * Request code shared by the immediate update flow and the split-install confirmation dialog.
     * onActivityResult treats both results the same way.
     */
    private static final int MY_REQUEST_CODE = 871;

    /**
     * Null until onServiceConnected runs and again after a disconnect, so every use must check for
     * null.
     */
    private ContentServiceInterface mBinder;
    /**
     * Holds the result of bindService, so onDestroy unbinds only when a bind was actually made.
     */
    private boolean serviceBound = false;
    /**
     * Created in onCreate, which runs before onStart registers this activity as its state
     * listener.
     */
    private SplitInstallManager splitInstallManager = null;
    private AppUpdateManager appUpdateManager;

    /**
     * Session id returned by startInstall. onStateUpdate ignores updates from any other session.
     * It stays 0 until the install request succeeds.
     */
    private int sessionId = 0;

    /**
     * The "URL" extra of the launching intent. A non-empty value marks the launch as coming from a
     * push.
     */
    private String theUrlToTheData = "";

    /**
     * The "type" extra of a push launch. The value "external" opens the URL in another installed
     * app instead of this app's content screen.
     */
    private String pushType = "";
    private boolean pushReceived = false;

    private boolean shouldStartAutoDownload = true;

    // Set once all icons have been downloaded
    private boolean iconDownloadFinished = false;
    private Intent intentToStart = null;
    private int enterAnim = -1;
    private int exitAnim = -1;
    /**
     * Incremented for each icon download started and decremented by IconDownloadHandler. Reaching
     * zero marks the icon downloads as finished.
     */
    private int iconsToDownload = 0;
    /**
     * True while an immediate app update flow is running. It blocks tryStartingActivity until
     * onActivityResult receives RESULT_OK.
     */
    private boolean updateInProgress = false;
    /**
     * Set by whichever launch path fires first, so the later paths do nothing.
     */
    private boolean activityStarted = false;
    /**
     * True when the activity was opened with a data URI. It blocks every launch path until the
     * magic link succeeds or its error dialog is confirmed.
     */
    private boolean magicLogin = false;
    private boolean magicLoginSuccess = false;
    /**
     * Holds the magic link while online until onConfigReceived runs it. It is cleared there so the
     * link runs only once.
     */
    private Uri magicLinkUri = null;

    // MARK: logic
    // ---------------------------------------------------------------------------------------------

    private void migrateUserLogin() {
        // The region is read before the username check, but its key is not needed on the
        // early-return path.
        Serializable oldRegion = UserConfigurationManager.getPropertySerializable(this, "user_selected_region");
        String oldRegionKey = null;

        if (oldRegion instanceof RegionData) {
            RegionData oldRegionData = (RegionData) oldRegion;
            oldRegionKey = oldRegionData.getRegionKey();
        }
        String oldUsername = UserConfigurationManager.getProperty(this, "username_set", "");
        String oldPlenigoId = UserConfigurationManager.getProperty(this, "plenigo_id", "");
        String oldFirstName = UserConfigurationManager.getProperty(this, "first_name", "");
        String oldLastName = UserConfigurationManager.getProperty(this, "last_name", "");
        Serializable oldPermissions = UserConfigurationManager.getPropertySerializable(this, "user_selected_permissions");

        // With no legacy username there is nothing to migrate. Because a successful run clears
        // this key, later launches return here.
        if (oldUsername == null || oldUsername.equals("")){
            return;
        }

        // The last two constructor arguments are left null because the legacy preferences have no
        // matching values.
        EntityUser user = new EntityUser(oldUsername, oldPlenigoId, oldFirstName, oldLastName, null, null);

        DatabaseStandard db = DatabaseStandard.Companion.getInstance(this);
        db.daoUser().insertUser(user);

        // Clearing the four name keys makes the migration run only once. The permission and region
        // preferences are kept, but the early return above keeps the permissions from being
        // converted again.
        UserConfigurationManager.setProperty(this, "username_set", null);
        UserConfigurationManager.setProperty(this, "plenigo_id", null);
        UserConfigurationManager.setProperty(this, "first_name", null);
        UserConfigurationManager.setProperty(this, "last_name", null);

        // Only String entries are converted, each becoming a permission with source "login". For
        // example, a legacy list of two strings and one number yields two entities.
        if (oldPermissions instanceof ArrayList<?>) {
            ArrayList<?> permissions = (ArrayList<?>) oldPermissions;
            ArrayList<EntityPermission> permissionEntities = new ArrayList<>();

            if (permissions.size() > 0) {
                for (Object permissionToConvert : permissions) {
                    if(permissionToConvert instanceof String) {
                        String permission = (String) permissionToConvert;
                        EntityPermission entity = new EntityPermission(permission, "login", null);
                        permissionEntities.add(entity);
                    }
                }
            }

            // Inserts happen only when at least one entry converted, so an empty or all-non-string
            // list writes nothing.
            if(permissionEntities.size() > 0) {
                DatabaseStandard database = DatabaseStandard.Companion.getInstance(this);

                if(database != null){
                    database.daoPermissions().insert(permissionEntities);
                }
            }
        }
    }

    /**
     * Checked in onServiceConnected before asking the service for permissions.
     */
    private boolean shouldFetchPermissions = true;
    /**
     * Set by showNeedNewLoginDialog. While true, every launch path except the dialog's own button
     * is blocked.
     */
    private boolean shouldDoNewLogin = false;

    @Override
    protected void onStart() {
        super.onStart();
        // Depends on onCreate having created splitInstallManager, which the lifecycle order
        // guarantees.
        splitInstallManager.registerListener(this);
    }

    @Override
    protected void onStop() {
        // Unregistered before super.onStop, so no install state update reaches this activity once
        // it is stopped.
        splitInstallManager.unregisterListener(this);
        super.onStop();
    }


    /**
     * Passes every check to the platform default verifier captured at construction, so its results
     * match the default hostname verification.
     */
    private class NullHostNameVerifier implements HostnameVerifier {

        private final HostnameVerifier platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

        public boolean verify(String hostname, SSLSession session) {

            return platformVerifier.verify(hostname, session);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The application-context database is used for the consent lookup below.
        DatabaseStandard db = DatabaseStandard.Companion.getInstance(getApplicationContext());

        // Window features must be requested before setContentView further down. super.onCreate is
        // only called at the end of this method, after all of the setup here.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        configureCrashReporting();
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // Moves the legacy preference login into the database before the view model's own
        // migration starts.
        migrateUserLogin();

        viewModel = new ViewModelProvider(this).get(SplashActivityRepositoryViewModel.class);
        viewModel.getNeedToNewLoginLiveData().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean needToNewLogin) {
                // A value of true shows the dialog, which sets shouldDoNewLogin and logs the user
                // out.
                if(needToNewLogin) {
                    showNeedNewLoginDialog();
                }
            }
        });

        viewModel.getMigrationDone().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable Boolean done) {

            }
        });

        // LiveData delivers its latest value to observers that are added later, so the error
        // observer registered after this call still receives errors.
        viewModel.startMigration();

        viewModel.getMigrationError().observe(this, new Observer<String>() {
            @Override
            public void onChanged(@Nullable String error) {
                if(error != null && !error.equals("")){
                }
            }
        });

        viewModel.getPermissionsFetched().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable Boolean aBoolean) {
                // One of the launch gates. Each change retries the start.
                permissionsFetched = aBoolean;
                tryStartingActivity();
            }
        });

        viewModel.getRegionAutoChangedText().observe(this, new Observer<String>() {
            @Override
            public void onChanged(@Nullable String text) {
                // A non-empty text shows a notice and blocks launching while it is open.
                // Confirming it resets the text in the view model, so the same notice is not shown
                // again, and retries the start.
                if(!text.equals("")){
                    regionAutoChangedDialogHasBeenShown = true;
                    new AlertDialog.Builder(SplashActivity.this).setTitle("Hinweis")
                            .setMessage(text)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    regionAutoChangedDialogHasBeenShown = false;
                                    viewModel.resetUserAutoChangeText();
                                    tryStartingActivity();
                                }
                            }).show();
                }
            }
        });

        // Keeps the entity with the earliest date. compareTo returns a positive number when the
        // held date is later, so it is replaced. On equal dates the first one read is kept.
        if(db != null) {
            List<EntityGDPR> entityGDPRList = db.daoGdprTable().getAllEntitiesGDPR();

            for(EntityGDPR gdpr : entityGDPRList){
                if(this.entityGDPR == null) {
                    this.entityGDPR = gdpr;
                } else {
                    int earlier = this.entityGDPR.getDate().compareTo(gdpr.getDate());

                    if(earlier > 0) {
                        this.entityGDPR = gdpr;
                    }
                }
            }
        }

        // Stays -1 if the package lookup fails, and that value then becomes part of the consent
        // key.
        int versionCode = -1;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if(this.entityGDPR != null) {
            // The key combines the consent date and the version code. For example, date D and
            // version 42 give "gpdr_D42", so a new version code looks up a new key and counts as
            // refused until accepted again.
            String gdpr_key = "gpdr_" + this.entityGDPR.getDate() + versionCode;
            // Only the exact value "accepted" counts. A missing or any other value is treated as
            // refused.
            String gdprString = viewModel.getUserConfigItem(gdpr_key) != null && viewModel.getUserConfigItem(gdpr_key).equals("accepted") ? "accepted" : "refused";

            boolean gdprAccepted = gdprString.equals("accepted");

            // Consent only switches collection on here. A refusal does not switch off anything
            // enabled earlier.
            if(gdprAccepted) {
                FirebaseMessaging.getInstance().setAutoInitEnabled(true);
                FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true);
                FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
            }
        }

        // The result arrives through the getPermissionsFetched observer above, which opens the
        // permission gate.
        viewModel.fetchPermissionsFromRemote();

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);

        boolean isTablet = AppUtils.INSTANCE.isTablet(getApplicationContext());

        // Phones are locked to portrait. Tablets keep the orientation the system chooses.
        if (!isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Must be set before onStart registers the listener and before the module request further
        // down uses it.
        splitInstallManager =
                SplitInstallManagerFactory.create(this);

        /*
         * Get the data of the intent that was used to launch the SplashActivity
         * If it was not started by an intent, intent will have no content.
         */
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        Intent intent = this.getIntent();
        Uri data = null;

        if (intent != null) {
            data = intent.getData();
        }
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // extract data from bundle and pass it to the intent for the next activity
                theUrlToTheData = extras.getString("URL", "");
                pushType = extras.getString("type", "");

                // Only a non-empty URL counts as a push. A bundle carrying just "type" leaves
                // pushReceived false.
                if (!theUrlToTheData.equals("")) {
                    pushReceived = true;
                }
            }
        }

        // Any data URI on the launching intent is treated as a magic login link, and magicLogin
        // blocks launching until it resolves.
        if(data != null) {
            magicLogin = true;

            viewModel.getUserMagicLinkStart().observe(this, new Observer<Boolean>() {
                @Override
                public void onChanged(Boolean started) {
                    // A new attempt clears any earlier success.
                    magicLoginSuccess = false;
                }
            });

            viewModel.getUserMagicLinkError().observe(this, new Observer<String>() {
                @Override
                public void onChanged(@Nullable String error) {
                    if(error != null && !error.equals("")) {
                        showMagicLoginErrorDialog(error);
                    }
                }
            });

            viewModel.getUserMagicLinkSuccess().observe(this, new Observer<Boolean>() {
                @Override
                public void onChanged(@Nullable Boolean success) {
                    // Success clears magicLogin. The permission gate is opened whether or not the
                    // link succeeded, and a failure keeps magicLogin set until the error dialog is
                    // confirmed.
                    magicLoginSuccess = success;

                    if(success) {
                        magicLogin = false;
                    }

                    permissionsFetched = true;
                    tryStartingActivity();
                }
            });

            // Online, the link runs once the config (with its magic-link URL) has arrived.
            if (AppUtils.INSTANCE.isNetworkOnline(this) && !pushReceived) {
                magicLinkUri = data;
            } else {
                // Offline or on a push launch no config will arrive through onConfigReceived, so
                // the link is executed immediately.
                viewModel.beginMagicLinkExecution(data);
            }
        }


        /*
         * Check for update on start up of app
         */
        int availableUpdateVersion = -1;
        String lastUpdateVersion = UserConfigurationManager.getProperty(this, "staged_rollout_app_version", "-1");
        int lastUpdateVersionCode = -1;

        try {
            lastUpdateVersionCode = Integer.parseInt(lastUpdateVersion);
        } catch(NumberFormatException e){}

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            availableUpdateVersion = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {

        }

        // Fetched again with the activity context to read feature flags.
        db = DatabaseStandard.Companion.getInstance(this);

        if(db != null) {
            db.daoFeatureTable();

            // With the force_update feature, an available immediate update is started.
            // updateInProgress takes the flow's boolean result and blocks launching until
            // onActivityResult reports RESULT_OK.
            if(viewModel.isFeatureEnabled("force_update")) {
                appUpdateManager = AppUpdateManagerFactory.create(this);
                appUpdateManager
                        .getAppUpdateInfo()
                        .addOnSuccessListener(
                                new OnSuccessListener<AppUpdateInfo>() {
                                    @Override
                                    public void onSuccess(AppUpdateInfo appUpdateInfo) {
                                        if (appUpdateInfo.updateAvailability()
                                                == UpdateAvailability.UPDATE_AVAILABLE
                                                // Request the update.
                                                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                                            try {
                                                updateInProgress = appUpdateManager.startUpdateFlowForResult(
                                                        appUpdateInfo,
                                                        AppUpdateType.IMMEDIATE,
                                                        SplashActivity.this,
                                                        MY_REQUEST_CODE);
                                            } catch (IntentSender.SendIntentException e) {
                                                if (e != null) {
                                                    Log.e(TAG, e.getMessage());
                                                }

                                                // If the flow cannot be started, launching is not
                                                // blocked by it.
                                                updateInProgress = false;
                                            }
                                        }

                                    }
                                });
            }

            // With the in_app_purchase_view feature, the named dynamic module is requested. The
            // returned session id lets onStateUpdate track this install.
            if(viewModel.isFeatureEnabled("in_app_purchase_view")) {
                SplitInstallRequest request =
                        SplitInstallRequest
                                .newBuilder()
                                .addModule("Kaufmodul")
                                .build();

                splitInstallManager.startInstall(request).addOnSuccessListener(new OnSuccessListener<Integer>() {
                    @Override
                    public void onSuccess(Integer integer) {
                        sessionId = integer;
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        int errorCode = ((SplitInstallException) e).getErrorCode();

                        // Only error code -1 leads to a query of the existing install sessions.
                        // Other failures are dropped.
                        if (errorCode == -1) {
                            checkForActiveDownloads();
                        }

                    }
                });
            }
        }

        /*
         * Load all of the dynamic_web_content components and put them into the NetworkUtils.
         */

        NetworkUtils.INSTANCE.setHtAccessUsername(getString(R.string.htaccess_username));
        NetworkUtils.INSTANCE.setHtAccessPassword(getString(R.string.htaccess_password));

        String theTokenString = getString(R.string.error_message_string);
        if (theTokenString != null) {
            // The token is the concatenation of two string resources.
            theTokenString += getString(R.string.error_message_string_the_second);
            NetworkUtils.INSTANCE.setTheToken(theTokenString);
        }

        final FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();

        // Resource defaults apply until a fetched config has been activated.
        config.setDefaultsAsync(R.xml.remote_config_defaults);

        // The minimum cache age is 60 * 60 = 3600 seconds, one hour. The fetch is asynchronous and
        // activates only on success, so the getBoolean call further down in this method reads the
        // previously activated values or the defaults.
        config.fetch(60 * 60)
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            config.activate();
                        }

                    }
                });
        File cacheDir;
        File base = this.getFilesDir();
        // Avoids a double slash. A files directory of "/x/files" gives "/x/files/ir-cache/".
        if (base.getAbsolutePath().endsWith("/")) {
            cacheDir = new File(base + "ir-cache/");
        } else {
            cacheDir = new File(base + "/ir-cache/");
        }

        // Applies the stored analytics preference as an opt-out flag.
        boolean analyticsAllowed = UserConfigurationManager.getGoogleAnalyticsActive(getApplicationContext());
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(getApplicationContext());
        analytics.setAppOptOut(!analyticsAllowed);

        /*
         check for old user log in
         if this is the case migrate its data to the new application structure
         */
        UserLoginRefactored oldUserLogin = AppUtils.INSTANCE.getOldUserLogin(cacheDir);

        // Migrates a legacy login found in the cache directory. Username and password hash move
        // into the user configuration, and the legacy access groups are mapped to local row ids.
        if (oldUserLogin != null) {
            oldUserLogin.clearInAppPurchases();
            String username = oldUserLogin.getUsername();
            String password = oldUserLogin.getPassword();
            ArrayList<AccessGroup> groups = oldUserLogin.getAllAccessGroups();
            UserConfigurationManager.setUsername(getApplicationContext(), username);
            UserConfigurationManager.setPasswordHash(getApplicationContext(), password);

            // The TreeSet drops duplicate ids and sorts them. For example, legacy groups "g1" and
            // "g2" matching rows with _id 3 and 7 give {"3","7"}.
            TreeSet<String> groupIds = new TreeSet<>();
            //work out the permissions
            String[] acgProjection = {"_id", "id"};
            Cursor acgCursor = getContentResolver().query(ConfigContract.AccessGroupsEntry.CONTENT_URI, acgProjection, null, null, null);
            if (acgCursor != null) {
                if (acgCursor.getCount() > 0) {
                    // The row count above is positive, so moveToFirst lands on a row and the
                    // do/while reads at least one row.
                    acgCursor.moveToFirst();

                    do {
                        String group = acgCursor.getString(acgCursor.getColumnIndex("id"));

                        // Stops at the first legacy group that matches this row's id.
                        for (AccessGroup acg : groups) {
                            if (acg.getId() != null && acg.getId().equals(group)) {
                                String groupId = acgCursor.getString(acgCursor.getColumnIndex("_id"));
                                groupIds.add(groupId);
                                break;
                            }
                        }
                    } while (acgCursor.moveToNext());
                }
                acgCursor.close();
            }

            String[] groupIdArray = groupIds.toArray(new String[groupIds.size()]);
            UserConfigurationManager.addLoginPermission(getApplicationContext(), groupIdArray);
            // Removing the legacy login file after migrating keeps this block from running on
            // later launches.
            AppUtils.INSTANCE.clearOldUserLogin(cacheDir);
        }

        ImageView splashView = findViewById(R.id.splashscreen_image_view);

        int id = R.drawable.splashscreen;

        // When the target chooser is enabled, target "AN" uses the alternative splash image.
        if (this.getResources().getBoolean(R.bool.target_chooser)) {
            String target = UserConfigurationManager.getTarget(this);

            if (target.equals("AN")) {
                id = R.drawable.splashscreen_alt;
            }
        }

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        Glide.with(this).load(id).into(splashView);

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
                .getInstance(getApplicationContext());

        // Push launches skip config loading, the alarm and the housekeeping, and go directly to
        // their target.
        if (!pushReceived) {
            if (AppUtils.INSTANCE.isNetworkOnline(this)) {
                // Registered before the bind because LocalBroadcastManager only delivers to
                // receivers registered at send time. A config broadcast sent earlier would be
                // lost.
                mBroadcastReceiver = new ConfigBroadcastReceiver(this);

                localBroadcastManager.registerReceiver(mBroadcastReceiver,
                        new IntentFilter("CONFIG_DOWNLOAD_INTENT"));

                //Starte Content Service erst, wenn Broadcast Receiver aktiv ist
                Intent serviceIntent = new Intent(SplashActivity.this, ContentService.class);
                serviceBound = bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

                if (config.getBoolean("startup_autodownload_enabled")) {
                    // The connection is asynchronous, so the binder is usually still null here and
                    // the request is left to onServiceConnected through the flag.
                    initAutoDownload();
                }
            } else {
                Uri.Builder builder = ConfigContract.BASE_URI.buildUpon();
                builder.appendEncodedPath("config");
                Uri configPath = builder.build();
                Cursor configCursor = this.getContentResolver().query(configPath, null, null, null, null);

                if (configCursor != null) {
                    // A cached config allows an offline start. regionsFetched is set directly and
                    // a delayed start is scheduled, because no config broadcast will come.
                    if (configCursor.getCount() > 0) {
                        // config exists thus we'll load the stuff from there

                        configCursor.close();
                        this.regionsFetched = true;
                        startContentActivityDelayed();
                    } else {
                        // With no cached config, the dialog's button finishes the activity.
                        showNoDataAvailableDialog();
                    }

                    // Guards against closing the cursor a second time after the branch above
                    // closed it.
                    if (!configCursor.isClosed()) {
                        configCursor.close();
                    }
                } else {
                    showNoDataAvailableDialog();
                }
            }

            // Setze Alarm, um jeden Tag das Auto Download zu starten
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());

            Intent alarmIntent = new Intent(getApplicationContext(), AlarmReceiver.class);
            // Request code 0 and the same intent are cancelled below, so each launch replaces the
            // previous alarm instead of adding one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, alarmIntent, 0);

            AppUtils.INSTANCE.cancelAlarmIfExists(getApplicationContext(), 0, alarmIntent);

            // Hour and minute are drawn at random from resource ranges, which spreads the alarm
            // times across devices.
            int hourToSet = AppUtils.INSTANCE.getRandom(getResources().getInteger(R.integer.auto_download_hour_start), getResources().getInteger(R.integer.auto_download_hour_end));
            int minutesToSet = AppUtils.INSTANCE.getRandom(getResources().getInteger(R.integer.auto_download_minute_start), getResources().getInteger(R.integer.auto_download_minute_end));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // If the current hour is at or past auto_download_hour, the alarm moves to the
                // next day. For example, with auto_download_hour 5 and a current hour of 7, 7 > 4
                // holds. Calendar is lenient by default, so day 31 + 1 rolls into the next month.
                if (calendar.get(Calendar.HOUR_OF_DAY) > getResources().getInteger(R.integer.auto_download_hour) - 1) {
                    calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 1);
                }

                calendar.set(Calendar.HOUR_OF_DAY, hourToSet);
                calendar.set(Calendar.MINUTE, minutesToSet);

                if (alarmManager != null) {
                    // Exact alarms fire once, even in idle mode on this API level. This method
                    // sets the alarm again on every non-push launch.
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (calendar.get(Calendar.HOUR_OF_DAY) > getResources().getInteger(R.integer.auto_download_hour) - 1) {
                    calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 1);
                }
                calendar.set(Calendar.HOUR_OF_DAY, hourToSet);
                calendar.set(Calendar.MINUTE, minutesToSet);

                if (alarmManager != null) {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                }
            } else {
                calendar.set(Calendar.HOUR_OF_DAY, hourToSet);
                calendar.set(Calendar.MINUTE, minutesToSet);

                if (alarmManager != null) {
                    // Before KitKat a daily repeating alarm is used, and the next-day adjustment
                    // is skipped.
                    alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
                }
            }
            getAndSaveMaxTextureSize();
            deleteOverdueIssuesAndSupplements();
        } else {
            // For "external" pushes, the first resolving activity from another package is opened
            // through that package's launch intent, carrying the URL. The loop stops after the
            // first such package even if it has no launch intent.
            if (pushType.equals("external")) {

                // create an intent for checking for an appliation that could handle the link
                Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(theUrlToTheData));
                List<ResolveInfo> launchables = getPackageManager().queryIntentActivities(web, 0);

                // find the first activity that belongs to another installed app
                for (ResolveInfo resolveInfo : launchables) {

                    // if so, create an intent and send it to the handling activity
                    if (resolveInfo != null) {

                        if (resolveInfo.activityInfo.packageName.equals(getPackageName())) continue;
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(
                                resolveInfo.activityInfo.packageName);
                        if (launchIntent != null) {
                            launchIntent.setAction(Intent.ACTION_VIEW);
                            launchIntent.setData(Uri.parse(theUrlToTheData));

                            startActivity(launchIntent);
                        }
                        break;
                    }
                }
            } else {
                // Tablets and phones get different content activities. The push URL and type are
                // passed on as extras, and the splash screen finishes.
                Class targetActivityClass = AppUtils.INSTANCE.isTablet(this) ? MainContentActivityTablet.class : MainContentActivity.class;

                //Lade den entsprechenden Inhalt

                final Intent intentToStart = new Intent(this, targetActivityClass);

                // If an URL has been passed through the MainContentActivity in the first
                // place, it will be present in this MainContentActivity's intent as a Bundle.
                // It is read out here, then passed on to the intent for the next activity.
                Bundle extras = new Bundle();
                extras.putString("URL", theUrlToTheData);
                extras.putString("type", pushType);
                intentToStart.putExtras(extras);

                // Open it and relinquish focus.
                startActivity(intentToStart);
                this.finish();
            }
        }

        // Runs on every launch path, push or not.
        initializeRefreshContentWorker();
        viewModel.registerForFirebaseMessagingSegments();
        super.onCreate(savedInstanceState);
    }

    private EntityGDPR entityGDPR = null;

    void initializeRefreshContentWorker(){
        // While the widget is active, a unique periodic job runs every 240 minutes (four hours).
        // KEEP leaves an existing schedule untouched, so repeated launches do not restart the
        // period.
        if(isWidgetActive()) {
            PeriodicWorkRequest request =
                    new PeriodicWorkRequest.Builder(RefreshContentWorker.class, 240, TimeUnit.MINUTES)
                            .addTag("widget")
                            .build();
            WorkManager.getInstance(getApplicationContext()).enqueueUniquePeriodicWork("widget", ExistingPeriodicWorkPolicy.KEEP, request);
        }
        else {
            // Without an active widget, the teaser URL is fetched once. Storing it afterwards
            // marks the fetch as done, and commit writes synchronously before continuing.
            if(!getString(R.string.widget_teaser_url).equals("")) {
                String urlToFetch = getString(R.string.widget_teaser_url);

                boolean urlNotStored = getApplicationContext().getSharedPreferences("widget_configuration", Context.MODE_PRIVATE).getString("widget_source_url", "").equals("");

                if(urlNotStored){
                    fetchJson(urlToFetch, WIDGET_DOWNLOAD_TASK, 2, 1, true);
                    SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("widget_configuration", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("widget_source_url", urlToFetch);
                    editor.commit();
                }
            }
        }
    }

    public boolean isWidgetActive() {
        // Reads the widget flag from the default shared preferences. It is false when the flag has
        // never been set.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        return sharedPref.getBoolean("widget_active", false);
    }

    /*
     * Checks if a dynamic module has been requested by the user and is still being
     * downloaded.
     */
    void checkForActiveDownloads() {
        // Requests all split-install session states asynchronously. Only a successful result is
        // iterated.
        splitInstallManager
                .getSessionStates()
                .addOnCompleteListener(
                        new com.google.android.play.core.tasks.OnCompleteListener<List<SplitInstallSessionState>>() {
                            @Override
                            public void onComplete(com.google.android.play.core.tasks.Task<List<SplitInstallSessionState>> task) {
                                if (task.isSuccessful()) {
                                    for (SplitInstallSessionState state : task.getResult()) {
                                        state.status();
                                    }
                                }
                            }
                        });
    }

    private void deleteOverdueIssuesAndSupplements() {
        // The interval is in days. The regex removes everything except '-', '?' and digits, so "14
        // days" becomes "14". An empty or non-numeric result throws, and the method returns
        // without deleting.
        String recalculateString = UserConfigurationManager.getProperty(this, "epaper_delete_interval", "");

        int result;
        try {
            result = Integer.parseInt(recalculateString.replaceAll("[^-?0-9]+", ""));
        } catch (NumberFormatException nfe) {
            return;
        }

        // 14 days gives 14 * 86,400,000 = 1,209,600,000 ms. Cache entries older than now minus
        // that amount are deleted.
        long millisToSubtract = result * 24 * 60 * 60 * 1000L;
        long beforeTime = System.currentTimeMillis() - millisToSubtract;

        DatabaseStandard db = DatabaseStandard.Companion.getInstance(this);

        if (db != null) {
            List<EntityOfflineCache> pdfsToDelete = db.daoOfflineCacheTable().getAllEntitiesOfflineCacheOlderThan(beforeTime);
            if(!pdfsToDelete.isEmpty()){
                // The view model is obtained only when there is something to delete. Entries
                // missing a URL or a region are skipped.
                ViewModelDeleteIssueOrPdf vm = ViewModelProviders.of(SplashActivity.this).get(ViewModelDeleteIssueOrPdf.class);

                for(EntityOfflineCache entityOfflineCache : pdfsToDelete){
                    if (entityOfflineCache.getOfflineUrl() != null && entityOfflineCache.getRegion() != null) {
                        vm.deleteIssueOrPdf(entityOfflineCache.getOfflineUrl(), entityOfflineCache.getRegion(), this);
                    }
                }
            }
        }
    }

    @Override
    public void onStateUpdate(SplitInstallSessionState state) {
        // a failed session with error code -9 is ignored
        if (state.status() == SplitInstallSessionStatus.FAILED && state.errorCode() == -9) {
            return;
        }
            // Updates from sessions other than the one started in onCreate are ignored.
            if (state.sessionId() == sessionId) {
                switch(state.status()) {
                    case SplitInstallSessionStatus.DOWNLOADING:
                        // download progress of the module, currently not displayed
                        int totalBytes = (int) state.totalBytesToDownload();
                        int progress = (int) state.bytesDownloaded();
                        break;

                    case SplitInstallSessionStatus.REQUIRES_USER_CONFIRMATION:
                    /*
                     This may occur when attempting to download a sufficiently large module.
                     */
                        try {
                            // The confirmation result returns through onActivityResult with
                            // MY_REQUEST_CODE.
                            splitInstallManager.startConfirmationDialogForResult(
                                    state, this, MY_REQUEST_CODE);
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }

    }

    private void showNoDataAvailableDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.dialog_offline_message_no_data))
                .setTitle(getString(R.string.dialog_offline_title))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Confirming the dialog ends the splash screen, because there is no data
                        // to show.
                        finish();
                    }
                });

        builder.show();
    }

    private void showNoValidCertificateDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the only way out is the button, which finishes the activity.
        builder.setMessage(getString(R.string.dialog_invalid_certificate))
                .setTitle(getString(R.string.dialog_offline_title)).setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });

        builder.show();
    }

    private void startContentActivityDelayed() {
        DelayedHandler delayedHandler = new DelayedHandler(this);
        // After 2500 ms DelayedHandler starts the next screen, checking only its own reduced set
        // of gates.
        delayedHandler.sendEmptyMessageDelayed(0, 2500);
    }

    // MARK: init functions
    // ---------------------------------------------------------------------------------------------

    private void initAutoDownload() {
        // When not yet connected, only the flag is set, and onServiceConnected makes the call once
        // the binder arrives.
        if (mBinder != null) {
            try {
                mBinder.startAutoDownload();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            shouldStartAutoDownload = true;
        }
    }

    /**
     * Reads one object through CustomObjectInputStream. Any type other than PdfWrapper gives null.
     * Read errors propagate as IOException or ClassNotFoundException.
     */
    private PdfWrapper deserializePdfWrapper(byte[] data) throws IOException, ClassNotFoundException {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        CustomObjectInputStream inputStream = new CustomObjectInputStream(byteArrayInputStream);
        Object deserialized = inputStream.readObject();

        if(deserialized instanceof PdfWrapper) {
            return (PdfWrapper) deserialized;
        } else {
            return null;
        }
    }

    // MARK: misc
    // ---------------------------------------------------------------------------------------------

    private Uri createNavigationUri() {
        // Reads the "navigation" URL entry. It stays empty when no row exists.
        String navigationStringToQuery = "";
        String selection = "KEY= ?";
        String[] selectionArgs = {"navigation"};
        Cursor navigationCursor = getContentResolver().query(ConfigContract.UrlEntry.CONTENT_URI,
                null, selection, selectionArgs, null);

        if (navigationCursor != null) {
            if (navigationCursor.getCount() > 0) {
                navigationCursor.moveToFirst();
                int navigationStringIndex = navigationCursor.getColumnIndex("VALUE");
                navigationStringToQuery = navigationCursor.getString(navigationStringIndex);
            }
            navigationCursor.close();
        }

        Uri baseUri;
        String baseString = "";
        // The base lookup is skipped when the navigation column held null.
        if (navigationStringToQuery != null) {
            String[] baseStringKeys = {"base"};
            selection = "KEY = ?";

            Cursor baseUrlCursor = getContentResolver().query(ConfigContract.UrlEntry.CONTENT_URI, null, selection, baseStringKeys, null);

            if (baseUrlCursor != null) {
                int stringValueIndex;
                if (baseUrlCursor.getCount() > 0) {
                    baseUrlCursor.moveToFirst();
                    stringValueIndex = baseUrlCursor.getColumnIndex("VALUE");
                    baseString = baseUrlCursor.getString(stringValueIndex);

                    // An empty base value in the table falls back to the base_url resource. With
                    // no base row at all, baseString stays empty.
                    if (baseString.equals("")) {
                        baseString = getString(R.string.base_url);
                    }
                }
                baseUrlCursor.close();
            }
        }

        baseUri = NetworkUtils.INSTANCE.buildNetworkUri(baseString, navigationStringToQuery);

        Uri.Builder builder = baseUri.buildUpon();

        String appOutputKey = getString(R.string.server_app_output_param_key);
        String appOutputString = getString(R.string.server_app_output_param_value);
        // The app-output parameter is always appended.
        builder.appendQueryParameter(appOutputKey, appOutputString);
        baseUri = builder.build();
        String titleKey = getString(R.string.app_server_request_param_key);
        String titleString = getString(R.string.app_server_request_param_value);
        // appendQueryParameter adds a duplicate if the key already exists, so the title parameter
        // is added only when the navigation URL does not already carry it.
        if (baseUri.getQueryParameter(titleKey) == null) {
            builder = baseUri.buildUpon();
            builder.appendQueryParameter(titleKey, titleString);
            baseUri = builder.build();
        }

        return baseUri;
    }

    /**
     * Update member flags and preferences to reflect the downloaded config json objects.
     * This tries to start the next activity on completion.
     */
    private void onConfigReceived() {
        Bundle bundle = new Bundle();
        bundle.putString("URL", createNavigationUri().toString());
        // Starts the navigation JSON fetch under NAVIGATION_LOADER_ID. The result is handled in
        // handleFetchedJson.
        fetchJson(createNavigationUri().toString(), NAVIGATION_LOADER_ID, 1, 0, true);

        if (magicLinkUri != null) {
            // The link waits until now because its target depends on the config that has just
            // arrived. It is cleared so it runs only once.
            viewModel.beginMagicLinkExecution(magicLinkUri);
            magicLinkUri = null;
        }

        viewModel.getRegions().observe(this, new Observer<List<EntityRegion>>() {
            @Override
            public void onChanged(@Nullable List<EntityRegion> entityRegions) {
                // Only a non-empty list opens the region gate. An empty or null list leaves
                // regionsFetched false on this path.
                if(entityRegions != null && entityRegions.size() > 0) {
                    Serializable userSelectedRegion = UserConfigurationManager.getPropertySerializable(SplashActivity.this, "user_selected_region");

                    if(userSelectedRegion instanceof RegionData) {
                        RegionData regionData = (RegionData) userSelectedRegion;

                        for(EntityRegion entityRegion : entityRegions) {
                            // Translates the legacy region key into the local region id of a user
                            // who has no region yet. Only the first match is used.
                            if(entityRegion.getIdString().equals(regionData.getRegionKey())) {
                                DatabaseStandard db = DatabaseStandard.Companion.getInstance(SplashActivity.this);

                                if(db != null) {
                                    DaoUser daoUser = db.daoUser();

                                    if(daoUser != null) {
                                        EntityUser user = daoUser.getUserPlain();

                                        if(user != null && user.getSelected_region() == null) {
                                            user.setSelected_region(entityRegion.get_id());
                                            daoUser.insertUser(user);
                                        }

                                        // The loop ends at the first matching region once the user
                                        // table is reachable, whether or not the user already had
                                        // a region.
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    regionsFetched = true;
                    tryStartingActivity();
                }
            }
        });

        // With the "UserManagement" module the regions are also fetched from the base URL.
        if (splitInstallManager.getInstalledModules().contains("UserManagement")) {
            // The regions observer above fires once fetchRegions delivers data.
            viewModel.fetchRegions();
        }

        viewModel.getNavigation();

        // Icon downloads start here, and their completion opens the icon gate.
        loadIconsWithSavedNullPath();

        RessortsManager.INSTANCE.updateRessortEntities(getApplicationContext());
        DatabaseStandard db = DatabaseStandard.Companion.getInstance(getApplicationContext());

        String regionUrl = "";

        if(db != null) {
            EntityUrl regionUrlObject =
                    db.daoUrlTable().getUrlWithKey("regions");

            if(regionUrlObject != null) {
                regionUrl = regionUrlObject.getValue();
            }
        }

        // Only absolute regions URLs are fetched. db is non-null here, because regionUrl can only
        // be set when the database was available.
        if (!"".equals(regionUrl) && regionUrl.startsWith("http")) {
            String baseUrl = getString(R.string.base_url);

            // A stored "base" entry overrides the base_url resource.
            EntityUrl baseEntityUrl = db.daoUrlTable().getUrlWithKey("base");

            if(baseEntityUrl != null){
                baseUrl = baseEntityUrl.getValue();
            }

            Uri regionUri = NetworkUtils.INSTANCE.buildNetworkUri(baseUrl, regionUrl);
            fetchRegionData(regionUri.toString());
        }

        // Retries at once in case every gate is already open, for example offline or when the
        // observers deliver synchronously.
        tryStartingActivity();
    }

    private void fetchRegionData(String regionsUrl) {

        final ViewModelRegionsLoad vm = ViewModelProviders.of(this).get(ViewModelRegionsLoad.class);
        vm.observe(this, new Observer<ArrayList<RegionData>>() {
            @Override
            public void onChanged(ArrayList<RegionData> regions) {
                // All regions are stored. With exactly one region, it becomes the user's selection
                // and its URLs are written to the database.
                if(regions != null) {
                    UserConfigurationManager.setPropertySerializable(SplashActivity.this, "all_regions", regions);

                    if(regions.size() == 1) {
                        UserConfigurationManager.setPropertySerializable(SplashActivity.this, "user_selected_region", regions.get(0));
                        AppUtils.INSTANCE.addOrReplaceRegionUrls(DatabaseStandard.Companion.getInstance(SplashActivity.this), regions.get(0));
                    }}

                // Observers are removed after the first result, so later emissions are ignored.
                ViewModelProviders.of(SplashActivity.this).get(ViewModelRegionsLoad.class).removeObservers(SplashActivity.this);
                tryStartingActivity();
            }
        });
        vm.loadRegions(regionsUrl, getString(R.string.server_preferred_request_method));
    }

    private void loadIconsWithSavedNullPath() {
        String[] iconProjections = {"_id", "name", "type"};
        // Finds icon media rows that have no local file yet.
        String selection = "path is null AND type = ?";
        String[] selectionArgs = {"icon"};
        Cursor iconsWithNullPath = getContentResolver().query(ConfigContract.MediaEntry.CONTENT_URI, iconProjections, selection, selectionArgs, null);
        String mediaUrl = null;

        if (iconsWithNullPath != null) {
            if (iconsWithNullPath.getCount() > 0) {
                String columnsForUrlPart[] = {"VALUE"};
                // Collects the "base" and "media" URL parts.
                String selectionForBaseUrl = "KEY = ? OR KEY = ?";
                String whereClauseArgs[] = {"base", "media"};
                Cursor urlParts = getContentResolver().query(ConfigContract.UrlEntry.CONTENT_URI, columnsForUrlPart, selectionForBaseUrl, whereClauseArgs, null);

                if (urlParts != null) {
                    urlParts.moveToFirst();

                    StringBuilder urlToPrepare = new StringBuilder();

                    do {
                        String mediaUrlPart = urlParts.getString(urlParts.getColumnIndex("VALUE"));

                        // A part that starts with "http" is prepended and any other part is
                        // appended, so the absolute base comes first whatever order the rows
                        // arrive in. Base B and media template M give B+M.
                        if (mediaUrlPart.startsWith("http")) {
                            urlToPrepare.insert(0, mediaUrlPart);
                        } else {
                            urlToPrepare.append(mediaUrlPart);
                        }

                    } while (urlParts.moveToNext() && !urlParts.isAfterLast());

                    urlParts.close();
                    mediaUrl = urlToPrepare.toString();

                    if (mediaUrl != null) {
                        iconsWithNullPath.moveToFirst();

                        ArrayList<Triple<Integer, String, String>> iconsToLoad = new ArrayList<>();

                        do {
                            Integer imageId = iconsWithNullPath.getInt(iconsWithNullPath.getColumnIndex("_id"));
                            String imageType = iconsWithNullPath.getString(iconsWithNullPath.getColumnIndex("type"));
                            String imageName = iconsWithNullPath.getString(iconsWithNullPath.getColumnIndex("name"));

                            // Because the query selects type "icon", {icon} is always replaced
                            // with "icon", and {ident} is replaced with the media name.
                            String replaceMediaUrl = mediaUrl.replace("{icon}", imageType);
                            replaceMediaUrl = replaceMediaUrl.replace("{ident}", imageName);

                            // Each triple holds the row id, the name and the resolved URL.
                            iconsToLoad.add(new Triple<>(imageId, imageName, replaceMediaUrl));
                            iconsWithNullPath.moveToNext();
                        } while (!iconsWithNullPath.isAfterLast());

                        ViewModelRemoteMediaJson mediaViewmodel = ViewModelProviders.of(this).get(ViewModelRemoteMediaJson.class);
                        mediaViewmodel.getData().observe(this, new Observer<ResponseObject>() {
                            @Override
                            public void onChanged(ResponseObject responseObject) {
                                if (responseObject != null) {
                                    // Only the first non-null response is used. Removing the
                                    // observer keeps the downloads from starting twice.
                                    ViewModelProviders.of(SplashActivity.this).get(ViewModelRemoteMediaJson.class).getData().removeObservers(SplashActivity.this);
                                    downloadMediaImages(responseObject);
                                }
                            }
                        });
                        mediaViewmodel.loadRemoteMediaJson(getApplicationContext().getString(R.string.server_preferred_request_method), iconsToLoad);
                        // Fallback: after 5000 ms DelayedHandler can start the next screen even if
                        // icons are still downloading.
                        DelayedHandler delayedHandler = new DelayedHandler(this);
                        delayedHandler.sendEmptyMessageDelayed(0, 5000);
                    }
                }


            } else {
                // With no icons missing, the icon gate opens at once. If the cursor itself is
                // null, the gate stays closed.
                iconDownloadFinished = true;
            }

            iconsWithNullPath.close();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == MY_REQUEST_CODE) {
            // Both the update flow and the module confirmation report here. RESULT_OK clears
            // updateInProgress and retries. Other result codes leave the flag as it is.
            if (resultCode == RESULT_OK) {
                updateInProgress = false;
                tryStartingActivity();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Set by the regions observer in onConfigReceived or by the offline cached-config path.
     */
    private boolean regionsFetched = false;

    private void tryStartingActivity() {
        enterAnim = R.anim.slide_in_from_right;
        exitAnim = R.anim.slide_out_to_left;

        // Every gate must agree: no notice dialog, no pending magic link or new login, permissions
        // fetched, regions fetched, no update running, icons finished (or the device offline) and
        // nothing launched yet.
        boolean startingAllowed = !regionAutoChangedDialogHasBeenShown && !magicLogin && this.permissionsFetched && !shouldDoNewLogin && (regionsFetched && !updateInProgress &&
                (!AppUtils.INSTANCE.isNetworkOnline(getApplicationContext())  || iconDownloadFinished) && !activityStarted);

        if (startingAllowed) {
            activityStarted = true;
            // AppUtils decides the next activity's class name, which is launched by component name
            // inside this package.
            String targetActivity = AppUtils.INSTANCE.getNextActivity(SplashActivity.class.getSimpleName(), this, viewModel);

            Intent activityIntent = new Intent();

            activityIntent.setComponent(new ComponentName(getPackageName(), targetActivity));

            startActivity(activityIntent);
            finish();
        }
    }

    // MARK: data download
    // ---------------------------------------------------------------------------------------------

    /**
     * This method will get the dynamic_web_content of the media json that is being downloaded.
     * As the dynamic_web_content are available directly from the requests, no need to check if the icons
     * have already been downloaded before.
     * Download and update the media database asynchronously.
     *
     * @param responseObject the fetched dynamic_web_content from the media url request.
     */
    private void downloadMediaImages(ResponseObject responseObject) {
        DataObjectRefactored dataObject = responseObject.getDataObject();
        String mediaUrlBase = null;
        boolean downloadStarted = false;

        if (dataObject != null) {
            ArrayList<DataObjectRefactored> children = dataObject.getChildren();

            if (children != null) {
                for (DataObjectRefactored dataObjectRefactored : children) {
                    DataObjectContentRefactored content = dataObjectRefactored.getContent();

                    if (content != null) {
                        String urlToDownload = content.getUrl();

                        if(urlToDownload != null) {

                            // Relative URLs are prefixed with the stored "base" URL, which is
                            // looked up once and reused for the remaining children.
                            if(!urlToDownload.startsWith("http")){
                                if(mediaUrlBase == null){
                                    String[] baseStringKeys = {"base"};
                                    String selection = "KEY = ?";

                                    Cursor baseUrlCursor = getContentResolver().query(ConfigContract.UrlEntry.CONTENT_URI, null, selection, baseStringKeys, null);

                                    if (baseUrlCursor != null) {
                                        if (baseUrlCursor.getCount() > 0) {
                                            baseUrlCursor.moveToFirst();
                                            int stringValueIndex = baseUrlCursor.getColumnIndex("VALUE");
                                            mediaUrlBase = baseUrlCursor.getString(stringValueIndex);
                                        }
                                        baseUrlCursor.close();
                                    }
                                }

                                urlToDownload = mediaUrlBase + urlToDownload;
                            }

                            // Adds the ".png" extension when missing. A relative "icons/home"
                            // becomes base + "icons/home.png".
                            if(!urlToDownload.endsWith(".png")){
                                urlToDownload += ".png";
                            }

                            Integer type = dataObjectRefactored.getType();
                            // Counted before each load so that IconDownloadHandler can tell when
                            // the last download has finished.
                            iconsToDownload++;

                            if(!downloadStarted) {
                                downloadStarted = true;
                            }

                            ImageLoader.loadBitmapFromRemote(urlToDownload, getString(R.string.server_preferred_request_method), this.getFilesDir().getAbsolutePath(), type, new IconDownloadHandler(this));
                        }
                    }
                }
            }
        }

        // With no download started, the icon gate opens now. Otherwise it stays closed until the
        // counter returns to zero.
        iconDownloadFinished = !downloadStarted;
        tryStartingActivity();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        // Releases the config receiver registered in onCreate.
        localBroadcastManager.unregisterReceiver(mBroadcastReceiver);
        // The binding stays until it is released, whether or not the service is connected now.
        if (serviceBound) {
            unbindService(mServiceConnection);
        }
        super.onDestroy();
    }

    // MARK: handlers
    // ---------------------------------------------------------------------------------------------

    private void onConfigError(int code) {
        // Any non-200 code continues with the locally stored config, as if the download had
        // succeeded. For example, a 500 leads to onConfigReceived and a 200 does nothing here.
        if (code != HttpURLConnection.HTTP_OK) {
            onConfigReceived();
        }
    }

    @Override
    protected void handleFetchedJson(String responseBody, int taskId, int responseType, Object jsonResponse) {
        // While any of these conditions holds, the fetched JSON is not used, and the push URL is
        // offered to another installed app. The first resolving activity from a foreign package is
        // launched.
        if (pushReceived || !permissionsFetched || regionAutoChangedDialogHasBeenShown || magicLogin || shouldDoNewLogin) {
            // create an intent for checking for an applicantion that could handle the link
            Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(theUrlToTheData));
            List<ResolveInfo> launchables = getPackageManager().queryIntentActivities(web, 0);

            // find the first activity that belongs to another installed app
            for (ResolveInfo resolveInfo : launchables) {

                // if so, create an intent and send it to the handling activity
                if (resolveInfo != null) {

                    if (resolveInfo.activityInfo.packageName.equals(getPackageName())) continue;
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(
                            resolveInfo.activityInfo.packageName);
                    if (launchIntent != null) {
                        launchIntent.setAction(Intent.ACTION_VIEW);
                        launchIntent.setData(Uri.parse(theUrlToTheData));

                        startActivity(launchIntent);
                    }
                    break;
                }
            }
        } else {
            // This path checks only the icon and started flags. It does not wait for regions or a
            // running update.
            if (iconDownloadFinished && !activityStarted) {
                activityStarted = true;
                String targetActivity = AppUtils.INSTANCE.getNextActivity(SplashActivity.class.getSimpleName(), this, viewModel);

                Intent activityIntent = new Intent();

                activityIntent.setComponent(new ComponentName(getPackageName(), targetActivity));

                startActivity(activityIntent);
                finish();
            }
        }
    }

    // MARK: inner classes
    // ---------------------------------------------------------------------------------------------

    /**
     * A basic handler class to receive the BaseActivity class and pass on the downloaded bitmaps
     */
    static class IconDownloadHandler extends Handler {
        /**
         * Held weakly so that pending downloads do not keep a finished activity alive.
         */
        private WeakReference<SplashActivity> parent;

        IconDownloadHandler(SplashActivity activity) {
            parent = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if(parent.get() != null) {
                // Each message counts as one finished download, whether or not it carries a path.
                parent.get().iconsToDownload--;
                Bundle data = msg.getData();

                if (data != null) {
                    String localPath = data.getString("localpath");
                    Integer localViewId = data.getInt("view_id");
                    // getInt returns 0 for a missing key, so 0 means no view id was supplied.
                    if (localPath != null && localViewId != 0) {
                        ContentValues cValues = new ContentValues();
                        // Stores the local path on the media row, so the next launch's null-path
                        // query no longer picks this icon.
                        cValues.put("path", localPath);
                        String whereClause = "_id = ?";
                        Uri contentPath = ConfigContract.MediaEntry.CONTENT_URI;
                        String[] arguments = {localViewId.toString()};

                        try {
                            parent.get().getContentResolver().update(contentPath, cValues, whereClause, arguments);
                        }catch (IllegalArgumentException e){
                            e.printStackTrace();
                        }
                    }
                }

                // The last outstanding download opens the icon gate and retries the start.
                if(parent.get().iconsToDownload == 0){
                    parent.get().iconDownloadFinished = true;
                    parent.get().tryStartingActivity();
                }
            }
        }
    }

    static class ConfigBroadcastReceiver extends BroadcastReceiver {
        /**
         * Held weakly so that the registered receiver does not keep the activity alive.
         */
        private WeakReference<SplashActivity> parent;

        public ConfigBroadcastReceiver(SplashActivity activity) {
            parent = new WeakReference<>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action != null) {
                if (action.equals("CONFIG_DOWNLOAD_INTENT")) {
                    Bundle bundle = intent.getExtras();
                    String intentBundleKey = "CONFIG_DOWNLOAD_STATUS";

                    if (bundle != null) {
                        String configDownloadStatus = bundle.getString(intentBundleKey);

                        if (configDownloadStatus != null) {

                            SplashActivity activity = parent.get();

                            switch (configDownloadStatus) {
                                // A successful download and an unchanged config both continue with
                                // onConfigReceived.
                                case "CONFIG_NO_UPDATE":
                                case "CONFIG_SUCCESS": {
                                    if(activity != null) activity.onConfigReceived();
                                    break;
                                }

                                case "CONFIG_ERROR": {
                                    // A missing code reads as -1 and is ignored, as is 417. For
                                    // example, a 404 goes to onConfigError, while a 417 leaves the
                                    // splash screen waiting for the other paths.
                                    int errorCode = bundle.getInt("CONFIG_ERROR", -1);
                                    if (errorCode > -1) {
                                        if (errorCode != 417) {
                                            if(activity != null) activity.onConfigError(errorCode);
                                        }
                                    }
                                    break;
                                }

                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Set by the permissions observer and by the magic-link success observer.
     */
    private boolean permissionsFetched = false;
    private SplashActivityRepositoryViewModel viewModel = null;

    /**
     * True while the region-change notice is open. It blocks every launch path.
     */
    private boolean regionAutoChangedDialogHasBeenShown = false;

    private void showNeedNewLoginDialog() {
        // Set before the dialog appears, so that no other path launches while it is open.
        shouldDoNewLogin = true;

        new AlertDialog.Builder(this).setTitle(getString(R.string.new_login_required_title))
                .setMessage(getString(R.string.new_login_required_message))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent startLoginActivityIntent = new Intent();
                        startLoginActivityIntent.setComponent(new ComponentName(getPackageName(), AppUtils.INSTANCE.getNextActivity(SplashActivity.class.getSimpleName(), SplashActivity.this, viewModel)));
                        Bundle extras = new Bundle();
                        // The "status_login" extra tells the next activity to show the login.
                        extras.putString("activity_status", "status_login");
                        startLoginActivityIntent.putExtras(extras);
                        startActivity(startLoginActivityIntent);
                        SplashActivity.this.finish();
                    }
                }).show();

        // Logs out when the dialog is shown, not when it is confirmed.
        viewModel.logout();
    }

    private void showMagicLoginErrorDialog(String error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.error_default_title));
        builder.setMessage(error);
        builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
            // Confirming clears the magic-link gate so the normal start can go ahead. The other
            // gates still apply.
            this.magicLogin = false;
            dialog.dismiss();
            tryStartingActivity();
        });

        builder.show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        final AppUpdateManager updateManager = AppUpdateManagerFactory.create(this);
        updateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                // Resumes an immediate update that is already in progress, independent of the
                // force_update feature flag.
                if(appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    try {
                        updateInProgress = updateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, SplashActivity.this, MY_REQUEST_CODE);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Starts the next screen after a delay. It only checks the dialog, new-login, magic-link and
     * permission gates and the started flag, so it can fire while regions, icons or an update are still
     * outstanding.
     */
    static class DelayedHandler extends Handler {

        /**
         * Held weakly so that a pending delayed message does not keep a finished activity alive.
         */
        private WeakReference<SplashActivity> parent;

        DelayedHandler(SplashActivity activity) {
            parent = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            SplashActivity activity = parent.get();
            if(activity != null) {
                if (activity.regionAutoChangedDialogHasBeenShown || activity.activityStarted || !activity.permissionsFetched || activity.magicLogin || activity.shouldDoNewLogin){
                    return;
                }

                // Marked before launching, so the remaining launch paths do nothing.
                activity.activityStarted = true;

                String targetActivity = AppUtils.INSTANCE.getNextActivity(SplashActivity.class.getSimpleName(), activity, activity.viewModel);

                Intent activityIntent = new Intent();

                activityIntent.setComponent(new ComponentName(activity.getPackageName(), targetActivity));

                activity.startActivity(activityIntent);
                activity.finish();
            }
        }
    }

    /**
     * This method will check for the base texture size and ensure that a preference has been set
     * with this value.
     */
    private void getAndSaveMaxTextureSize() {
        SharedPreferences preferences = getSharedPreferences("texture", Context.MODE_PRIVATE);

        // The value is cached as a string under "texture_max_size", so the GL query runs only
        // until a value has been stored.
        String maxSize = preferences.getString("texture_max_size", "");

        if ("".equals(maxSize)) {

            // glGetIntegerv needs a current context, so an off-screen 64 x 64 pbuffer surface with
            // a client-version-1 context is made current for the query.
            EGL10 egl = (EGL10) EGLContext.getEGL();
            EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

            int[] version = new int[2];
            egl.eglInitialize(display, version);

            int[] totalConfigurations = new int[1];
            // RGB color buffer, level 0, pbuffer surface
            int[] configurationSpec = new int[]{EGL10.EGL_COLOR_BUFFER_TYPE, EGL10.EGL_RGB_BUFFER, EGL10.EGL_LEVEL, 0, EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT, EGL10.EGL_NONE};
            EGLConfig[] configurations = new EGLConfig[1];

            egl.eglChooseConfig(display, configurationSpec, configurations, 1, totalConfigurations);

            EGLConfig config = configurations[0];

            EGLSurface surface = egl.eglCreatePbufferSurface(display, config, new int[]{EGL10.EGL_WIDTH, 64, EGL10.EGL_HEIGHT, 64, EGL10.EGL_NONE});
            EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 1, EGL10.EGL_NONE});
            egl.eglMakeCurrent(display, surface, surface, context);

            int[] buffer = new int[1];
            GLES10.glGetIntegerv( GLES10.GL_MAX_TEXTURE_SIZE, buffer, 0);

            // Releases the context and tears down the surface, the context and the display after
            // the query.
            egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            egl.eglDestroySurface(display, surface);
            egl.eglDestroyContext(display, context);
            egl.eglTerminate(display);

            // A result of 0 is not stored, so the query runs again on the next launch.
            if(buffer[0] != 0) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("texture_max_size", String.valueOf(buffer[0])).apply();
            }
        }
    }

    private void configureCrashReporting() {

    }

    private void migrateCacheToFilesDir() {

    }

    private void trustAllHosts() {

        // Changes the process-wide defaults, so every later HttpsURLConnection uses this verifier
        // and socket factory. With null key and trust managers, init uses the platform defaults.
        try {
            HttpsURLConnection.setDefaultHostnameVerifier(new NullHostNameVerifier());
            SSLContext sslContext = SSLContext.getInstance( "TLS" );
            sslContext.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }
}
