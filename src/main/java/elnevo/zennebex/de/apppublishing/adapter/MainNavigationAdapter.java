/*
 * Builds and drives the main navigation list as a RecyclerView adapter. It flattens a server
 * navigation tree into visibleItems: a weather row at 0, a search row at 1, then configured and
 * module rows, the server's top-level entries and a version row at the end. setData rebuilds that
 * list under visibleItemsDataLock and reopens the heads above the remembered selection. A tap on a
 * head row (item type 1) inserts or removes its children directly below it, while other rows go to
 * the ClickListener and take over the highlight. onBindViewHolder styles rows by level and by
 * expanded or selected state, and text typed in row 1 is URL-encoded and handed to the listener's
 * onSearch.
 */
package elnevo.zennebex.de.apppublishing.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import elnevo.zennebex.de.apppublishing.Constants;
import elnevo.zennebex.de.apppublishing.R;
import elnevo.zennebex.de.apppublishing.RegionPickerActivity;
import elnevo.zennebex.de.apppublishing.utils.AppHelper;
import elnevo.zennebex.de.apppublishing.utils.AppUtils;
import elnevo.zennebex.de.apppublishing.utils.ClickListener;
import elnevo.zennebex.de.apppublishing.utils.FontManager;
import elnevo.zennebex.de.apppublishing.utils.ImageLoader;
import elnevo.zennebex.de.apppublishing.utils.ItemClickSupport;
import elnevo.zennebex.de.apppublishing.utils.TrackingManager;
import elnevo.zennebex.de.apppublishing.utils.UserConfigurationManager;
import elnevo.zennebex.de.apppublishing.utils.ViewIdGenerator;
import elnevo.zennebex.de.apppublishing.utils.contracts.ConfigContract;
import elnevo.zennebex.de.apppublishing.utils.customconfig.NavigationCustomConfiguration;

import pridano.zennebex.de.datalibrary.data.DataObjectMetaRefactored;
import pridano.zennebex.de.datalibrary.data.DataObjectRefactored;
import pridano.zennebex.de.datalibrary.data.ResponseObject;
import pridano.zennebex.de.datalibrary.database.standard.DatabaseStandard;
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityRegion;
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityUser;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The adapter is also the ItemClickSupport listener, so onItemClicked receives indices into
 * visibleItems. Reads in getItemCount and onBindViewHolder, the index lookups in expand and
 * collapse, and the whole rebuild in setData all run inside visibleItemsDataLock. Java monitors
 * are reentrant, so setData can open heads while it still holds the lock.
 */
public class MainNavigationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemClickSupport.OnItemClickListener {

    /**
     * Navigation response from the last accepted setData. The children of its root are the level 0
     * entries. expandHeadView, collapseHeadView and restoreState search its tree by headline and
     * dereference it, so they need setData to have run first.
     */
    private ResponseObject data;
    private ClickListener listener;
    /**
     * Rows added by setInstalledModules. They are copied into visibleItems on each setData, after
     * the configured rows and before the server entries.
     */
    private ArrayList<MainNavigationItem> installedModuleNavigationItems = new ArrayList<>();
    private final Object visibleItemsDataLock = new Object();
    /**
     * The row drawn as selected. Sub rows and the settings row compare themselves with it in
     * onBindViewHolder, while head rows use expandedItems instead. After a search it points at the
     * search row at index 1, so no navigation row matches.
     */
    private MainNavigationItem currentlySelected = null;
    private int count;
    private ResponseObject weatherData;
    /**
     * Read when holders are created: onCreateViewHolder picks a weather holder or an empty one for
     * holder type 2 from this flag. onBindViewHolder also checks it before filling weather data.
     */
    private boolean weatherActive = true;
    /**
     * Read by onCreateViewHolder for holder type 34. When it is false, the search layout is still
     * inflated but left invisible.
     */
    private boolean searchActive = true;
    /**
     * Rows in display order, where the adapter position equals the index here. Index 0 is weather,
     * 1 is search and the last index is the version row. The children of an open head sit directly
     * below it, which lets removeSubItems delete them by position.
     */
    private ArrayList<MainNavigationItem> visibleItems = new ArrayList<>();
    /**
     * Head rows whose children are currently inserted into visibleItems, kept in the order they
     * were opened. Level 0 heads take their highlight from membership here. Collapsing scans this
     * list for open heads one level deeper, and findItemToCollapse scans it for an open head at
     * the clicked row's level.
     */
    private ArrayList<MainNavigationItem> expandedItems = new ArrayList<>();
    private HashMap<Integer, ImageView> imageViews;

    /**
     * Only stores the item and refreshes no row, so the highlight appears the next time the rows
     * are bound.
     */
    public void selectCurrentlySelectedItem(MainNavigationItem itemToSelect) {
        currentlySelected = itemToSelect;
    }

    /**
     * Clears the selection and rebinds the row of the old item so it loses its highlight. The
     * saved reference is used for indexOf because the field is already null by then.
     */
    public void deselectCurrentlySelectedItem() {
        MainNavigationItem oldItem = currentlySelected;
        currentlySelected = null;
        notifyItemChanged(visibleItems.indexOf(oldItem));
    }

    /**
     * Scans rows from the top and stops at the first one whose URL equals the given one. That row
     * becomes selected only if it has no source type; otherwise the selection stays as it was.
     * Nothing is redrawn here.
     */
    public void highlightUrl(String url) {
        for (MainNavigationItem item : visibleItems) {
            if (item.getUrl() != null && item.getUrl().equals(url)) {
                if (item.getSourceType() == null) {
                    currentlySelected = item;
                }
                break;
            }
        }
    }

    /**
     * Returns null for a position at or past the end instead of throwing. With three rows,
     * position 3 gives null.
     */
    public MainNavigationItem getVisibleItemAtPosition(int cellNumber) {
        if (cellNumber < visibleItems.size()) {
            return visibleItems.get(cellNumber);
        } else {
            return null;
        }
    }

    /**
     * Does nothing for null. For an item below level 0, restoreState opens its ancestor heads and
     * makes it the selection; for level 0 items, restoreState does nothing.
     */
    public void highlightItem(MainNavigationItem lastSelectedItemNotFavorited) {
        if (lastSelectedItemNotFavorited != null) {
            restoreState(lastSelectedItemNotFavorited);
        }
    }
    /**
     * setData always puts the weather row at index 0, so only that row is rebound to pick up the
     * new flag.
     */
    public void setWeatherActive(boolean active) {
        this.weatherActive = active;
        notifyItemChanged(0);
    }

    /**
     * setData always puts the search row at index 1, so only that row is rebound.
     */
    public void setSearchActive(boolean active) {
        this.searchActive = active;
        notifyItemChanged(1);
    }

