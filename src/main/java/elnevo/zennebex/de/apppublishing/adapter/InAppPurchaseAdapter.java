/*
 * Displays purchasable items in a RecyclerView, with one extra info-text row after the last item.
 * The first constructor and setPurchaseArrayList sort the purchases through a TreeSet.
 * setPurchasePriceArrayList then matches prices to purchases by SKU and stores them at the same
 * indexes as the purchases. Each bound purchase row shows its name, followed by its price when
 * known, and receives its id. Clicks are reported through the listener that every purchase view
 * holder receives.
 */
package elnevo.zennebex.de.apppublishing.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import elnevo.zennebex.de.apppublishing.R;
import elnevo.zennebex.de.apppublishing.viewholder.BaseViewHolder;
import elnevo.zennebex.de.apppublishing.viewholder.InAppPurchaseViewHolder;

import pridano.zennebex.de.datalibrary.data.DataObjectRefactored;
import pridano.zennebex.de.datalibrary.data.PurchaseRefactored;

import java.util.ArrayList;
import java.util.TreeSet;

public class InAppPurchaseAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    private onInAppPurchaseClickedListener listener;

    private ArrayList<PurchaseRefactored> purchaseArrayList;
    /**
     * Index-aligned with purchaseArrayList; stays null until setPurchasePriceArrayList or the
     * three-argument constructor sets it.
     */
    private ArrayList<String> purchasePriceArrayList;

    private static final int VIEW_TYPE_IN_APP_PURCHASE = 0;
    private static final int VIEW_TYPE_INFO_TEXT = 1;

    public InAppPurchaseAdapter(ArrayList<PurchaseRefactored> purchaseArrayList, onInAppPurchaseClickedListener listener){
        this.listener = listener;
        this.purchaseArrayList = sortArrayList(purchaseArrayList);
    }

    /**
     * Uses PurchaseRefactored's natural ordering, and entries that compare as equal are kept only
     * once. A null list throws a NullPointerException.
     */
    private ArrayList<PurchaseRefactored> sortArrayList(ArrayList<PurchaseRefactored> purchaseArrayList) {
        TreeSet<PurchaseRefactored> sortedPurchases = new TreeSet<PurchaseRefactored>(purchaseArrayList);
        return new ArrayList<PurchaseRefactored>(sortedPurchases);
    }

    /**
     * The price list is not rebuilt here, so prices line up with the new order only after
     * setPurchasePriceArrayList runs again.
     */
    public void setPurchaseArrayList(ArrayList<PurchaseRefactored> purchases) {
        this.purchaseArrayList = sortArrayList(purchases);
        this.notifyDataSetChanged();
    }

    /**
     * purchasePrices and purchaseSkus are parallel lists. For example, purchases [A, B] with SKUs
     * [B] and prices ["1.99"] produce ["", "1.99"].
     */
    public void setPurchasePriceArrayList(ArrayList<String> purchasePrices, ArrayList<String> purchaseSkus) {
        // TODO: purchasePriceArrayList as HashMap<String, String> Content is <sku of purchase, price of purchase>
        if (purchaseArrayList == null) {
            purchaseArrayList = new ArrayList<PurchaseRefactored>();
        }
        if (purchasePriceArrayList == null) {
            purchasePriceArrayList = new ArrayList<String>();
        }
        purchasePriceArrayList.clear();
        int x = 0;
        // x always equals the list's current size, so add(x, …) appends to the end.
        for (PurchaseRefactored purchaseInfoObj : purchaseArrayList) {
            boolean found = false;
            // Linear search; the first SKU that equals the purchase id supplies the price.
            for (int y = 0; y < purchaseSkus.size(); y++) {
                if (purchaseInfoObj.getId().equals(purchaseSkus.get(y))) {
                    purchasePriceArrayList.add(x, purchasePrices.get(y));
                    found = true;
                    break;
                }
            }
            // keep prices aligned with purchases when no price is known
            if (!found) {
                purchasePriceArrayList.add(x, "");
            }
            x++;
        }
        this.notifyDataSetChanged();
    }

    /**
     * Unlike the other constructor, this one keeps both lists as given, with no sorting or
     * alignment.
     */
    public InAppPurchaseAdapter(ArrayList<PurchaseRefactored> purchaseArrayList, ArrayList<String> purchasePriceArrayList, onInAppPurchaseClickedListener listener){
        this.listener = listener;
        this.purchaseArrayList = purchaseArrayList;
        this.purchasePriceArrayList = purchasePriceArrayList;
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        if(viewType == VIEW_TYPE_IN_APP_PURCHASE) {
            return new InAppPurchaseViewHolder(layoutInflater.inflate(R.layout.in_app_purchase_view_holder, parent, false), this.listener);
        } else {
            return new InfoTextViewHolder(layoutInflater.inflate(R.layout.info_text_view_holder, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        if(getItemViewType(position) == VIEW_TYPE_IN_APP_PURCHASE) {
            if (holder instanceof InAppPurchaseViewHolder) {
                InAppPurchaseViewHolder purchaseHolder = (InAppPurchaseViewHolder) holder;
                // When a price list exists, the row reads "name price". If no price is stored at
                // this index, or the price is empty, the text is just the name followed by a
                // space.
                if(this.purchasePriceArrayList != null && purchaseArrayList.size() > position) {
                    // name of the purchase followed by its price, if available
                    StringBuilder sb = new StringBuilder("");
                    sb.append(purchaseArrayList.get(position).getName()).append(" ");
                    if(purchasePriceArrayList.size() > position) {
                        sb.append(purchasePriceArrayList.get(position));
                    }
                    purchaseHolder.applyText(sb.toString());
                } else {
                    purchaseHolder.applyText(purchaseArrayList.get(position).getName());
                }
                // The id is stored on the holder so that a click can identify the purchase.
                purchaseHolder.setInAppPurchaseId(purchaseArrayList.get(position).getId());
            }
        }
        else{
            getItemViewType(position);
        }
    }

    @Override
    public int getItemCount() {
        // The extra slot is the info-text row, so a null list still shows that single row.
        if(this.purchaseArrayList != null) {
            return this.purchaseArrayList.size()+1;
        }
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 purchases the count is 4: positions 0 to 2 are purchases and position 3 is the
        // info text.
        if(this.purchaseArrayList != null && position < purchaseArrayList.size()) {
            return VIEW_TYPE_IN_APP_PURCHASE;
        } else {
            return VIEW_TYPE_INFO_TEXT;
        }
    }

    /**
     * Holds the info-text row; its text comes from the layout, so neither fillWithContent overload
     * binds anything.
     */
    static class InfoTextViewHolder extends BaseViewHolder {

        public TextView infoTextTextView;

        public InfoTextViewHolder(View itemView) {
            super(itemView);
            infoTextTextView = itemView.findViewById(R.id.inapp_purchase_info_text);
        }

        @Override
        public void fillWithContent(ArrayList<DataObjectRefactored> objectList) {
            //do nothing
        }

        @Override
        public void fillWithContent(DataObjectRefactored dataObject) {
            //do nothing
        }
    }

    /**
     * Implemented by the screen that receives clicks; InAppPurchaseViewHolder supplies the string
     * argument.
     */
    public interface onInAppPurchaseClickedListener{
        void onInAppPurchaseClicked(String purchaseDataUrl);
    }
}
