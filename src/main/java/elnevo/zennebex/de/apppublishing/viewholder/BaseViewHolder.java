package elnevo.zennebex.de.apppublishing.viewholder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import pridano.zennebex.de.datalibrary.data.DataObjectRefactored;

import java.util.ArrayList;

/**
 * A row of a content list, filled either with several data objects or with one.
 */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder
{
	public BaseViewHolder(View itemView)
	{
		super(itemView);
	}
	
	public abstract void fillWithContent(ArrayList<DataObjectRefactored> objectList);
	
	public abstract void fillWithContent(DataObjectRefactored dataObject);
}
