/*
 * Shows the regions stored by Repository in a list and lets the user pick one. The list is filled
 * from storage first. ViewModelRegionsLoad then loads the regions URL, and when it reports, the
 * list is reread from storage rather than taken from the loaded data. The activity's regions list
 * is shared with RegionAdapter, so every refill ends with notifyDataSetChanged. A tap stores the
 * region twice, as the repository's selected id and as a serialized user property, and then closes
 * the picker.
 */
package elnevo.zennebex.de.apppublishing;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import elnevo.zennebex.de.apppublishing.dagger.DaggerWrapper;
import elnevo.zennebex.de.apppublishing.utils.AppUtils;
import elnevo.zennebex.de.apppublishing.utils.ItemClickSupport;
import elnevo.zennebex.de.apppublishing.utils.NetworkUtils;
import elnevo.zennebex.de.apppublishing.utils.UserConfigurationManager;
import elnevo.zennebex.de.apppublishing.utils.viewModel.ViewModelRegionsLoad;

import pridano.zennebex.de.datalibrary.Repository;
import pridano.zennebex.de.datalibrary.data.RegionData;
import pridano.zennebex.de.datalibrary.database.standard.DatabaseStandard;
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityRegion;
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityUrl;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the stored regions, refreshed from the "regions" URL. A tap selects the region for the
 * user (also as user_selected_region), then starts the next activity, or only closes when the extra
 * "should_start_next_activity" is false.
 */
public class RegionPickerActivity extends BaseActivity implements ItemClickSupport.OnItemClickListener {

    private Repository repository;
    /**
     * Shared with RegionAdapter; positions in the adapter are indexes into this list.
     */
    private final List<EntityRegion> regions = new ArrayList<>();
    private RegionAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_region_picker);
        // Must be set before showStoredRegions below, which reads the regions through it.
        repository = DaggerWrapper.getComponent(getApplication()).repository();

        RecyclerView regionList = findViewById(R.id.region_recycler_view);
        regionList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RegionAdapter();
        regionList.setAdapter(adapter);
        ItemClickSupport.addTo(regionList).setOnItemClickListener(this);
        // The stored regions show at once, even without a regions URL or a network.
        showStoredRegions();

        String regionsUrl = regionsUrl();
        // Without a usable regions URL no load starts, and only the stored list is shown.
        if (regionsUrl != null) {
            ViewModelRegionsLoad viewModel = ViewModelProviders.of(this).get(ViewModelRegionsLoad.class);
            viewModel.observe(this, new Observer<ArrayList<RegionData>>() {
                @Override
                public void onChanged(ArrayList<RegionData> regionData) {
                    // the loaded regions are stored; the list shows the stored ones
                    showStoredRegions();
                }
            });
            // The request method comes from resources. Results reach the list only through the
            // observer above.
            viewModel.loadRegions(regionsUrl, getString(R.string.server_preferred_request_method));
        }
    }

    private void showStoredRegions() {
        // Clearing and refilling keeps the same list object that the adapter reads.
        regions.clear();
        regions.addAll(repository.getRegionsPlain());
        adapter.notifyDataSetChanged();
    }

    /**
     * The stored "regions" URL, joined to the stored "base" URL when relative; null without one.
     */
    private String regionsUrl() {
        DatabaseStandard db = DatabaseStandard.Companion.getInstance(this);
        EntityUrl regionsUrl = db.daoUrlTable().getUrlWithKey("regions");
        if (regionsUrl == null || regionsUrl.getValue().equals("")) {
            return null;
        }
        EntityUrl baseUrl = db.daoUrlTable().getUrlWithKey("base");
        // Example: no base row, or a base row with an empty value, both fall back to
        // R.string.base_url.
        String base = (baseUrl != null && !baseUrl.getValue().equals("")) ? baseUrl.getValue() : getString(R.string.base_url);
        return NetworkUtils.INSTANCE.buildNetworkUri(base, regionsUrl.getValue()).toString();
    }

    @Override
    public void onItemClicked(RecyclerView recyclerView, int position, View v) {
        // position indexes regions, which matches the rows the adapter bound.
        repository.setUserSelectedRegioId(regions.get(position).get_id());
        // the article requests read the chosen region from here
        UserConfigurationManager.setPropertySerializable(this, "user_selected_region", ViewModelRegionsLoad.regionData(regions.get(position)));
        // A missing extra counts as true, so the next activity starts by default.
        if (getIntent().getBooleanExtra("should_start_next_activity", true)) {
            Intent activityIntent = new Intent();
            activityIntent.setComponent(new ComponentName(getPackageName(),
                    AppUtils.INSTANCE.getNextActivity(RegionPickerActivity.class.getSimpleName(), this, null)));
            startActivity(activityIntent);
        }
        // Runs in both cases, so the picker does not stay on the back stack.
        finish();
    }

    private class RegionAdapter extends RecyclerView.Adapter<RegionViewHolder> {
        @NonNull
        @Override
        public RegionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RegionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.region_picker_row, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RegionViewHolder holder, int position) {
            // The label and sub label come straight from the stored region at this position.
            holder.label.setText(regions.get(position).getLabel());
            holder.subLabel.setText(regions.get(position).getSubLabel());
        }

        @Override
        public int getItemCount() {
            return regions.size();
        }
    }

    /**
     * Static, so each holder keeps only its two text views and no link to the activity.
     */
    private static class RegionViewHolder extends RecyclerView.ViewHolder {
        private final TextView label;
        private final TextView subLabel;

        RegionViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.region_label);
            subLabel = itemView.findViewById(R.id.region_sub_label);
        }
    }
}
