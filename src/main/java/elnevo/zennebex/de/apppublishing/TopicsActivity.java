/*
 * Lists push topics from remote config and lets the user subscribe to or unsubscribe from each one
 * as a Firebase Messaging topic named "manual_" plus the topic id. onCreate loads the saved active
 * and inactive topic sets from the private "topicsPreferences" store and picks a phone or tablet
 * layout. It then checks whether system notifications are enabled and builds the adapter from the
 * remote topics, the saved active set and that flag. A tap goes through onItemClicked to
 * toggleSubscriptionState, which changes the row, the Firebase subscription and the stored sets
 * together.
 */
package elnevo.zennebex.de.apppublishing;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import elnevo.zennebex.de.apppublishing.fragments.CustomDialogFragment;
import elnevo.zennebex.de.apppublishing.utils.AppUtils;
import elnevo.zennebex.de.apppublishing.utils.FirebaseRemoteConfigManager;
import elnevo.zennebex.de.apppublishing.utils.ItemClickSupport;
import elnevo.zennebex.de.apppublishing.utils.TrackingManager;
import elnevo.zennebex.de.apppublishing.utils.viewModel.TopicsActivityViewModel;
import elnevo.zennebex.de.apppublishing.viewholder.TopicsViewHolder;
import elnevo.zennebex.de.apppublishing.viewholder.adapters.TopicsActivityAdapter;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

public class TopicsActivity extends BaseActivity implements ItemClickSupport.OnItemClickListener {
    /**
     * Opened in onCreate; the editor is created lazily on the first toggle and reused for later
     * writes.
     */
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    /**
     * Working copies of the stored sets; toggleSubscriptionState moves a topic id out of one set
     * whenever it adds it to the other.
     */
    Set<String> savedActiveStates = new HashSet<>();
    Set<String> savedInactiveStates = new HashSet<>();

    /**
     * User config key read and written through the view model; an empty value means the default
     * topics have not been applied yet.
     */
    private final String DEFAULTS_HAS_BEEN_SET = "topics_defaults_has_been_set";

    private TopicsActivityViewModel viewModel = null;
    private static final String TAG = "TopicsActivity";
    /**
     * Set once in onCreate; while false, onItemClicked ignores every tap.
     */
    private boolean notificationsActivated; //flags if global notifications are activated

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Phones keep a fixed orientation that ignores the sensor, while tablets use their own
        // layout and keep rotating.
        if (!AppUtils.INSTANCE.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
            setContentView(R.layout.topics_activity);
        } else {
            setContentView(R.layout.topics_activity_tablet);
        }

        viewModel = new ViewModelProvider(this).get(TopicsActivityViewModel.class);

        sharedPreferences = getSharedPreferences("topicsPreferences",MODE_PRIVATE);
        // Copied into the fields so the sets can be changed and written back under the same keys.
        savedActiveStates.addAll(sharedPreferences.getStringSet("savedActiveManualTopics", new HashSet<String>()));
        savedInactiveStates.addAll(sharedPreferences.getStringSet("savedInactiveManualTopics", new HashSet<String>()));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        AppUtils.INSTANCE.colorizeToolbar(toolbar, R.color.toolbar_icon_color, this, null);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        String default_topics_hasset=viewModel.getUserConfigItem(DEFAULTS_HAS_BEEN_SET);

        String title = getString(R.string.settings_topics_label);
        if(title != null) {
            setToolbarTitle(title);
        }
        RecyclerView rv_categories;
        rv_categories = findViewById(R.id.topicsRecyclerView);

        rv_categories.setLayoutManager(new LinearLayoutManager(this));

        // Refresh the topics data from the remote config
        FirebaseRemoteConfigManager.fetchTopicsJSON();
        // This array is the topic list handed to the adapter below.
        JSONArray topicsArray = FirebaseRemoteConfigManager.getPushTopicsJSONArrayFromConfig();


        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);

        // With notifications off, a dialog explains this and the flag is passed to the adapter, so
        // the rows cannot be toggled.
        if(!notificationManagerCompat.areNotificationsEnabled()) {
            Bundle args_messaging_disabled = new Bundle();
            args_messaging_disabled.putString("title", getString(R.string.topics_no_push_dialog_fragment_title));
            args_messaging_disabled.putString("message", getString(R.string.topics_no_push_dialog_fragment_message));
            args_messaging_disabled.putString("neutral_button",getString(R.string.topics_no_push_dialog_fragment_neutral_button_text));

            CustomDialogFragment.newInstance(args_messaging_disabled).show(getSupportFragmentManager(), "topics");
            notificationsActivated=false;
        } else {
            notificationsActivated=true;
        }
        TopicsActivityAdapter topicsAdapter = new TopicsActivityAdapter(topicsArray,savedActiveStates,notificationsActivated,getApplication());
        rv_categories.setItemAnimator(new DefaultItemAnimator());
        // First launch only: the adapter turns on its default topics, and storing "true" stops
        // this from running again on later launches.
        if(default_topics_hasset.equals("")) {
            topicsAdapter.setDefaultsActive();
            viewModel.addUserConfigItem(DEFAULTS_HAS_BEEN_SET,"true");
        }
        rv_categories.setAdapter(topicsAdapter);

        // Routes row taps to onItemClicked.
        ItemClickSupport.addTo(rv_categories).setOnItemClickListener(this);
    }


    @Override
    public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                // selected item
        if(!notificationsActivated) {
            return;
        }
        // Rows without a switch, such as non-toggleable entries, are ignored.
        TopicsViewHolder holder = (TopicsViewHolder)recyclerView.getChildViewHolder(v);
        if(!holder.hasSwitch())
            return;
        toggleSubscriptionState(holder);

    }

    /**
     * changeState flips the row and returns the new state. For a topic id "sport" switched on,
     * this subscribes to "manual_sport", adds "sport" to the active set and removes it from the
     * inactive set. Switching it off does the reverse. A holder with a null id only flips
     * visually, with no subscription change or stored data.
     */
    public void toggleSubscriptionState(TopicsViewHolder holder) {
        Log.d("JOJO","JOOOOO:");
        String name = holder.getId();
        if(editor == null) {
            editor = sharedPreferences.edit();
        }
        if(name != null) {
            boolean subscribed = holder.changeState();
            if(subscribed) {
                FirebaseMessaging.getInstance().subscribeToTopic("manual_"+name);
                savedActiveStates.add(name);
                editor.putStringSet("savedActiveManualTopics",savedActiveStates);
                if(savedInactiveStates.contains(name)) {
                    savedInactiveStates.remove(name);
                    editor.putStringSet("savedInactiveManualTopics",savedInactiveStates);
                }
            } else {
                FirebaseMessaging.getInstance().unsubscribeFromTopic("manual_"+name);
                savedInactiveStates.add(name);
                editor.putStringSet("savedInactiveManualTopics",savedInactiveStates);
                if(savedActiveStates.contains(name)) {
                    savedActiveStates.remove(name);
                    editor.putStringSet("savedActiveManualTopics",savedActiveStates);
                }
            }
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply();
        } else {
            holder.changeState();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;
        // Only the toolbar's up arrow is handled; any other item returns false so other handlers
        // may take it.
        switch (item.getItemId()) {
            case android.R.id.home:
                TrackingManager.getInstance().trackEventNew(this,"navbar","click_left_item","navbar_back",0);
                onBackPressed();
                res = true;
        }
        return res;
    }

    @Override
    public void onBackPressed() {
        // The slide animation is set right after finish so that it applies to this activity's
        // exit.
        finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }
}
