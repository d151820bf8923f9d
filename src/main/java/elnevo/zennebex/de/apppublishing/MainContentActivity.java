package elnevo.zennebex.de.apppublishing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;

import elnevo.zennebex.de.apppublishing.adapter.MainNavigationAdapter;
import elnevo.zennebex.de.apppublishing.adapter.MainNavigationItem;
import elnevo.zennebex.de.apppublishing.dagger.DaggerWrapper;
import elnevo.zennebex.de.apppublishing.fragments.WebViewFragment;
import elnevo.zennebex.de.apppublishing.utils.ClickListener;
import elnevo.zennebex.de.apppublishing.utils.ItemClickSupport;
import elnevo.zennebex.de.apppublishing.utils.NetworkUtils;

import pridano.zennebex.de.datalibrary.Repository;
import pridano.zennebex.de.datalibrary.data.DataObjectMetaRefactored;
import pridano.zennebex.de.datalibrary.data.DataObjectRefactored;
import pridano.zennebex.de.datalibrary.data.ResponseObject;
import pridano.zennebex.de.datalibrary.database.standard.DatabaseStandard;
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityContent;
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityUrl;
import pridano.zennebex.de.datalibrary.parser.JSONParser;

import java.util.ArrayList;

import kotlin.Unit;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;

/**
 * The main screen: the navigation list (MainNavigationAdapter with the stored navigation JSON and
 * the installed Play Core modules) and a content area showing a WebViewFragment, for the "URL"
 * extra or, without one, the selected navigation item, with the navigation's pages to swipe through.
 */
public class MainContentActivity extends BaseActivity implements ClickListener {

    private static final int SETTINGS_VIEW_TYPE = 13;
    private static final int LOGOUT_VIEW_TYPE = 14;

