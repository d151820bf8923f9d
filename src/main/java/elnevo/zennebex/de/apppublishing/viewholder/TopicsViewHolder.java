package elnevo.zennebex.de.apppublishing.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import elnevo.zennebex.de.apppublishing.R;

/**
 * One push topic row: its title and, unless it is a heading, a switch for the subscription.
 */
public class TopicsViewHolder extends RecyclerView.ViewHolder
{
	private final TextView label;
	private final SwitchCompat topicSwitch;
	private String id;
	private boolean hasSwitch;
	
	public TopicsViewHolder(View itemView)
	{
		super(itemView);
		label = itemView.findViewById(R.id.topics_label);
		topicSwitch = itemView.findViewById(R.id.topics_switch);
	}
	
	public void bind(String id, String title, boolean hasSwitch, boolean active, boolean enabled)
	{
		this.id = id;
		this.hasSwitch = hasSwitch;
		label.setText(title);
		topicSwitch.setVisibility(hasSwitch ? View.VISIBLE : View.GONE);
		topicSwitch.setChecked(active);
		topicSwitch.setEnabled(enabled);
	}
	
	public boolean hasSwitch()
	{
		return hasSwitch;
	}
	
	/**
	 * The topic id, or null for a row without one.
	 */
	public String getId()
	{
		return id;
	}
	
	/**
	 * Flips the switch and returns its new state: true means subscribed.
	 */
	public boolean changeState()
	{
		topicSwitch.setChecked(!topicSwitch.isChecked());
		return topicSwitch.isChecked();
	}
}
