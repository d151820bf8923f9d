/*
 * A click handler bound to one share target activity. onClick names that activity by package and
 * class and passes the headline and a "text: url" body to AutoFillShareBarViewHolder.startShare,
 * so the share goes to that target without a chooser.
 */
package elnevo.zennebex.de.apppublishing.viewholder;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.Toast;

import pridano.zennebex.de.datalibrary.data.DataObjectContentRefactored;

class ShareTargetClickListener implements View.OnClickListener
{
	final AutoFillShareBarViewHolder viewHolder;
	/**
	 * Supplies the package and class name of the activity that receives the share.
	 */
	final ActivityInfo activityInfo;
	final DataObjectContentRefactored headline;
	final DataObjectContentRefactored mainText;
	final DataObjectContentRefactored link;
	
	ShareTargetClickListener(final AutoFillShareBarViewHolder viewHolder, final ActivityInfo activityInfo, final DataObjectContentRefactored headline, final DataObjectContentRefactored mainText, final DataObjectContentRefactored link)
	{
		this.viewHolder = viewHolder;
		this.activityInfo = activityInfo;
		this.headline = headline;
		this.mainText = mainText;
		this.link = link;
	}
	
	@Override
	public void onClick(View view)
	{
		// If the target activity cannot be found, the ActivityNotFoundException is caught and a
		// long toast is shown instead.
		try
		{
			viewHolder.startShare(new ComponentName(activityInfo.packageName, activityInfo.name), headline.getText(), mainText.getText() + ": " + link.getUrl());
		}
		catch(ActivityNotFoundException e)
		{
			Toast.makeText(viewHolder.itemView.getContext(), "Activity not found!", Toast.LENGTH_LONG).show();
		}
	}
}