    private MainNavigationAdapter navigationAdapter;
    private ResponseObject navigation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentLayout());

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        RecyclerView navigationList = findViewById(R.id.navigation_recycler_view);
        navigationList.setLayoutManager(new LinearLayoutManager(this));
        navigationAdapter = new MainNavigationAdapter();
        navigationAdapter.setOnClickListener(this);
        // Module rows join the list with the next setData.
        navigationAdapter.setInstalledModules(SplitInstallManagerFactory.create(this).getInstalledModules());
        navigation = loadStoredNavigation();
        navigationAdapter.setData(navigation);
        navigationList.setAdapter(navigationAdapter);
        ItemClickSupport.addTo(navigationList).setOnItemClickListener(navigationAdapter);

        if (savedInstanceState == null) {
            String url = getIntent().getStringExtra("URL");
            if (url != null && !url.equals("")) {
                navigationAdapter.highlightUrl(url);
                showContent(url);
            } else {
                MainNavigationItem item = firstItemWithUrl();
                if (item != null) {
                    navigationAdapter.highlightUrl(item.getUrl());
                    showContent(item.getUrl());
                }
            }
        }
    }

    /**
     * Rebinds the navigation rows, so that the region row shows a region picked meanwhile.
     */
    @Override
    protected void onResume() {
        super.onResume();
        navigationAdapter.notifyDataSetChanged();
    }

    protected int getContentLayout() {
        return R.layout.activity_main_content;
    }

    /**
     * The selected row (the first after weather and search) or, when that opens nothing, the
     * first row below it with a URL.
     */
    private MainNavigationItem firstItemWithUrl() {
        MainNavigationItem item;
        for (int position = 2; (item = navigationAdapter.getVisibleItemAtPosition(position)) != null; position++) {
            if (item.getUrl() != null && !item.getUrl().equals("")) {
                return item;
            }
        }
        return null;
    }

    private void showContent(String url) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, WebViewFragment.Companion.newInstance(absoluteUrl(url),
                        pageUrls(navigation != null ? navigation.getDataObject() : null, new ArrayList<>())))
                .commit();
    }

    /**
     * Adds the URLs of the pages below parent in the drawer's order: active Android items with a
     * URL, each head's children in its place.
     */
    private ArrayList<String> pageUrls(DataObjectRefactored parent, ArrayList<String> urls) {
        if (parent != null && parent.getChildren() != null) {
            for (DataObjectRefactored item : parent.getChildren()) {
                DataObjectMetaRefactored meta = item.getMeta();
                if (item.getContent() == null || (meta != null && (!meta.isActive()
                        || (meta.getOs_target() != null && !meta.getOs_target().equals("android"))))) {
                    continue;
                }
                if (item.getType() == 1) {
                    pageUrls(item, urls);
                } else if (meta != null && meta.getUrl() != null && !meta.getUrl().equals("")) {
                    urls.add(absoluteUrl(meta.getUrl()));
                }
            }
        }
        return urls;
    }

    @Override
    public void onClick(MainNavigationItem item) {
        if (item.getViewType() == LOGOUT_VIEW_TYPE) {
            logout();
        } else if (item.getViewType() == SETTINGS_VIEW_TYPE) {
            startActivity(new Intent(this, TopicsActivity.class));
        } else if (item.getUrl() != null && !item.getUrl().equals("")) {
            showContent(item.getUrl());
        }
    }

    /**
     * Opens the stored "searchUrl" with the URL-encoded query appended.
     */
    @Override
    public void onSearch(String query) {
        String searchUrl = storedUrl("searchUrl");
        if (searchUrl != null && !searchUrl.equals("")) {
            showContent(searchUrl + query);
        }
    }

    @Override
    public void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Logs the user out in the background, then rebuilds the navigation, so that the user row
     * shows the logged-out state.
     */
    private void logout() {
        final Repository repository = DaggerWrapper.getComponent(getApplication()).repository();
        final String authToken = NetworkUtils.INSTANCE.getTheToken();
        BuildersKt.launch(GlobalScope.INSTANCE, Dispatchers.getIO(), CoroutineStart.DEFAULT,
                (scope, continuation) -> repository.logout(authToken, continuation))
                .invokeOnCompletion(cause -> {
                    runOnUiThread(() -> navigationAdapter.setData(loadStoredNavigation()));
                    return Unit.INSTANCE;
                });
    }

    /**
     * The navigation JSON that the splash screen fetched (stored under its request URL, see
     * navigationRequestUrl), else the one Repository.getNavigationJson stored; null without any.
     */
    private ResponseObject loadStoredNavigation() {
        String navigation = storedUrl("navigation");
        if (navigation == null) {
            return null;
        }
        DatabaseStandard db = DatabaseStandard.Companion.getInstance(this);
        EntityContent content = db.daoContentTable().getOneEntityContentWithRequestUrl(navigationRequestUrl(navigation));
        if (content == null) {
            content = db.daoContentTable().getOneEntityContentWithRequestUrl(absoluteUrl(navigation));
        }
        return (content != null) ? JSONParser.INSTANCE.transformJsonToDataObject(content.getJson()) : null;
    }

    /**
     * The navigation URL as the splash screen requests it: joined to the stored base, with the
     * app output parameter and, unless present, the title parameter.
     */
    private String navigationRequestUrl(String navigation) {
        String base = storedUrl("base");
        if (base == null) {
            base = "";
        } else if (base.equals("")) {
            base = getString(R.string.base_url);
        }
        Uri uri = NetworkUtils.INSTANCE.buildNetworkUri(base, navigation).buildUpon()
                .appendQueryParameter(getString(R.string.server_app_output_param_key), getString(R.string.server_app_output_param_value))
                .build();
        if (uri.getQueryParameter(getString(R.string.app_server_request_param_key)) == null) {
            uri = uri.buildUpon().appendQueryParameter(getString(R.string.app_server_request_param_key), getString(R.string.app_server_request_param_value)).build();
        }
        return uri.toString();
    }

    /**
     * An absolute URL as is, a relative one joined to the stored "base" URL (or the app's).
     */
    private String absoluteUrl(String url) {
        String base = storedUrl("base");
        if (base == null || base.equals("")) {
            base = getString(R.string.base_url);
        }
        return NetworkUtils.INSTANCE.buildNetworkUri(base, url).toString();
    }

    private String storedUrl(String key) {
        EntityUrl entityUrl = DatabaseStandard.Companion.getInstance(this).daoUrlTable().getUrlWithKey(key);
        return (entityUrl != null) ? entityUrl.getValue() : null;
    }
}
