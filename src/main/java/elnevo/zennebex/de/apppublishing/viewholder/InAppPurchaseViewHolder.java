/*
 * A purchase row gets its text and purchase id from applyText and setInAppPurchaseId; both
 * fillWithContent methods do nothing here.
 */
package elnevo.zennebex.de.apppublishing.viewholder;

import android.view.View;
import android.widget.TextView;

import elnevo.zennebex.de.apppublishing.R;
import elnevo.zennebex.de.apppublishing.adapter.InAppPurchaseAdapter;

import pridano.zennebex.de.datalibrary.data.DataObjectRefactored;

import java.util.ArrayList;

/**
 * One purchase row: its text, and a tap hands the purchase's id to the listener.
 */
public class InAppPurchaseViewHolder extends BaseViewHolder
{
	private final TextView textView;
	private String inAppPurchaseId;
	
	public InAppPurchaseViewHolder(View itemView, final InAppPurchaseAdapter.onInAppPurchaseClickedListener listener)
	{
		super(itemView);
		textView = itemView.findViewById(R.id.in_app_purchase_text);
		// The listener reads inAppPurchaseId at tap time, so a recycled row reports the id set
		// last, or null if none was set. With a null listener, taps do nothing.
		itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if(listener != null)
				{
					listener.onInAppPurchaseClicked(inAppPurchaseId);
				}
			}
		});
	}
	
	public void applyText(String text)
	{
		textView.setText(text);
	}
	
	public void setInAppPurchaseId(String inAppPurchaseId)
	{
		this.inAppPurchaseId = inAppPurchaseId;
	}
	
	@Override
	public void fillWithContent(ArrayList<DataObjectRefactored> objectList)
	{
	}
	
	@Override
	public void fillWithContent(DataObjectRefactored dataObject)
	{
	}
}