    /**
     * Finds the item's node in the response tree by headline plus URL or header text. It then
     * makes the item the selection and opens every head above it, so that the item's row exists in
     * visibleItems. Level 0 items and a missing node change nothing.
     */
    private void restoreState(MainNavigationItem internalNavigationItem) {
        if (internalNavigationItem.getLevel() > 0) {
            if (data != null) {
                DataObjectRefactored dataObject = findNavigationObjectWithSubElements(data.getDataObject(), internalNavigationItem);
                if (dataObject != null) {
                    currentlySelected = internalNavigationItem;
                    ArrayList<DataObjectRefactored> ancestors = new ArrayList<DataObjectRefactored>();
                    // Walks up through getParent until it reaches null, collecting the direct
                    // parent first and the tree root last.
                    do {
                        dataObject = dataObject.getParent();
                        if (dataObject != null) {
                            ancestors.add(dataObject);
                        }
                    } while (dataObject != null);
                    if (ancestors.size() > 0) {
                        // Starts at size - 2 to skip the root, which has no row of its own, and
                        // works from the outside in. For an item at level 2, ancestors is [level 1
                        // head, level 0 head, root]. So i runs 1 and then 0, opening the level 0
                        // head first; that inserts the level 1 head so the next pass can find it.
                        for (int i = ancestors.size() - 2; i >= 0; i--) {
                            DataObjectRefactored dataObjectItem = ancestors.get(i);
                            for (MainNavigationItem item : visibleItems) {
                                // Heads are matched by headline text only. If two visible heads
                                // share a title, the first one is opened.
                                if (item.getViewType() == 1 &&
                                        item.getHeadline().equals(dataObjectItem.getContent().getText())) {
                                    expandHeadView(item);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps holder view types from getItemViewType to layouts: 0 is a head row, 1 a sub row and 2
     * weather, while the fixed types 11 to 49 get their own holders. Any other type gets the empty
     * layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case 1:
                viewHolder = new SubItemViewHolder(inflater.inflate(R.layout.main_navigation_sub_view, parent, false));
                ((SubItemViewHolder) viewHolder).clearIcon();
                break;
            case 0:
                viewHolder = new HeadViewHolder(inflater.inflate(R.layout.main_navigation_head_view, parent, false));
                ((HeadViewHolder) viewHolder).clearIcon();
                break;
            case 2:
                // With weather off, an empty holder takes its place. The bind path checks the
                // holder's class before casting to WeatherViewHolder.
                if (weatherActive) {
                    viewHolder = new WeatherViewHolder(inflater.inflate(R.layout.main_navigation_weather_view, parent, false));
                } else {
                    viewHolder = new EmptyViewHolder(inflater.inflate(R.layout.empty, parent, false));
                }
                break;
            // With search on but weather off, the search row gets a 64 dp top margin. With search
            // off, an invisible search layout keeps the row's height but shows nothing.
            case 34:
                if (searchActive) {
                    viewHolder = new SearchViewHolder(inflater.inflate(R.layout.search_view, parent, false), this);
                    if (!weatherActive) {
                        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)viewHolder.itemView.getLayoutParams();
                        int valuePx = AppUtils.INSTANCE.dp2px(viewHolder.itemView.getResources(), 64);
                        params.setMargins(0, valuePx, 0 ,0);
                        viewHolder.itemView.setLayoutParams(params);
                    }
                } else {
                    View view = inflater.inflate(R.layout.search_view, parent, false);
                    view.setVisibility(View.INVISIBLE);
                    viewHolder = new EmptyViewHolder(view);
                }
                break;

            case 11:
                viewHolder = new LoginInfoViewHolder(inflater.inflate(R.layout.navigation_login_info_layout,
                        parent, false));
                break;

            case 13:
                viewHolder = new RefactoredSettingsViewHolder(inflater.inflate(R.layout.navigation_refactored_settings_viewholder,
                        parent, false));
                break;

            // Logout (14) and digital pass (19) rows share one layout, and only the content
            // description set here differs. Icon and caption are filled in at bind time.
            case 14:
                viewHolder = new SimpleIconViewHolder(inflater.inflate(R.layout.navigation_simple_icon_viewholder,
                        parent, false));
                viewHolder.itemView.setContentDescription("Abmelden");
                break;
            case 19:
                viewHolder = new SimpleIconViewHolder(inflater.inflate(R.layout.navigation_simple_icon_viewholder,
                        parent, false));
                if (viewType == 19) {
                    viewHolder.itemView.setContentDescription("Digitalpass kaufen");
                }
                break;
            case 12:
                viewHolder = new RegionInfoViewHolder(inflater.inflate(R.layout.navigation_region_info_viewholder,
                        parent, false));
                break;
            case 49:
                viewHolder = new VersionViewHolder(inflater.inflate(R.layout.navigation_version_view_holder,
                        parent, false));
                break;
            case 33:
                viewHolder = new SeparatorViewHolder(inflater.inflate(R.layout.separator_view_holder, parent, false));
                break;
            default:
                viewHolder = new EmptyViewHolder(inflater.inflate(R.layout.empty, parent, false));
                break;
        }
        return viewHolder;
    }

    /**
     * Inserts a head's children below it only once. The tree node is found by headline through
     * findNavigationObject. A head that is already in expandedItems, or that has no node, is left
     * alone. The head row is then rebound so it shows its expanded style and its chosen icon.
     */
    private void expandHeadView(MainNavigationItem mainNavigationItem) {
        int indexToExpand = RecyclerView.NO_POSITION;
        synchronized (visibleItemsDataLock) {
            // The head's index is read under the lock; addSubItems inserts its children from the
            // next index onward.
            indexToExpand = visibleItems.indexOf(mainNavigationItem);
        }
        DataObjectRefactored dataItem = findNavigationObject(data.getDataObject(), mainNavigationItem);
        if (dataItem != null && !expandedItems.contains(mainNavigationItem)) {
            addSubItems(dataItem, mainNavigationItem, indexToExpand);
            expandedItems.add(mainNavigationItem);
            notifyItemChanged(visibleItems.indexOf(mainNavigationItem));
        }
    }

    /**
     * Depth-first search over type 1 nodes only; it returns the first node whose content text
     * equals the item's headline, or null. A type 1 node that does not match is searched before
     * its later siblings, and this includes nodes with null content. Nodes of any other type are
     * skipped together with their subtrees.
     */
    private DataObjectRefactored findNavigationObject(DataObjectRefactored dataObject, MainNavigationItem internalNavigationItem) {
        DataObjectRefactored returnData = null;
        for (DataObjectRefactored dataItem : dataObject.getChildren()) {
            if (dataItem.getType() == 1) {
                if (dataItem.getContent() != null && dataItem.getContent().getText().equals(internalNavigationItem.getHeadline())) {
                    returnData = dataItem;
                    break;
                } else {
                    returnData = findNavigationObject(dataItem, internalNavigationItem);
                    if (returnData != null) {
                        break;
                    }
                }
            }
        }
        return returnData;
    }

    /**
     * Searches nodes of every type. A headline match must also agree on the meta URL or, when the
     * meta has no URL, on the header text; a node without meta matches on headline alone. The
     * first headline match in a child list ends the scan of that list. If its URL or header text
     * differs, the result for that list is null and the caller's list moves on to its next
     * sibling.
     */
    private DataObjectRefactored findNavigationObjectWithSubElements(DataObjectRefactored dataObject, MainNavigationItem internalNavigationItem) {
        DataObjectRefactored returnData = null;
        for (DataObjectRefactored dataItem : dataObject.getChildren()) {
            if (dataItem.getContent() != null && dataItem.getContent().getText().equals(internalNavigationItem.getHeadline())) {
                if (dataItem.getMeta() != null) {
                    if (dataItem.getMeta().getUrl() != null) {
                        if (dataItem.getMeta().getUrl().equals(internalNavigationItem.getUrl())) {
                            returnData = dataItem;
                        }
                    } else {
                        if (dataItem.getMeta().getHeader_text() != null && dataItem.getMeta().getHeader_text().equals(internalNavigationItem.getHeaderText())) {
                            returnData = dataItem;
                        }
                    }
                } else {
                    returnData = dataItem;
                }
                break;
            } else {
                returnData = findNavigationObjectWithSubElements(dataItem, internalNavigationItem);
                if (returnData != null) {
                    break;
                }
            }
        }
        return returnData;
    }

    public void collapseHeadView(MainNavigationItem mainNavigationItem) {
        int indexOfItemToCollapse = RecyclerView.NO_POSITION;
        //  Es wird immer von aussen nach innen kollabiert, indexOfItemToCollapse sagt wo der
        //  Head selber steht (steht über den Subitems des zu kollabierenden Heads)
        synchronized (visibleItemsDataLock) {
            indexOfItemToCollapse = visibleItems.indexOf(mainNavigationItem);
        }
        // The tree node is looked up before the nested collapses. Those only remove rows below
        // this head, so both the node and the saved index stay valid.
        DataObjectRefactored collapsedHeadDataObject = findNavigationObject(data.getDataObject(), mainNavigationItem);

        // Nested heads must be closed first. removeSubItems deletes exactly one row below the head
        // for each direct child, so grandchild rows left in place would be removed in place of the
        // children.
        if (hasSubNavigationItems(mainNavigationItem)) {
            //  Expandierte Subitems müssen zuerst wieder eingefahren werden
            ArrayList<MainNavigationItem> subItemsToBeCollapsed = subItemsWhichShouldCollapsed(mainNavigationItem);
            for (MainNavigationItem subItem : subItemsToBeCollapsed) {
                collapseHeadView(subItem);
            }
        }
        if (collapsedHeadDataObject != null) {
            removeSubItems(collapsedHeadDataObject, indexOfItemToCollapse);
        }
        // The head is removed from expandedItems and rebound even when no tree node was found, so
        // it always drops its expanded style.
        expandedItems.remove(mainNavigationItem);
        notifyItemChanged(visibleItems.indexOf(mainNavigationItem));
    }

    /**
     * Returns true as soon as any expanded item sits exactly one level below the given head. Only
     * its level is checked, not which head it belongs to.
     */
    private boolean hasSubNavigationItems(MainNavigationItem mainNavigationItem) {
        boolean toReturn = false;
        boolean exitLoop = false;
        for (MainNavigationItem iterationItem : expandedItems) {
            if (iterationItem.getLevel() == (mainNavigationItem.getLevel() + 1)) {
                toReturn = true;
                exitLoop = true;
            }
            if (exitLoop) {
                break;
            }
        }
        return toReturn;
    }

    /**
     * Collects every expanded head one level deeper, whichever branch it belongs to. The result is
     * a separate list, so collapseHeadView can remove entries from expandedItems while the caller
     * loops over it.
     */
    public ArrayList<MainNavigationItem> subItemsWhichShouldCollapsed(MainNavigationItem mainNavigationItem) {
        ArrayList<MainNavigationItem> toReturn = new ArrayList<>();
        for (MainNavigationItem iterationItem : expandedItems) {
            if (iterationItem.getViewType() == 1) {
                if (iterationItem.getLevel() == (mainNavigationItem.getLevel() + 1)) {
                    toReturn.add(iterationItem);
                }
            }
        }
        return toReturn;
    }

    /**
     * Inserts the node's children one after another, starting just below position, each one level
     * deeper than the head. A child is skipped when its meta is inactive or names an os_target
     * other than "android". Example: a head at index 5 with three children, the second inactive,
     * puts rows at 6 and 7. removeSubItems must apply the same filter because it removes one row
     * per child it counts.
     */
    private void addSubItems(DataObjectRefactored dataObject, MainNavigationItem mainNavigationItem, int position) {
        int currentPosition = position + 1;
        for (DataObjectRefactored subDataObject : dataObject.getChildren()) {
            String url = null;
            boolean active = true;
            String headerText = null;
            String marker = "";

            DataObjectMetaRefactored meta = subDataObject.getMeta();
            if (meta != null) {
                if (!meta.isActive()) {
                    active = false;
                }
                url = meta.getUrl();
                headerText = meta.getHeader_text();
                // The marker can come back null from the meta, which replaces the empty default.
                marker = meta.getMarker();
            }
            if (meta != null) {
                if (meta.getOs_target() != null) {
                    if (!meta.getOs_target().equals("android")) {
                        active = false;
                    }
                }
            }
            if (active) {
                // The child's content URL becomes the row's icon URL, as in setData when no left
                // icon is given.
                MainNavigationItem internalNavigationItem = new MainNavigationItem(
                        subDataObject.getContent().getText(),
                        subDataObject.getType(), url, mainNavigationItem.getLevel() + 1,
                        subDataObject.getContent().getUrl());
                if (subDataObject.getMeta() != null) {
                    if (subDataObject.getMeta().getSource_type() != null && !subDataObject.getMeta().getSource_type().equals("")) {
                        internalNavigationItem.setSourceType(subDataObject.getMeta().getSource_type());
                    }
                }
                if (subDataObject.getMeta() != null && subDataObject.getMeta().getAccess_Groups() != null) {
                    // Access groups are copied into a new list here, whereas setData passes the
                    // meta's own list through.
                    internalNavigationItem.setAccessGroups(new ArrayList<String>(subDataObject.getMeta().getAccess_Groups()));
                }
                if (subDataObject.getMeta() != null) {
                    if (subDataObject.getMeta().getTemplate() != null && !subDataObject.getMeta().getTemplate().equals("")) {
                        internalNavigationItem.setTemplate(subDataObject.getMeta().getTemplate());
                    }
                }
                if (subDataObject.getMeta() != null) {
                    if (subDataObject.getMeta().getSet() != null && !subDataObject.getMeta().getSet().equals("")) {
                        internalNavigationItem.setSet(subDataObject.getMeta().getSet());
                    }
                }
                if (subDataObject.getMeta() != null) {
                    internalNavigationItem.setRessortFilterActivated(subDataObject.getMeta().getRessortFilterActivated());
                }
                if (meta != null) {
                    // Premium is set only when a marker is present. A null marker leaves the
                    // item's own default.
                    if (marker != null) {
                        if (marker.equals("premium")) {
                            internalNavigationItem.setPremium(true);
                        } else {
                            internalNavigationItem.setPremium(false);
                        }
                    }
                    internalNavigationItem.setHeaderText(headerText);
                }
                visibleItems.add(currentPosition, internalNavigationItem);
                notifyItemInserted(currentPosition);
                currentPosition++;
            }
        }
        // Rebinds the row just after the last insert, which is the row that sat below the head
        // before. With rows 6 and 7 inserted, that is index 8; with nothing inserted, it is
        // position + 1.
        notifyItemChanged(currentPosition);
    }

    /**
     * Deletes one row at position + 1 for each child that addSubItems would have inserted. Each
     * removal pulls the next row up, so the same index works on every pass. Example: three
     * children with one inactive remove two rows. The head must sit at position with its children
     * directly below it and no grandchildren in between.
     */
    private void removeSubItems(DataObjectRefactored dataObject, int position) {
        for (int index = 0; index < dataObject.getChildren().size(); index++) {
            boolean active = true;
            DataObjectRefactored subDataObject = dataObject.getChildren().get(index);
            DataObjectMetaRefactored meta = subDataObject.getMeta();
            if (meta != null) {
                if (!meta.isActive()) {
                    active = false;
                }
                // items for other platforms were never added in addSubItems
                if (meta.getOs_target() != null && !meta.getOs_target().equals("android")) {
                    active = false;
                }
            }
            if (active) {
                visibleItems.remove(position + 1);
                notifyItemRemoved(position + 1);
            }
        }
    }

    /**
     * Chooses the binding by the item's own view type; getItemViewType keeps that type in step
     * with the holder class. Head rows (1) and sub rows (17) share their sizing: level 0 gets
     * first-level text size and height, a divider and an icon, while deeper levels lose icon and
     * divider and are indented further. Head rows are highlighted while expanded, sub rows while
     * they equal currentlySelected.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        MainNavigationItem item = null;
        int level = 0;
        synchronized (visibleItemsDataLock) {
            // Item and level are read together under the lock, so a rebuild in setData cannot swap
            // the row between the two reads.
            item = visibleItems.get(position);
            level = item.getLevel();
        }

        if (item.getViewType() == 1) {
            ((HeadViewHolder) holder).clearIcon();
            ((HeadViewHolder) holder).headline.setText(item.getHeadline());
            if (level == 0) {
                ((HeadViewHolder) holder).headline.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((HeadViewHolder) holder).headline.getResources().getDimension(R.dimen.navigation_first_level_size));
                ((HeadViewHolder) holder).icon.setVisibility(View.VISIBLE);
                // Level 0 rows are indented by 16 dp. applyDimension multiplies by the display
                // density, so at 3.0 this gives 48 px.
                int valueDp = 16;
                int valuePx = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueDp, ((HeadViewHolder) holder).rootLayout.getResources().getDisplayMetrics()));
                ((HeadViewHolder) holder).rootLayout.setPadding(valuePx, 0, 0, 0);
                ((HeadViewHolder) holder).rootLayout.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, ((HeadViewHolder) holder).rootLayout.getResources().getDimensionPixelSize(R.dimen.navigation_first_level_height)));
                ((HeadViewHolder) holder).divider.setVisibility(View.VISIBLE);
                if (item.getIconUrl() != null && !item.getIconUrl().equals("")) {
                    String iconPath = item.getIconUrl();
                    // set when a local drawable is requested but not known
                    boolean iconNotFound = false;
                    if (iconPath.startsWith("res://")) {
                        String compareFilename = iconPath.replace("res://", "");
                        iconNotFound = true;
                        for (int index = 0; index < Constants.strMenuIconDrawables.length; index++) {
                            if (Constants.strMenuIconDrawables[index].equals(compareFilename)) {
                                iconNotFound = false;
                                if (expandedItems.contains(item)) {
                                    Bitmap iconBitmap = ImageLoader.loadImageResource(holder.itemView.getResources(), Constants.menuIconsDrawableChosen[index]);
                                    ((HeadViewHolder) holder).icon.setImageBitmap(iconBitmap);
                                } else {
                                    Bitmap iconBitmap = ImageLoader.loadImageResource(holder.itemView.getResources(), Constants.menuIconsDrawable[index]);
                                    ((HeadViewHolder) holder).icon.setImageBitmap(iconBitmap);
                                }
                                break;
                            }
                        }
                    } else {
                        // Any other icon string is a media name. The config content provider is
                        // asked for the path stored under that name, and only a non-empty path
                        // starts a load through loadIcon. If no row is found, the icon stays empty
                        // from the clearIcon call above.
                        String[] projection = new String[]{"path"};
                        String localPath = "";
                        String selection = "name = ?";
                        String[] selectionArgs = {iconPath};
                        Cursor result = holder.itemView.getContext().getContentResolver().query(ConfigContract.MediaEntry.CONTENT_URI, projection,
                                selection, selectionArgs, null);
                        // Only the first row's path is used, and the cursor is closed whether or
                        // not a row was found.
                        if (result != null) {
                            if (result.getCount() > 0) {
                                result.moveToFirst();
                                localPath = result.getString(result.getColumnIndex("path"));
                            }
                            result.close();
                        }
                        if (localPath != null && !"".equals(localPath)) {
                            ((HeadViewHolder) holder).loadIcon(localPath);
                        }
                    }
                    if (iconNotFound) {
                        ((HeadViewHolder) holder).icon.setImageDrawable(null);
                    }
                } else {
                    ((HeadViewHolder) holder).icon.setImageDrawable(null);
                }
            } else {
                ((HeadViewHolder) holder).headline.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((HeadViewHolder) holder).headline.getResources().getDimension(R.dimen.navigation_second_level_size));
                ((HeadViewHolder) holder).icon.setVisibility(View.GONE);
                ((HeadViewHolder) holder).divider.setVisibility(View.GONE);
                ((HeadViewHolder) holder).rootLayout.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, ((HeadViewHolder) holder).rootLayout.getResources().getDimensionPixelSize(R.dimen.navgation_sub_level_height)));
                // Deeper rows are indented by 16 dp per level plus 56 dp: level 1 gives 72 dp and
                // level 2 gives 88 dp.
                int valueDp = (16 * level) + 56;
                int valuePx = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueDp, ((HeadViewHolder) holder).rootLayout.getResources().getDisplayMetrics()));
                ((HeadViewHolder) holder).rootLayout.setPadding(valuePx, 0, 0, 0);
            }
            // hier wird noch den HeadItems die backgroundColor zugewiesen.

            if (level == 0) {
                // Level 0 heads are highlighted while expanded. Custom colours are stored without
                // the leading '#', which is added before parsing.
                if (expandedItems.size() > 0 && expandedItems.contains(visibleItems.get(position))) {
                    if (item.isHasCustomHighlightBackgroundColor()) {
                        ((HeadViewHolder) holder).rootLayout.setBackgroundColor(Color.parseColor("#" + item.getHighlightBackgroundColor()));
                    } else {
                        int color = R.color.main_navigation_item_highlight;
                        // The alternative highlight colour applies only when the build enables the
                        // target chooser and the user's stored target is "AN".
                        if (holder.itemView.getContext().getResources().getBoolean(R.bool.target_chooser) && UserConfigurationManager.getTarget(holder.itemView.getContext()).equals("AN")) {
                            color = R.color.main_navigation_item_highlight_alt;
                        }
                        ((HeadViewHolder) holder).rootLayout.setBackgroundColor(ContextCompat.getColor(((HeadViewHolder) holder).rootLayout.getContext(), color));
                    }
                    if (item.isHasCustomHighlightTextColor()) {
                        ((HeadViewHolder) holder).headline.setTextColor(Color.parseColor("#" + item.getHighlightTextColor()));
                    } else {
                        ((HeadViewHolder) holder).headline.setTextColor(ContextCompat.getColor(((HeadViewHolder) holder).rootLayout.getContext(), R.color.highlight_text_color_first_level));
                    }
                    ((HeadViewHolder) holder).headline.setTypeface(FontManager.getInstance(holder.itemView.getContext()).getMenuItemSelectedFont());
                } else {
                    ((HeadViewHolder) holder).headline.setTypeface(FontManager.getInstance(holder.itemView.getContext()).getMenuItemFont());
                    if (item.isHasCustomBackgroundColor()) {
                        ((HeadViewHolder) holder).rootLayout.setBackgroundColor(Color.parseColor("#" + item.getBackgroundColor()));
                    } else {
                        ((HeadViewHolder) holder).rootLayout.setBackgroundColor(ContextCompat.getColor(((HeadViewHolder) holder).rootLayout.getContext(), android.R.color.background_light));
                    }
                    if (item.isHasCustomTextColor()) {
                        ((HeadViewHolder) holder).headline.setTextColor(Color.parseColor("#" + item.getTextColor()));
                    } else {
                        ((HeadViewHolder) holder).headline.setTextColor(ContextCompat.getColor(((HeadViewHolder) holder).rootLayout.getContext(), R.color.textColorThree));
                    }
                    ((HeadViewHolder) holder).headline.setTypeface(FontManager.getInstance(holder.itemView.getContext()).getMenuItemFont());
                }
            } else {
                // Deeper heads change only their text colour when expanded; no background is set
                // for them in this branch.
                if (expandedItems.size() > 0 && expandedItems.contains(visibleItems.get(position))) {
                    if (item.isHasCustomHighlightTextColor()) {
                        ((HeadViewHolder) holder).headline.setTextColor(Color.parseColor("#" + item.getHighlightTextColor()));
                    } else {
                        int color = R.color.main_navigation_item_highlight;
                        if (holder.itemView.getContext().getResources().getBoolean(R.bool.target_chooser) && UserConfigurationManager.getTarget(holder.itemView.getContext()).equals("AN")) {
                            color = R.color.main_navigation_item_highlight_alt;
                        }

                        ((HeadViewHolder) holder).headline.setTextColor(ContextCompat.getColor(((HeadViewHolder) holder).rootLayout.getContext(), color));
                    }
                } else {
                    if (item.isHasCustomTextColor()) {
                        ((HeadViewHolder) holder).headline.setTextColor(Color.parseColor("#" + item.getTextColor()));
                    } else {
                        ((HeadViewHolder) holder).headline.setTextColor(ContextCompat.getColor(((HeadViewHolder) holder).rootLayout.getContext(), R.color.textColorThree));
                    }
                }
                if (item.isPremium()) {
                    ((HeadViewHolder) holder).premium.setVisibility(View.VISIBLE);
                } else {
                    ((HeadViewHolder) holder).premium.setVisibility(View.GONE);
                }
            }
            // Every head row, at any level, shows the premium badge only when its item is marked
            // premium.
            if (item.isPremium()) {
                ((HeadViewHolder) holder).premium.setVisibility(View.VISIBLE);
            } else {
                ((HeadViewHolder) holder).premium.setVisibility(View.GONE);
            }
        } else if (item.getViewType() == 17) {
            ((SubItemViewHolder) holder).clearIcon();
            ((SubItemViewHolder) holder).headline.setText(item.getHeadline());
            // The badge is set again to VISIBLE or GONE at the end of this branch, and that later
            // setting is what remains.
            if (item.isPremium()) {
                ((SubItemViewHolder) holder).premium.setVisibility(View.VISIBLE);
            } else {
                ((SubItemViewHolder) holder).premium.setVisibility(View.INVISIBLE);
            }
            if (level == 0) {
                ((SubItemViewHolder) holder).headline.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((SubItemViewHolder) holder).headline.getResources().getDimension(R.dimen.navigation_first_level_size));
                ((SubItemViewHolder) holder).icon.setVisibility(View.VISIBLE);
                ((SubItemViewHolder) holder).divider.setVisibility(View.VISIBLE);
                ((SubItemViewHolder) holder).rootLayout.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, ((SubItemViewHolder) holder).rootLayout.getResources().getDimensionPixelSize(R.dimen.navigation_first_level_height)));
                if (item.getIconUrl() != null && !item.getIconUrl().equals("")) {
                    String iconPath = item.getIconUrl();
                    // set when a local drawable is requested but not known
                    boolean iconNotFound = false;
                    if (iconPath.startsWith("res://")) {
                        String compareFilename = iconPath.replace("res://", "");
                        iconNotFound = true;
                        for (int index = 0; index < Constants.strMenuIconDrawables.length; index++) {
                            if (Constants.strMenuIconDrawables[index].equals(compareFilename)) {
                                iconNotFound = false;
                                // Sub rows take the chosen drawable when they are the current
                                // selection, not when expanded. If the resource yields no bitmap,
                                // the icon is left untouched.
                                if (item.equals(currentlySelected)) {
                                    Bitmap iconBitmap = ImageLoader.loadImageResource(holder.itemView.getContext().getResources(), Constants.menuIconsDrawableChosen[index]);
                                    if (iconBitmap != null) {
                                        ((SubItemViewHolder) holder).icon.setImageBitmap(iconBitmap);
                                    }
                                } else {
                                    Bitmap iconBitmap = ImageLoader.loadImageResource(holder.itemView.getContext().getResources(), Constants.menuIconsDrawable[index]);
                                    if (iconBitmap != null) {
                                        ((SubItemViewHolder) holder).icon.setImageBitmap(iconBitmap);
                                    }
                                }
                                break;
                            }
                        }
                    } else {
                        String[] projection = new String[]{"path"};
                        String localPath = "";
                        String selection = "name = ?";
                        String[] selectionArgs = {iconPath};
                        Cursor result = holder.itemView.getContext().getContentResolver().query(ConfigContract.MediaEntry.CONTENT_URI, projection,
                                selection, selectionArgs, null);
                        if (result != null) {
                            if (result.getCount() > 0) {
                                result.moveToFirst();
                                localPath = result.getString(result.getColumnIndex("path"));
                            }
                            result.close();
                        }
                        if (localPath != null && !localPath.equals("")) {
                            ((SubItemViewHolder) holder).loadIcon(localPath);
                        }
                    }
                    if (iconNotFound) {
                        ((SubItemViewHolder) holder).icon.setImageDrawable(null);
                    }
                } else {
                    ((SubItemViewHolder) holder).icon.setImageDrawable(null);
                }
                // The 16 dp padding is applied after the icon work and matches the level 0 head
                // rows.
                int valueDp = 16;
                int valuePx = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueDp, ((SubItemViewHolder) holder).rootLayout.getResources().getDisplayMetrics()));
                ((SubItemViewHolder) holder).rootLayout.setPadding(valuePx, 0, 0, 0);
            } else {
                ((SubItemViewHolder) holder).headline.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((SubItemViewHolder) holder).headline.getResources().getDimension(R.dimen.navigation_second_level_size));
                ((SubItemViewHolder) holder).icon.setVisibility(View.GONE);
                ((SubItemViewHolder) holder).divider.setVisibility(View.GONE);
                ((SubItemViewHolder) holder).rootLayout.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, ((SubItemViewHolder) holder).rootLayout.getResources().getDimensionPixelSize(R.dimen.navgation_sub_level_height)));
                int valueDp = (16 * level) + 56;
                int valuePx = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueDp, ((SubItemViewHolder) holder).rootLayout.getResources().getDisplayMetrics()));
                ((SubItemViewHolder) holder).rootLayout.setPadding(valuePx, 0, 0, 0);
            }

            /*
                hier wird noch die restliche backgroundColor zugewiesen.
             */
            if (level == 0) {
                // Selection is tested with equals against currentlySelected, so the highlight
                // follows the selected item wherever it moves in the list.
                if (visibleItems.get(position).equals(currentlySelected)) {
                    if (item.isHasCustomHighlightBackgroundColor()) {
                        ((SubItemViewHolder) holder).rootLayout.setBackgroundColor(Color.parseColor("#" + item.getHighlightBackgroundColor()));
                    } else {
                        int color = R.color.main_navigation_item_highlight;
                        if (holder.itemView.getContext().getResources().getBoolean(R.bool.target_chooser) && UserConfigurationManager.getTarget(holder.itemView.getContext()).equals("AN")) {
                            color = R.color.main_navigation_item_highlight_alt;
                        }
                        ((SubItemViewHolder) holder).rootLayout.setBackgroundColor(ContextCompat.getColor(((SubItemViewHolder) holder).rootLayout.getContext(), color));
                    }
                    if (item.isHasCustomHighlightTextColor()) {
                        ((SubItemViewHolder) holder).headline.setTextColor(Color.parseColor("#" + item.getHighlightTextColor()));
                    } else {
                        ((SubItemViewHolder) holder).headline.setTextColor(ContextCompat.getColor(((SubItemViewHolder) holder).rootLayout.getContext(), R.color.highlight_text_color_first_level));
                    }
                    ((SubItemViewHolder) holder).headline.setTypeface(FontManager.getInstance(holder.itemView.getContext()).getMenuItemSelectedFont());
                } else {
                    // FontManager is initialised before its instance is used, as the
                    // SubItemViewHolder constructor also does with the application context.
                    FontManager.initialize(holder.itemView.getContext());
                    ((SubItemViewHolder) holder).headline.setTypeface(FontManager.getInstance(holder.itemView.getContext()).getMenuItemFont());
                    if (item.isHasCustomBackgroundColor()) {
                        ((SubItemViewHolder) holder).rootLayout.setBackgroundColor(Color.parseColor("#" + item.getBackgroundColor()));
                    } else {
                        ((SubItemViewHolder) holder).rootLayout.setBackgroundColor(ContextCompat.getColor(((SubItemViewHolder) holder).rootLayout.getContext(), android.R.color.background_light));
                    }
                    // Only this path accepts a colour that already starts with '#' and catches an
                    // unparsable value. In that case the text keeps the colour from its previous
                    // bind.
                    if (item.isHasCustomTextColor()) {
                        String colorText = item.getTextColor();
                        if (!colorText.startsWith("#")) {
                            colorText = "#" + colorText;
                        }
                        try {
                            ((SubItemViewHolder) holder).headline.setTextColor(Color.parseColor(colorText));
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    } else {
                        ((SubItemViewHolder) holder).headline.setTextColor(ContextCompat.getColor(((SubItemViewHolder) holder).rootLayout.getContext(), R.color.textColorThree));
                    }
                }
            } else {
                // Deeper sub rows always get the light background; selection changes only their
                // text colour.
                if (visibleItems.get(position).equals(currentlySelected)) {
                    if (item.isHasCustomHighlightTextColor()) {
                        ((SubItemViewHolder) holder).headline.setTextColor(Color.parseColor("#" + item.getHighlightTextColor()));
                    } else {
                        int color = R.color.main_navigation_item_highlight;
                        if (holder.itemView.getContext().getResources().getBoolean(R.bool.target_chooser) && UserConfigurationManager.getTarget(holder.itemView.getContext()).equals("AN")) {
                            color = R.color.main_navigation_item_highlight_alt;
                        }

                        ((SubItemViewHolder) holder).headline.setTextColor(ContextCompat.getColor(((SubItemViewHolder) holder).rootLayout.getContext(),
                                color));
                    }
                    ((SubItemViewHolder) holder).rootLayout.setBackgroundColor(ContextCompat.getColor(((SubItemViewHolder) holder).rootLayout.getContext(),
                            android.R.color.background_light));
                } else {
                    if (item.isHasCustomTextColor()) {
                        ((SubItemViewHolder) holder).headline.setTextColor(Color.parseColor("#" + item.getTextColor()));
                    } else {
                        ((SubItemViewHolder) holder).headline.setTextColor(ContextCompat.getColor(((SubItemViewHolder) holder).rootLayout.getContext(), R.color.textColorThree));
                    }
                    ((SubItemViewHolder) holder).rootLayout.setBackgroundColor(ContextCompat.getColor(((SubItemViewHolder) holder).rootLayout.getContext(),
                            android.R.color.background_light));
                }
                ((SubItemViewHolder) holder).headline.setTypeface(FontManager.getInstance(holder.itemView.getContext()).getMenuItemFont());
            }
            if (item.isPremium()) {
                ((SubItemViewHolder) holder).premium.setVisibility(View.VISIBLE);
            } else {
                ((SubItemViewHolder) holder).premium.setVisibility(View.GONE);
            }

        } else if (item.getViewType() == 0 && weatherActive && holder instanceof WeatherViewHolder) {
            // Nothing is filled in until setWeatherData has supplied data. The first child of the
            // weather response carries the min and max temperatures in its meta and the icon URL
            // in its content.
            if (weatherData != null) {
                String minTemperature = String.format(((WeatherViewHolder) holder).minTemperatureTextView.getResources().getString(R.string.temp_format_string_celcius), weatherData.getDataObject().getChildren().get(0).getMeta().getMin_temperature());
                String iconUrl = weatherData.getDataObject().getChildren().get(0).getContent().getUrl();
                if (iconUrl != null && iconUrl.startsWith("res://")) {
                    String nameToTestAgainst = iconUrl.replace("res://", "");
                    // The index starts at the length of the mapping, so a name that is not found
                    // leaves it there. The icon is then set only when that index lies within
                    // drawableResId.
                    int iconResource = Constants.weatherIconMapping.length;
                    for (int index = 0; index < Constants.weatherIconMapping.length; index++) {
                        boolean found = false;
                        if (Constants.weatherIconMapping[index].equals(nameToTestAgainst)) {
                            iconResource = index;
                            found = true;
                        }
                        if (found) {
                            break;
                        }
                    }
                    if (iconResource < Constants.drawableResId.length) {
                        iconResource = Constants.drawableResId[iconResource];

                        Bitmap iconBitmap = ImageLoader.loadImageResource(holder.itemView.getResources(), iconResource);
                        ((WeatherViewHolder) holder).weatherIcon.setImageBitmap(iconBitmap);

                    }
                } else if (iconUrl != null && iconUrl.startsWith("http")) {
                    if (imageViews != null) {
                        imageViews.get(((WeatherViewHolder) holder).weatherIcon.getId());
                    }
                }

                ((WeatherViewHolder) holder).minTemperatureTextView.setText(minTemperature);
                // Both temperatures use the same format resource, read through the min view's
                // resources.
                String maxTemperature = String.format(((WeatherViewHolder) holder).minTemperatureTextView.getResources().getString(R.string.temp_format_string_celcius), weatherData.getDataObject().getChildren().get(0).getMeta().getMax_temperature());
                ((WeatherViewHolder) holder).maxTemperatureTextView.setText(maxTemperature);
            }
        }  else if (item.getViewType() == 13) {
            ((RefactoredSettingsViewHolder) holder).captionTextView.setText(item.getHeadline());
            Bitmap iconBitmap = ImageLoader.loadImageResource(holder.itemView.getContext().getResources(), R.drawable.menu_icon_gears);
            ((RefactoredSettingsViewHolder) holder).icon.setImageBitmap(iconBitmap);
            // The settings row is tinted only while the current selection is a settings item;
            // otherwise its colours are not touched here.
            if (currentlySelected != null) {
                if (currentlySelected.getViewType() == 13) {
                    (((RefactoredSettingsViewHolder) holder)).captionTextView.setTextColor(ResourcesCompat.getColor(holder.itemView.getContext().getResources(), R.color.topaz, holder.itemView.getContext().getTheme()));
                    (((RefactoredSettingsViewHolder)holder)).icon.setColorFilter(ContextCompat.getColor(holder.itemView.getContext(), R.color.topaz));
                }
            }
        } else if (item.getViewType() == 12) {
            Bitmap iconBitmap = ImageLoader.loadImageResource(holder.itemView.getContext().getResources(), R.drawable.menu_icon_horizontal);
            ((RegionInfoViewHolder) holder).icon.setImageBitmap(iconBitmap);
        } else if (item.getViewType() == 14) {
            Bitmap iconBitmap = ImageLoader.loadImageResource(holder.itemView.getContext().getResources(), R.drawable.menu_icon_power);
            ((SimpleIconViewHolder) holder).icon.setImageBitmap(iconBitmap);
            ((SimpleIconViewHolder) holder).captionTextView.setText(item.getHeadline());
        } else if (item.getViewType() == 19) {
            Bitmap iconBitmap = ImageLoader.loadImageResource(holder.itemView.getContext().getResources(), R.drawable.digitalpass);
            ((SimpleIconViewHolder) holder).icon.setImageBitmap(iconBitmap);
            ((SimpleIconViewHolder) holder).captionTextView.setText(item.getHeadline());
        }

        // Region and login rows read the database again on every bind, so they reflect changes
        // made after the holder was created.
        if (holder instanceof RegionInfoViewHolder) {
            ((RegionInfoViewHolder) holder).updateData();
        } else if (holder instanceof LoginInfoViewHolder) {
            ((LoginInfoViewHolder) holder).updateData();
        }
    }

    @Override
    public int getItemCount() {
        // Reads the size under the same lock that setData rebuilds under, and caches it in count.
        synchronized (visibleItemsDataLock) {
            count = visibleItems.size();
            return count;
        }
    }

    /**
     * Turns item view types into holder view types: head (1) becomes 0, sub item (17) becomes 1,
     * weather (0) becomes 2, a fixed set passes through unchanged, and anything else is treated as
     * a sub item. These numbers must stay in step with onCreateViewHolder; for example, a
     * separator item (33) gets SeparatorViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        int result;
        switch (visibleItems.get(position).getViewType()) {
            case 1:
                result = 0;
                break;
            case 17:
                result = 1;
                break;
            case 0:
                result = 2;
                break;
            case 34:
                result = 34;
                break;
            case 11:
                result = 11;
                break;
            case 12:
                result = 12;
                break;
            case 13:
                result = 13;
                break;
            case 14:
                result = 14;
                break;
            case 19:
                result = 19;
                break;
            case 49:
                result = 49;
                break;
            case 33:
                result = 33;
                break;
            default:
                result = 1;
                break;
        }
        return result;
    }

    /**
     * Only the "Kaufmodul" entry is recognised; it adds a level 0 digital pass row of type 19. The
     * row reaches visibleItems only on the next setData, which copies
     * installedModuleNavigationItems. Each call made while the module is present appends another
     * copy.
     */
    public void setInstalledModules(Set<String> modules) {
        if (modules.contains("Kaufmodul")) {
            MainNavigationItem internalNavigationItem = new MainNavigationItem(
                    "Digitalpässe",
                    19, "", 0, "res://digitalpass.png");
            installedModuleNavigationItems.add(internalNavigationItem);
            notifyDataSetChanged();
        }
    }

    /**
     * Ignores a null response, or one without a root or children, and keeps the current rows.
     * Otherwise it rebuilds visibleItems from scratch under the lock in a fixed order: weather,
     * search, configured rows, module rows, active top-level entries, then the version row. Open
     * heads are forgotten, and the previous selection, if any, is applied again through
     * highlightItem.
     */
    public void setData(ResponseObject currentData) {
        if (currentData != null) {
            if (currentData.getDataObject() != null && currentData.getDataObject().getChildren() != null) {
                synchronized (visibleItemsDataLock) {
                    this.data = currentData;
                    expandedItems.clear();
                    visibleItems.clear();

                    // Rows 0 and 1 are fixed rows for weather and search. setWeatherActive,
                    // setSearchActive, onItemClicked and beginSearch all rely on these indices.
                    visibleItems.add(new MainNavigationItem("", 0, "", 0, ""));
                    visibleItems.add(new MainNavigationItem("", 34, "", 0, ""));
                    List<MainNavigationItem> hardCodedMenuItemsFromServer = NavigationCustomConfiguration.INSTANCE.getMainNavigationCustomConfig();
                    visibleItems.addAll(hardCodedMenuItemsFromServer);
                    visibleItems.addAll(installedModuleNavigationItems);

                    for (DataObjectRefactored item : data.getDataObject().getChildren()) {
                        String url = null;
                        String iconUrl = null;
                        String headerText = null;
                        String marker = "";
                        String textColor = "";

                        // An entry is shown when its meta is absent or active, its os_target is
                        // absent or "android", and it has content. A missing meta counts as
                        // active.
                        boolean active = true;
                        DataObjectMetaRefactored meta = item.getMeta();
                        if (meta != null) {
                            if (!meta.isActive()) {
                                active = false;
                            }
                        }
                        if (meta != null) {
                            url = meta.getUrl();
                        }
                        if (meta != null) {
                            if (meta.getOs_target() != null) {
                                if (!meta.getOs_target().equals("android")) {
                                    active = false;
                                }
                            }
                        }
                        if (item.getContent() == null) {
                            active = false;
                        }
                        if (active) {
                            // The left icon from the meta wins; without it, the content URL is
                            // used as the icon.
                            if (meta != null) {
                                if (meta.getIcon_left() != null) {
                                    iconUrl = meta.getIcon_left();
                                } else {
                                    iconUrl = item.getContent().getUrl();
                                }
                            } else {
                                iconUrl = item.getContent().getUrl();
                            }
                            MainNavigationItem internalNavigationItem = new MainNavigationItem(item.getContent().getText(), item.getType(), url, 0, iconUrl);
                            if (item.getMeta() != null) {
                                if (item.getMeta().getSource_type() != null && !item.getMeta().getSource_type().equals("")) {
                                    // A "separator" source type turns the row into view type 33,
                                    // drawn by SeparatorViewHolder. Any non-empty source type,
                                    // including that one, is also stored on the item.
                                    if (item.getMeta().getSource_type().equals("separator")) {
                                        internalNavigationItem.setViewType(33);
                                    }
                                    internalNavigationItem.setSourceType(item.getMeta().getSource_type());
                                }
                            }
                            if (item.getMeta() != null) {
                                if (item.getMeta().getTemplate() != null && !item.getMeta().getTemplate().equals("")) {
                                    internalNavigationItem.setTemplate(item.getMeta().getTemplate());
                                }
                            }
                            if (item.getMeta() != null) {
                                if (item.getMeta().getSet() != null && !item.getMeta().getSet().equals("")) {
                                    internalNavigationItem.setSet(item.getMeta().getSet());
                                }
                            }
                            if (item.getMeta() != null) {
                                internalNavigationItem.setRessortFilterActivated(item.getMeta().getRessortFilterActivated());
                            }
                            if (item.getMeta() != null) {
                                marker = item.getMeta().getMarker();
                                headerText = item.getMeta().getHeader_text();
                                // Access groups are passed through as the meta's own list and may
                                // be null.
                                internalNavigationItem.setAccessGroups(item.getMeta().getAccess_Groups());
                            }
                            if (meta != null) {
                                // Unlike addSubItems, a null marker here sets premium to false
                                // explicitly.
                                if (marker != null && marker.equals("premium")) {
                                    internalNavigationItem.setPremium(true);
                                } else {
                                    internalNavigationItem.setPremium(false);
                                }
                                internalNavigationItem.setHeaderText(headerText);
                                if (item.getMeta() != null) {
                                    // Only top-level rows take a custom text colour from the
                                    // response; rows built by addSubItems never get one.
                                    textColor = item.getMeta().getText_color();
                                    if (textColor != null && !textColor.equals("")) {
                                        internalNavigationItem.setTextColor(textColor);
                                    }
                                }
                            }
                            visibleItems.add(internalNavigationItem);
                        }
                    }

                    //  Add Version View
                    visibleItems.add(new MainNavigationItem("", 49, "", 0, ""));
                    // The weather, search and version rows are always added, so count is at least
                    // 3 and the check passes whenever nothing is selected. Index 2 is then the
                    // first configured row, or the version row when there are no other rows.
                    count = visibleItems.size();
                    if (count > 2 && currentlySelected == null) {
                        currentlySelected = visibleItems.get(2);
                    }
                    if (currentlySelected != null) {
                        // For a remembered item below level 0, this reopens its ancestor heads
                        // while the lock is held. Because the monitor is reentrant, the
                        // synchronized block inside expandHeadView does not block.
                        highlightItem(currentlySelected);
                    }
                    notifyDataSetChanged();
                }
                return;
            }
        }
    }

    /**
     * Position 0 (weather) and the last row (version) do nothing, and position 1 (the search
     * field) only records an event. From position 2 on, head rows toggle open and closed, while
     * other rows open their page through the listener and take over the selection.
     */
    @Override
    public void onItemClicked(RecyclerView mainNavigationRecyclerView, int position, View v) {
        if (position == getItemCount() - 1) {
            //  Version View
            return;
        }
        if (position > 1) {

            // Clearing focus from the search field runs its focus listener if the field had focus,
            // which hides the keyboard.
            EditText searchText = mainNavigationRecyclerView.findViewById(R.id.search_text);
            if (searchText != null) {
                searchText.clearFocus();
            }
            MainNavigationItem item = visibleItems.get(position);
            if (item.getViewType() == 1) {
                if (expandedItems.contains(item)) {
                    TrackingManager.getInstance().trackEvent(v.getContext(), "menu_navitem_close", AppHelper.createAnalyticsMap("", "", ""));
                    collapseHeadView(item);
                } else {
                    // *** Collapse a possibly expanded head of the same level
                    MainNavigationItem itemToCollapse = findItemToCollapse(position);
                    // A click on a closed head first closes the open head at the same level.
                    // expandHeadView then looks up the clicked head's new index itself.
                    if (itemToCollapse != null) {
                        TrackingManager.getInstance().trackEvent(v.getContext(), "menu_navitem_close", AppHelper.createAnalyticsMap("", "", ""));
                        collapseHeadView(itemToCollapse);
                        notifyItemChanged(visibleItems.indexOf(itemToCollapse));
                    }
                    // ***
                    // *** Expand head view
                    TrackingManager.getInstance().trackEvent(v.getContext(), "menu_navitem_expand", AppHelper.createAnalyticsMap("", "", ""));
                    expandHeadView(item);
                }
            } else {
                TrackingManager.getInstance().trackEventNew(v.getContext(), "menu", "click_navitem", "open_page", 0);
                //Collapse former expanded head
                MainNavigationItem itemToCollapse = findItemToCollapse(position);
                // Collapsing can remove rows above the clicked one, so its index is looked up
                // again. Example: with an open head at 3 whose four children fill 4 to 7, a level
                // 0 row clicked at 9 moves to 5. A row inside that open head is at level 1, so its
                // parent head stays open.
                if (itemToCollapse != null) {
                    TrackingManager.getInstance().trackEvent(v.getContext(), "menu_navitem_close", AppHelper.createAnalyticsMap("", "", ""));
                    collapseHeadView(itemToCollapse);
                    position = visibleItems.indexOf(item);
                }
                // The listener is told before the selection moves, so it sees the old
                // currentlySelected.
                if (listener != null) {
                    listener.onClick(item);
                }
                // The selection moves only when one already exists, and never to a row whose
                // source type equals NAVIGATION_ITEM_TYPES[5]. Both the new row and the old one
                // are rebound.
                if (currentlySelected != null) {
                    int formerSelectedPosition = visibleItems.indexOf(currentlySelected); // Where is the formerly selected item (now unselected)?
                    if (position < visibleItems.size()) {
                        MainNavigationItem itemToGetSelected = visibleItems.get(position);
                        if (itemToGetSelected.getSourceType() == null || !itemToGetSelected.getSourceType().equals(Constants.NAVIGATION_ITEM_TYPES[5])) {
                            currentlySelected = visibleItems.get(position);
                            notifyItemChanged(position); // notify that this has to highlight
                            notifyItemChanged(formerSelectedPosition); // notify that this has to unhighlight
                        }
                    }
                }
            }
        } else if (position == 1) {
            //  Click auf SuchFeld
            TrackingManager.getInstance().trackEvent(v.getContext(), "search_click_textfield", AppHelper.createAnalyticsMap("", "", ""));
        }
    }

    /**
     * Returns the first expanded item whose level equals that of the row at position, or null.
     * expandedItems keeps insertion order, so the earliest opened head at that level is chosen.
     */
    private MainNavigationItem findItemToCollapse(int position) {
        MainNavigationItem itemToCollapse = null;
        int currentPositionLevel = visibleItems.get(position).getLevel();
        for (MainNavigationItem item : expandedItems) {
            if (item.getLevel() == currentPositionLevel) {
                itemToCollapse = item;
                break;
            }
        }
        return itemToCollapse;
    }

    public void setOnClickListener(ClickListener listener) {
        this.listener = listener;
    }

    /**
     * Without a listener, clicks still toggle heads, but page opens and searches are dropped.
     */
    public void removeOnClickListener() {
        this.listener = null;
    }

    /**
     * A null response, or one without a root, is ignored, so the last weather data stays shown.
     * Binding reads the first child of the root.
     */
    public void setWeatherData(ResponseObject data) {
        if (data != null && data.getDataObject() != null) {
            this.weatherData = data;
            notifyItemChanged(0);
        }
    }

    /**
     * Does nothing without a listener. Otherwise it collapses the selected head if expanded, moves the
     * selection to the search row at index 1 so no navigation row stays highlighted, and hands on
     * the URL-encoded query.
     */
    private void beginSearch(String query) {
        if (listener != null) {
            // Only an expanded head is collapsed: a closed head has no rows of its own below it.
            if (expandedItems.contains(currentlySelected)) {
                collapseHeadView(currentlySelected);
            }
            //  search field is always in 1
            currentlySelected = visibleItems.get(1);
            // Every Java platform supports UTF-8, so the catch is not expected to run; if it did,
            // the raw query would be passed on. Encoding turns spaces into '+', so "rock am ring"
            // becomes "rock+am+ring".
            try {
                query = URLEncoder.encode(query, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
            listener.onSearch(query);
        }
    }

    /**
     * Wires up the search field. The keyboard's search action and a tap on the right-hand icon
     * both call beginSearch on the adapter, then clear the field, hide the keyboard and drop
     * focus. The adapter is reached through a WeakReference.
     */
    private class SearchViewHolder extends RecyclerView.ViewHolder {
        private WeakReference<MainNavigationAdapter> parent;
        private EditText searchEditText;

        private SearchViewHolder(View itemView, MainNavigationAdapter adapter) {
            super(itemView);
            parent = new WeakReference<>(adapter);
            this.searchEditText = itemView.findViewById(R.id.search_text);
            this.searchEditText.setTypeface(FontManager.getInstance(itemView.getContext()).getSearchHintFont());
            // Pointing next-focus-down at the field itself keeps focus in the field when moving
            // down.
            this.searchEditText.setNextFocusDownId(this.searchEditText.getId());
            this.searchEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        parent.get().beginSearch(v.getText().toString());
                        InputMethodManager imm = (InputMethodManager) searchEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                        searchEditText.setText("");
                        searchEditText.clearFocus();
                        }
                    // Returning false, even after handling the search, leaves the action to the
                    // field's default handling as well.
                    return false;
                }
            });
            this.searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    int resource;
                    // The right-hand drawable switches between two search icons with focus. Losing
                    // focus, including the clearFocus after a search, records a cancel event and
                    // hides the keyboard when a listener is set.
                    if (hasFocus) {
                        resource = R.drawable.ic_search_white;
                    } else {
                        TrackingManager.getInstance().trackEvent(view.getContext(), "search_cancel", AppHelper.createAnalyticsMap("", "", ""));
                        resource = R.drawable.ic_search;

                        if (listener != null) {
                            listener.closeKeyboard();
                            InputMethodManager imm = (InputMethodManager) searchEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                        }
                    }
                    searchEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, resource, 0);
                }
            });
            this.searchEditText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        // A lift counts as a tap on the search icon when its raw x is no more than
                        // the right drawable's width to the left of the field's right edge. Index
                        // 2 of getCompoundDrawables is the right-hand drawable.
                        if (motionEvent.getRawX() >= (searchEditText.getRight() - searchEditText.getCompoundDrawables()[2].getBounds().width())) {
                            /*
                             *  Tracking für "Suchfeld wird benutzt"
                             */
                            TrackingManager.getInstance().trackEventNew(view.getContext(), "search", "perform_search", searchEditText.getText().toString(), 0);

                            parent.get().beginSearch(searchEditText.getText().toString());
                            searchEditText.setText("");
                            InputMethodManager imm = (InputMethodManager) searchEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                            searchEditText.clearFocus();
                            // Consuming the lift keeps the EditText from also treating it as a tap
                            // in the text.
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }

