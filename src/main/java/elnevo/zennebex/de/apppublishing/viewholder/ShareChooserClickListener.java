/*
 * A click handler that shares a headline, text and link through the system app chooser. onClick
 * builds a plain-text ACTION_SEND intent with the headline as subject and "text: url" as body. It
 * wraps the intent in a chooser titled from a string resource and starts it through the owning
 * AutoFillShareBarViewHolder.
 */
package elnevo.zennebex.de.apppublishing.viewholder;

import android.content.Intent;
import android.view.View;

import elnevo.zennebex.de.apppublishing.R;

import pridano.zennebex.de.datalibrary.data.DataObjectContentRefactored;

class ShareChooserClickListener implements View.OnClickListener
{
	final AutoFillShareBarViewHolder viewHolder;
	final DataObjectContentRefactored headline;
	final DataObjectContentRefactored mainText;
	final DataObjectContentRefactored link;
	
	ShareChooserClickListener(final AutoFillShareBarViewHolder viewHolder, final DataObjectContentRefactored headline, final DataObjectContentRefactored mainText, final DataObjectContentRefactored link)
	{
		this.viewHolder = viewHolder;
		this.headline = headline;
		this.mainText = mainText;
		this.link = link;
	}
	
	@Override
	public void onClick(View view)
	{
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, headline.getText());
		// The body joins main text and URL with a colon, so text Story and URL u become "Story:
		// u".
		shareIntent.putExtra(Intent.EXTRA_TEXT, mainText.getText() + ": " + link.getUrl());
		
		shareIntent.setType("text/plain");
		
		viewHolder.startActivity(Intent.createChooser(shareIntent, viewHolder.itemView.getResources().getString(R.string.share_chooser)));
	}
}
