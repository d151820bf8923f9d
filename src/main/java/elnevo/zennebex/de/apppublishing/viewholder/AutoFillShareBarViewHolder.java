package elnevo.zennebex.de.apppublishing.viewholder;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import elnevo.zennebex.de.apppublishing.R;

import pridano.zennebex.de.datalibrary.data.DataObjectContentRefactored;
import pridano.zennebex.de.datalibrary.data.DataObjectRefactored;

import java.util.ArrayList;

/**
 * A share bar for an article: one button per app that takes shared plain text, straight to that
 * app, and one button for the system chooser. The headline is the content of the article's child
 * of type 6, the main text that of its child of type 5 (the kiosk's name and text types), and the
 * link the article's own content URL. Without all three the bar is hidden.
 */
public class AutoFillShareBarViewHolder extends BaseViewHolder
{
	private static final int TYPE_HEADLINE = 6;
	private static final int TYPE_MAIN_TEXT = 5;
	
	private final ViewGroup container;
	
	public AutoFillShareBarViewHolder(View itemView)
	{
		super(itemView);
		container = itemView.findViewById(R.id.share_bar_container);
	}
	
	@Override
	public void fillWithContent(ArrayList<DataObjectRefactored> objectList)
	{
		if(objectList != null && !objectList.isEmpty())
		{
			fillWithContent(objectList.get(0));
		}
	}
	
	@Override
	public void fillWithContent(DataObjectRefactored dataObject)
	{
		container.removeAllViews();
		DataObjectContentRefactored headline = findContent(dataObject, TYPE_HEADLINE);
		DataObjectContentRefactored mainText = findContent(dataObject, TYPE_MAIN_TEXT);
		DataObjectContentRefactored link = dataObject.getContent();
		if(headline == null || mainText == null || link == null)
		{
			itemView.setVisibility(View.GONE);
			return;
		}
		itemView.setVisibility(View.VISIBLE);
		
		PackageManager packageManager = itemView.getContext().getPackageManager();
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		for(ResolveInfo resolveInfo : packageManager.queryIntentActivities(shareIntent, 0))
		{
			ImageButton button = new ImageButton(itemView.getContext());
			button.setImageDrawable(resolveInfo.loadIcon(packageManager));
			button.setContentDescription(resolveInfo.loadLabel(packageManager));
			button.setOnClickListener(new ShareTargetClickListener(this, resolveInfo.activityInfo, headline, mainText, link));
			container.addView(button);
		}
		Button chooserButton = new Button(itemView.getContext());
		chooserButton.setText(R.string.share_chooser);
		chooserButton.setOnClickListener(new ShareChooserClickListener(this, headline, mainText, link));
		container.addView(chooserButton);
	}
	
	void startActivity(Intent intent)
	{
		itemView.getContext().startActivity(intent);
	}
	
	/**
	 * Shares straight to the given activity; throws ActivityNotFoundException when it is gone.
	 */
	void startShare(ComponentName componentName, String subject, String text)
	{
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setComponent(componentName);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		startActivity(shareIntent);
	}
	
	private static DataObjectContentRefactored findContent(DataObjectRefactored dataObject, int type)
	{
		if(dataObject.getChildren() != null)
		{
			for(DataObjectRefactored child : dataObject.getChildren())
			{
				if(child.getType() == type && child.getContent() != null)
				{
					return child.getContent();
				}
			}
		}
		return null;
	}
}
