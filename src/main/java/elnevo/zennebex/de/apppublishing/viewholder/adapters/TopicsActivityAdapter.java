package elnevo.zennebex.de.apppublishing.viewholder.adapters;

import android.app.Application;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.FirebaseMessaging;

import elnevo.zennebex.de.apppublishing.R;
import elnevo.zennebex.de.apppublishing.viewholder.TopicsViewHolder;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the push topics of the remote config, one row each. A topic is an object with "title",
 * an optional "id" (the topic is "manual_" + id), "default" (subscribed on the first visit) and
 * "header" (a heading row without a switch). A row's switch is on when its id is in the given set
 * of active topics, the same set the activity keeps up to date, and only usable while
 * notifications are activated.
 */
public class TopicsActivityAdapter extends RecyclerView.Adapter<TopicsViewHolder> {

    private final JSONArray topics;
    private final Set<String> activeTopics;
    private final boolean notificationsActivated;
    private final Application application;

    public TopicsActivityAdapter(JSONArray topics, Set<String> activeTopics, boolean notificationsActivated, Application application) {
        this.topics = (topics != null) ? topics : new JSONArray();
        this.activeTopics = activeTopics;
        this.notificationsActivated = notificationsActivated;
        this.application = application;
    }

    /**
     * Subscribes every topic marked "default" and stores it as active, as a switch tap would.
     */
    public void setDefaultsActive() {
        for (int i = 0; i < topics.length(); i++) {
            JSONObject topic = topics.optJSONObject(i);
            String id = (topic != null) ? topic.optString("id", "") : "";
            if (!id.equals("") && topic.optBoolean("default", false) && !topic.optBoolean("header", false)) {
                activeTopics.add(id);
                FirebaseMessaging.getInstance().subscribeToTopic("manual_" + id);
            }
        }
        application.getSharedPreferences("topicsPreferences", Context.MODE_PRIVATE).edit()
                .putStringSet("savedActiveManualTopics", new HashSet<>(activeTopics)).apply();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public TopicsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new TopicsViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.topics_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull TopicsViewHolder holder, int position) {
        JSONObject topic = topics.optJSONObject(position);
        if (topic == null) {
            topic = new JSONObject();
        }
        String id = topic.has("id") ? topic.optString("id") : null;
        holder.bind(id, topic.optString("title", ""), !topic.optBoolean("header", false),
                id != null && activeTopics.contains(id), notificationsActivated);
    }

    @Override
    public int getItemCount() {
        return topics.length();
    }
}
