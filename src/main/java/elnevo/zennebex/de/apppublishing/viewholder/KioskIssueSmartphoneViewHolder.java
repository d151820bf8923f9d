/*
 * Fills a row of issue slots, one per view id given to the constructor, from a list of data
 * objects matched by position.
 */
package elnevo.zennebex.de.apppublishing.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import elnevo.zennebex.de.apppublishing.R;

import pridano.zennebex.de.datalibrary.data.DataObjectContentRefactored;
import pridano.zennebex.de.datalibrary.data.DataObjectRefactored;

import java.util.ArrayList;

/**
 * A kiosk row of two issues side by side. Each issue shows its title (the content text) and its
 * cover (the content URL); an unused place stays empty.
 */
public class KioskIssueSmartphoneViewHolder extends BaseViewHolder
{
	private final View[] issueViews;
	
	public KioskIssueSmartphoneViewHolder(View itemView)
	{
		this(itemView, R.id.kiosk_issue_1, R.id.kiosk_issue_2);
	}
	
	/**
	 * The slot count equals the number of ids: two for smartphones and four in the tablet
	 * subclass.
	 */
	KioskIssueSmartphoneViewHolder(View itemView, int... issueViewIds)
	{
		super(itemView);
		issueViews = new View[issueViewIds.length];
		for(int i = 0; i < issueViewIds.length; i++)
		{
			issueViews[i] = itemView.findViewById(issueViewIds[i]);
		}
	}
	
	@Override
	public void fillWithContent(ArrayList<DataObjectRefactored> objectList)
	{
		for(int i = 0; i < issueViews.length; i++)
		{
			// Slot i takes item i. With 3 items and 2 slots, the third item is ignored; with 1
			// item, the second slot is hidden. INVISIBLE keeps the slot's space.
			DataObjectContentRefactored content = (i < objectList.size()) ? objectList.get(i).getContent() : null;
			if(content == null)
			{
				issueViews[i].setVisibility(View.INVISIBLE);
				continue;
			}
			issueViews[i].setVisibility(View.VISIBLE);
			((TextView) issueViews[i].findViewById(R.id.kiosk_issue_title)).setText(content.getText());
			ImageView cover = issueViews[i].findViewById(R.id.kiosk_issue_cover);
			Glide.with(cover).load(content.getUrl()).into(cover);
		}
	}
	
	@Override
	public void fillWithContent(DataObjectRefactored dataObject)
	{
		// A single object fills the first slot and the other slots are hidden.
		ArrayList<DataObjectRefactored> objectList = new ArrayList<>();
		objectList.add(dataObject);
		fillWithContent(objectList);
	}
}