    /**
     * A holder with one caption in the navigation headline font; setText replaces the caption.
     */
    public static class SimpleHeadItemViewHolder extends RecyclerView.ViewHolder {
        public TextView theCaptionTextView;

        public SimpleHeadItemViewHolder(View v) {
            super(v);
            theCaptionTextView = v.findViewById(R.id.navigation_item_description);
            theCaptionTextView.setTypeface(FontManager.getInstance(v.getContext()).getNavigationHeadlineFont());
        }

        public void setText(String text) {
            theCaptionTextView.setText(text);
        }
    }

    /**
     * Holds the views for head rows. Its icon gets a freshly generated id because ImageLoader
     * starts and cancels loads by view id, so every holder needs an id of its own. localIconPath
     * records which path the icon should currently show.
     */
    private class HeadViewHolder extends RecyclerView.ViewHolder {
        public TextView headline;
        private ImageView icon;
        private View rootLayout;
        public ImageView premium;
        private View divider;
        private String localIconPath = null;

        private HeadViewHolder(View itemView) {
            super(itemView);
            rootLayout = itemView;
            headline = itemView.findViewById(R.id.navigation_item_description);
            icon = itemView.findViewById(R.id.navigation_item_icon);
            premium = itemView.findViewById(R.id.navigation_item_premium);
            divider = itemView.findViewById(R.id.divider);
            premium.setImageResource(R.drawable.premium);
            icon.setId(ViewIdGenerator.generateViewId());
        }

