/*
 * Lays out kiosk issues in a tablet grid with four per row. getItemCount gives one row per four
 * items, rounded up, plus one trailing row. getItemViewType marks that last row as type 1, so
 * onCreateViewHolder inflates the empty layout for it. onBindViewHolder passes each holder the
 * slice of data for its row.
 */
package elnevo.zennebex.de.apppublishing.viewholder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import elnevo.zennebex.de.apppublishing.R;

import pridano.zennebex.de.datalibrary.data.DataObjectRefactored;

import java.util.ArrayList;

public class KioskIssueTabletAdapter extends RecyclerView.Adapter<BaseViewHolder>
{
	private ArrayList<DataObjectRefactored> data;
	
	public KioskIssueTabletAdapter(ArrayList<DataObjectRefactored> data)
	{
		this.data = data;
	}
	
	@Override
	public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		
		return (viewType == 0) ? new KioskIssueTabletViewHolder(inflater.inflate(R.layout.tablet_kiosk_items_row, parent, false)) : new EmptyViewHolder(inflater.inflate(R.layout.kiosk_empty, parent, false));
	}
	
	@Override
	public void onBindViewHolder(BaseViewHolder holder, int position)
	{
		// Row position p takes items 4p to 4p+3 where they exist; with 6 items, row 1 gets items 4
		// and 5, and the trailing row gets an empty list.
		ArrayList<DataObjectRefactored> chunkList = new ArrayList<>();
		int itemsPerRow = 4;
		
		for(int i = 0; i < itemsPerRow; i++)
		{
			if(data.size() > (position * itemsPerRow + i))
			{
				chunkList.add(data.get(position * itemsPerRow + i));
			}
		}
		
		holder.fillWithContent(chunkList);
	}
	
	@Override
	public int getItemCount()
	{
		int rows = 0;
		int dataSize = (data != null) ? data.size() : 0;
		if(data != null)
		{
			// Together with the increment below, this rounds dataSize/4 up: 6/4=1.5 rounds to 2,
			// 7/4 rounds to 2, and 5/4=1.25 rounds to 1, then becomes 2.
			rows = Math.round((float) dataSize / 4.0f);
			if(dataSize % 4 == 1)
			{
				rows++;
			}
		}
		// An empty or null list yields no rows at all, not even the trailing one.
		if(rows > 0)
		{
			rows++;
		}
		return rows;
	}
	
	@Override
	public int getItemViewType(int position)
	{
		// Only the last row is type 1.
		return ( position < getItemCount() - 1) ? 0 : 1;
	}
	
	private static class EmptyViewHolder extends BaseViewHolder
	{
		public EmptyViewHolder(View itemView)
		{
			super(itemView);
		}
		
		@Override
		public void fillWithContent(ArrayList<DataObjectRefactored> objects)
		{
		
		}
		
		@Override
		public void fillWithContent(DataObjectRefactored object)
		{
		
		}
	}
}
