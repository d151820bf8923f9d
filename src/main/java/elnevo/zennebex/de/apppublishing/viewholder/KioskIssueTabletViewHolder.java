package elnevo.zennebex.de.apppublishing.viewholder;

import android.view.View;

import elnevo.zennebex.de.apppublishing.R;

/**
 * The tablet kiosk row: four issues side by side.
 */
public class KioskIssueTabletViewHolder extends KioskIssueSmartphoneViewHolder
{
	public KioskIssueTabletViewHolder(View itemView)
	{
		super(itemView, R.id.kiosk_issue_1, R.id.kiosk_issue_2, R.id.kiosk_issue_3, R.id.kiosk_issue_4);
	}
}