        /**
         * A cached bitmap is shown at once. Otherwise any earlier load for this icon is cancelled,
         * the icon is blanked and a background load is started. LoadBitmapHeadItemHandler shows
         * its result only if localIconPath still equals this path.
         */
        public void loadIcon(String localPath) {
            this.localIconPath = localPath;
            if (headline.getText() != null) {
                Bitmap cachedBitmap = ImageLoader.getCachedBitmap(localPath);
                ImageLoader.cancelTaskByViewId(icon.getId());
                icon.setImageBitmap(null);
                if (cachedBitmap == null) {
                    ImageLoader.cancelTaskByViewId(icon.getId());
                    ImageLoader.loadBitmapFromLocalPath(localPath, localPath, icon.getId(), new LoadBitmapHeadItemHandler(this));
                } else {
                    icon.setImageBitmap(cachedBitmap);
                }
            }
        }

        /**
         * Forgetting the path makes the handler ignore a late load result for the previous item.
         */
        public void clearIcon() {
            icon.setImageBitmap(null);
            localIconPath = null;
        }

    }

    /**
     * Static and holding only a weak reference, so a pending message does not keep a recycled
     * holder alive. Handler's no-argument constructor ties it to the looper of the thread that
     * creates it, which is the thread running the bind.
     */
    static class LoadBitmapHeadItemHandler extends Handler {
        private WeakReference<HeadViewHolder> parent;

