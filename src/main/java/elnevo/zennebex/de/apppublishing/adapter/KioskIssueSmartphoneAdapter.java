/*
 * Lays out kiosk issues two per row for phones, with one final row that inflates the kiosk_empty
 * layout. Each data row at position p is given a list holding the objects at indexes 2p and 2p+1,
 * or just 2p when the second index is past the end. A null list is replaced by an empty one, which
 * leaves only the final row.
 */
package elnevo.zennebex.de.apppublishing.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import elnevo.zennebex.de.apppublishing.R;
import elnevo.zennebex.de.apppublishing.viewholder.BaseViewHolder;
import elnevo.zennebex.de.apppublishing.viewholder.KioskIssueSmartphoneViewHolder;

import pridano.zennebex.de.datalibrary.data.DataObjectRefactored;

import java.util.ArrayList;

public class KioskIssueSmartphoneAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    private ArrayList<DataObjectRefactored> data;

    public KioskIssueSmartphoneAdapter(ArrayList<DataObjectRefactored> dataList) {
        this.data = dataList;
        if(dataList == null) {
            this.data = new ArrayList<>();
        }
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // View type 0 is a row of one or two issues; type 1 is the single trailing row.
        return viewType == 0 ? new KioskIssueSmartphoneViewHolder(layoutInflater.inflate(R.layout.smartphone_kiosk_items_row, parent, false)) : new EmptyViewHolder(layoutInflater.inflate(R.layout.kiosk_empty, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        if(getItemViewType(position) == 0){
            ArrayList<DataObjectRefactored> dataObjectRefactoredPair = new ArrayList<>();
            // Row 2 of a 5-item list takes index 4 only, because index 5 does not exist.
            dataObjectRefactoredPair.add(data.get(position*2));
            if(data.size() > (position*2+1)){
                dataObjectRefactoredPair.add(data.get(position*2+1));
            }
            holder.fillWithContent(dataObjectRefactoredPair);
        }
    }

    @Override
    public int getItemCount() {
        if(data != null){
            // Math.round rounds the half pair up: 5 items give 3 pair rows plus 1 trailing row,
            // which makes 4. 4 items give 3, and an empty list gives 1.
            return Math.round((float)data.size()/2f)+1;
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the last position gets type 1, so an empty list shows just that row.
        if(position != getItemCount()-1){
            return 0;
        }else{
            return 1;
        }
    }

    /**
     * Used for the trailing row; both fillWithContent overloads intentionally do nothing.
     */
    private static class EmptyViewHolder extends BaseViewHolder {

        EmptyViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void fillWithContent(ArrayList<DataObjectRefactored> objectList) {

        }

        @Override
        public void fillWithContent(DataObjectRefactored dataObject) {

        }
    }
}