        LoadBitmapHeadItemHandler(HeadViewHolder holder) {
            this.parent = new WeakReference<>(holder);
        }

        @Override
        public void handleMessage(Message message) {
            Bundle data = message.getData();
            if (data != null) {
                String localPath = data.getString("localpath", "");
                HeadViewHolder holder = parent.get();
                // The message's "localpath" must equal the holder's current path. A holder rebound
                // to another icon, or cleared, skips the stale bitmap, which is then read from the
                // cache.
                if (holder != null && localPath.equals(holder.localIconPath)) {
                    holder.icon.setImageBitmap(ImageLoader.getCachedBitmap(localPath));
                }
            }
            super.handleMessage(message);
        }
    }

    private class SubItemViewHolder extends RecyclerView.ViewHolder {
        public TextView headline;
        public ImageView premium;
        private View rootLayout;
        private ImageView icon;
        private View divider;
        private String localIconPath = null;

        private SubItemViewHolder(View itemView) {
            super(itemView);
            rootLayout = itemView;
            headline = itemView.findViewById(R.id.navigation_item_description);
            /*
             Font anpassung
             */
            FontManager.initialize(itemView.getContext().getApplicationContext());
            headline.setTypeface(FontManager.getInstance(itemView.getContext()).getMenuItemFont());
            premium = itemView.findViewById(R.id.navigation_item_premium);
            premium.setImageResource(R.drawable.premium);
            icon = itemView.findViewById(R.id.navigation_item_icon);
            divider = itemView.findViewById(R.id.divider);
            icon.setId(ViewIdGenerator.generateViewId());
            // Any change to the headline cancels the pending icon load and forgets the path.
            // onBindViewHolder sets the headline before calling loadIcon, so the path set by
            // loadIcon survives; calling them the other way round would drop it.
            headline.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    ImageLoader.cancelTaskByViewId(icon.getId());
                    localIconPath = null;
                }
            });
        }

        public void loadIcon(String localPath) {
            this.localIconPath = localPath;
            if (headline.getText() != null) {
                Bitmap cachedBitmap = ImageLoader.getCachedBitmap(localPath);
                ImageLoader.cancelTaskByViewId(icon.getId());
                icon.setImageBitmap(null);
                if (cachedBitmap == null) {
                    ImageLoader.cancelTaskByViewId(icon.getId());
                    ImageLoader.loadBitmapFromLocalPath(localPath, localPath, icon.getId(), new LoadBitmapSubItemHandler(this));
                } else {
                    icon.setImageBitmap(cachedBitmap);
                }
            }
        }

        /**
         * Does nothing, unlike the head holder's version; stale icon results are dropped through
         * the headline watcher instead.
         */
        public void clearIcon() {
        }

    }

    /**
     * Works like LoadBitmapHeadItemHandler, but for sub rows. It updates the icon only while the
     * holder's localIconPath equals the loaded path.
     */
    static class LoadBitmapSubItemHandler extends Handler {
        private WeakReference<SubItemViewHolder> parent;

        LoadBitmapSubItemHandler(SubItemViewHolder holder) {
            this.parent = new WeakReference<>(holder);
        }

        @Override
        public void handleMessage(Message message) {
            Bundle data = message.getData();
            if (data != null) {
                String localPath = data.getString("localpath", "");
                SubItemViewHolder holder = parent.get();
                if (holder != null && localPath.equals(holder.localIconPath)) {
                    holder.icon.setImageBitmap(ImageLoader.getCachedBitmap(localPath));
                }
            }
            super.handleMessage(message);
        }
    }

    private class WeatherViewHolder extends RecyclerView.ViewHolder {
        private TextView maxTemperatureTextView;
        private TextView minTemperatureTextView;
        private ImageView weatherIcon;

        private WeatherViewHolder(View itemView) {
            super(itemView);
            // A layout whose root is GONE has its padding removed.
            if (itemView.getVisibility() == View.GONE) {
                itemView.setPadding(0, 0, 0, 0);
            }
            this.minTemperatureTextView = itemView.findViewById(R.id.min_temperature);
            this.maxTemperatureTextView = itemView.findViewById(R.id.max_temperature);
            this.minTemperatureTextView.setTypeface(FontManager.getInstance(itemView.getContext()).getWeatherValueFont());
            this.maxTemperatureTextView.setTypeface(FontManager.getInstance(itemView.getContext()).getWeatherValueFont());

            TextView tempMinText = itemView.findViewById(R.id.temp_min_text_view);
            TextView tempMaxText = itemView.findViewById(R.id.temp_max_text_view);

            tempMinText.setTypeface(FontManager.getInstance(itemView.getContext()).getWeatherOverlineFont());
            tempMaxText.setTypeface(FontManager.getInstance(itemView.getContext()).getWeatherOverlineFont());

            weatherIcon = itemView.findViewById(R.id.weather_icon);
        }
    }

    /**
     * An empty row, used for weather or search when they are turned off and for any unknown holder
     * type.
     */
    private static class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class VersionViewHolder extends RecyclerView.ViewHolder {
        public TextView versionInfoTextView;

        /**
         * The text is built once at creation from the app name and versionName through a format
         * resource. If the package lookup fails, the version part is empty. Locale.GERMAN fixes
         * the locale used for formatting.
         */
        public VersionViewHolder(View view) {
            super(view);
            this.versionInfoTextView = view.findViewById(R.id.version_info_text_view);
            String name = view.getContext().getString(R.string.app_name);
            String version = "";
            PackageManager pm = view.getContext().getPackageManager();
            if (pm != null) {
                try {
                    PackageInfo info = pm.getPackageInfo(view.getContext().getPackageName(), 0);
                    version = info.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    // left blank
                }
            }
            view.setBackgroundColor(view.getResources().getColor(R.color.white));

            this.versionInfoTextView.setText(String.format(Locale.GERMAN, view.getContext().getString(R.string.version_info_string)  , name, version));
        }
    }

    private class SeparatorViewHolder extends RecyclerView.ViewHolder {
        public SeparatorViewHolder(View itemView) {
            super(itemView);
            // Returning true consumes every touch on the row, so touches never reach the row's own
            // press and click handling.
            itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }
    }

    /**
     * Shows the stored user's login name in the topaz colour and the first and last name, read
     * from the database on every bind, so the row follows a logout.
     */
    private static class LoginInfoViewHolder extends RecyclerView.ViewHolder {
        private TextView usernameTextView;
        private TextView clearNameTextView;

        public LoginInfoViewHolder(View itemView) {
            super(itemView);
            this.usernameTextView = itemView.findViewById(R.id.username_text);
            this.clearNameTextView = itemView.findViewById(R.id.name_text);
            // Setting an empty click listener makes the row clickable while a tap does nothing.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            this.usernameTextView.setTypeface(FontManager.getInstance(itemView.getContext()).getNavigationTextFont());
            this.clearNameTextView.setTypeface(FontManager.getInstance(itemView.getContext()).getNavigationHeadlineFont());
        }

        /**
         * Clears the username and its description first, so a missing user or an empty username
         * leaves no old text. First and last name are joined with no space between them, and the
         * description reads that name followed by the username.
         */
        public void updateData() {
            DatabaseStandard instance = DatabaseStandard.Companion.getInstance(itemView.getContext());
            EntityUser currentUser = instance.daoUser().getUserPlain();
            this.usernameTextView.setText("");
            this.usernameTextView.setContentDescription(null);
            if (currentUser != null) {
                if (currentUser.getUsername().length() > 0) {
                        SpannableString spannableString = new SpannableString(currentUser.getUsername());
                        spannableString.setSpan( new ForegroundColorSpan(ResourcesCompat.getColor(itemView.getResources(), R.color.topaz, itemView.getContext().getTheme())), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        usernameTextView.setText(spannableString);
                }
            }
            String name = "";
            if (currentUser != null) {
                name = currentUser.getFirstname() + currentUser.getLastname();
            }
            this.clearNameTextView.setText(name);

            if (currentUser != null) {
                this.usernameTextView.setContentDescription("Eingeloggt als " +  name + " " + currentUser.getUsername());
            }
        }
    }

    private static class RegionInfoViewHolder extends RecyclerView.ViewHolder {
        private TextView captionTextView;
        private TextView headlineTextView;
        private TextView subheadlineTextView;
        private ImageView icon;
        private String localIconPath = null;

        public RegionInfoViewHolder(View itemView) {
            super(itemView);
            this.captionTextView = itemView.findViewById(R.id.region_info_caption);
            this.headlineTextView = itemView.findViewById(R.id.region_info_headline);
            this.subheadlineTextView = itemView.findViewById(R.id.region_info_subheadline);

            // A tap opens the region picker with should_start_next_activity set to false.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(itemView.getContext(), RegionPickerActivity.class);
                    intent.putExtra("should_start_next_activity", false);
                    itemView.getContext().startActivity(intent);
                }
            });

            this.captionTextView.setText("Verfügbare Ausgaben");
            this.icon = itemView.findViewById(R.id.region_info_icon);

            this.captionTextView.setTypeface(FontManager.getInstance(itemView.getContext()).getNavigationHeadlineFont());
            DatabaseStandard instance = DatabaseStandard.Companion.getInstance(itemView.getContext());
            String headlineText = "";
            String subheadlineText = "";
            if (instance != null) {
                EntityUser selectedUser = instance.daoUser().getUserPlain();
                List<EntityRegion> regions = instance.daoRegions().getRegions();
                if (selectedUser != null) {
                    // A null stored region becomes -1, and the labels of the first region whose id
                    // equals that value fill both lines. With no user or no match, both lines stay
                    // empty.
                    int selectedRegionId = (selectedUser.getSelected_region() == null) ? -1 : selectedUser.getSelected_region();
                    for (EntityRegion nextRegion : regions) {
                        if (nextRegion.get_id() == selectedRegionId) {
                            headlineText = nextRegion.getLabel();
                            subheadlineText = nextRegion.getSubLabel();
                            break;
                        }
                    }
                }
            }
            this.headlineTextView.setText(headlineText);
            this.subheadlineTextView.setText(subheadlineText);

            //  Accessibility
            if (!subheadlineText.equals("")) {
                itemView.setContentDescription("Verfügbare Ausgaben auswählen. Sie lesen gerade:" + subheadlineText);
            } else {
                itemView.setContentDescription("Verfügbare Ausgaben auswählen. Sie haben keine Ausgabe ausgewählt.");
            }
            this.headlineTextView.setTypeface(FontManager.getInstance(itemView.getContext()).getNavigationHeadlineFont());
            this.subheadlineTextView.setTypeface(FontManager.getInstance(itemView.getContext()).getNavigationTextFont());
            icon.setId(ViewIdGenerator.generateViewId());
        }

        /**
         * Reads user and regions again on each bind, repeating the constructor's lookup, so a
         * region chosen in the picker shows from the next bind on.
         */
        public void updateData() {
            String headlineText = "";
            String subheadlineText = "";
            DatabaseStandard instance = DatabaseStandard.Companion.getInstance(itemView.getContext());
            if (instance != null) {
                EntityUser selectedUser = instance.daoUser().getUserPlain();
                List<EntityRegion> regions = instance.daoRegions().getRegions();
                if (selectedUser != null) {
                    int selectedRegionId = (selectedUser.getSelected_region() == null) ? -1 : selectedUser.getSelected_region();
                    for (EntityRegion nextRegion : regions) {
                        if (nextRegion.get_id() == selectedRegionId) {
                            headlineText = nextRegion.getLabel();
                            subheadlineText = nextRegion.getSubLabel();
                            break;
                        }
                    }
                }
            }
            this.headlineTextView.setText(headlineText);
            this.subheadlineTextView.setText(subheadlineText);
        }


        public void clearIcon() {
        }
    }

    private static class RefactoredSettingsViewHolder extends RecyclerView.ViewHolder {
        private TextView captionTextView;
        private ImageView icon;
        private String localIconPath = null;

        /**
         * Caption and description are fixed here. onBindViewHolder replaces the caption with the
         * item's headline and sets the gears icon.
         */
        public RefactoredSettingsViewHolder(View itemView) {
            super(itemView);
            this.captionTextView = itemView.findViewById(R.id.refactored_settings_caption);
            this.captionTextView.setText("Einstellungen");
            this.icon = itemView.findViewById(R.id.refactored_settings_icon);

            this.captionTextView.setTypeface(FontManager.getInstance(itemView.getContext()).getNavigationHeadlineFont());
            icon.setId(ViewIdGenerator.generateViewId());

            this.captionTextView.setContentDescription("Einstellungen");
        }


        public void clearIcon() {
        }
    }

    private static class SimpleIconViewHolder extends RecyclerView.ViewHolder {
        private TextView captionTextView;
        private ImageView icon;
        private String localIconPath = null;

        /**
         * The caption starts as "Abmelden" and is replaced at bind by the item's headline, for
         * both logout (14) and digital pass (19) rows.
         */
        public SimpleIconViewHolder(View itemView) {
            super(itemView);
            this.captionTextView = itemView.findViewById(R.id.simple_icon_caption);
            this.captionTextView.setText("Abmelden");
            this.icon = itemView.findViewById(R.id.simple_icon_icon);

            this.captionTextView.setTypeface(FontManager.getInstance(itemView.getContext()).getNavigationHeadlineFont());
            icon.setId(ViewIdGenerator.generateViewId());
        }


        public void clearIcon() {
        }
    }
}
