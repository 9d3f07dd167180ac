/*
 * Adapts a list of FRNMap user records into list rows, and each row shows four text fields and a
 * status icon. The adapter keeps the list it is given, so it reads the caller's list directly.
 * getView inflates the user_info layout only when no recycled row is passed in, and it caches the
 * row's child views in a ViewHolder stored as the row's tag. getIconForUser builds the icon from
 * the record's client type, talking flag, status and mute flag.
 */
package org.torvovan.client;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.torvovan.FRNMap;

public class UserListAdapter extends BaseAdapter
{
	private LayoutInflater mInflater;
	private ArrayList<FRNMap> users;
	
	public UserListAdapter(Context context, ArrayList<FRNMap> userlist)
	{
		super();
		users = userlist;
		mInflater = LayoutInflater.from(context);
	}
	@Override
	public int getCount()
	{
		return users.size();
	}

	@Override
	public Object getItem(int position)
	{
		return users.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The id is just the position, so ids change whenever the list is reordered.
		return position ;
	}
	
	/**
	 * Builds a two-letter drawable name: the first letter is the client type and the second is the
	 * state. For example, BC "Parrot", not talking, S "1" gives "rp", which is then looked up by
	 * name in the org.torvovan.client package.
	 */
	protected static Drawable getIconForUser(View v, FRNMap user)
	{
		StringBuilder resName;
		Drawable[] layers = new Drawable[2];
		Resources resources = v.getResources(); 
				
		boolean talking = false;
		
		// A record with no T key counts as not talking.
		if (user.containsKey("T"))
		{
			if (user.get("T").equals("1"))
				talking = true;
			else
				talking = false;
		}
		
		String bc = user.get("BC");
		// Integer.valueOf throws NumberFormatException if S is not numeric.
		int status = Integer.valueOf(user.get("S"));
				
		// Set the base abbreviation for the client type
		if (bc.equals("Crosslink"))
			resName = new StringBuilder("x");
		else if (bc.equals("PC Only"))
			resName = new StringBuilder("p");
		else if (bc.equals("Parrot"))
			resName = new StringBuilder("r");
		else
			resName = new StringBuilder("g");
				
		if (talking)
			resName.append("t"); // Go straight for talking, don't worry about the other conditions
		else {
			switch (status)
			{
				case 0: resName.append("a"); break; // Active
				case 1: resName.append("p"); break; // Pending Inactive
				case 2: resName.append("i"); break; // Inactive
				default: resName.append("i"); break; // Unknown status
			}
		}
		layers[0] = resources.getDrawable(resources.getIdentifier(resName.toString(), "drawable", "org.torvovan.client")); 
		
		// Check for the mute flag
		if (!user.get("M").equals("0")) {
			layers[1] = v.getResources().getDrawable(R.drawable.mute);
			
			return new LayerDrawable(layers);
		} else
			return layers[0];
	}
	
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		FRNMap user = users.get(position);
		
		// Inflation and findViewById run only for new rows; recycled rows get their views back
		// from the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.user_info, null);
						
			holder = new ViewHolder();
			
			holder.txtOperatorName = (TextView) convertView.findViewById(R.id.userOperatorName);
			holder.txtLocation = (TextView) convertView.findViewById(R.id.userLocation);
			holder.txtNation = (TextView) convertView.findViewById(R.id.userNation);
			holder.txtDescription = (TextView) convertView.findViewById(R.id.userDescription);
			holder.imgType = (ImageView) convertView.findViewById(R.id.userType);

			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();	
		}

		holder.txtOperatorName.setText(user.get("ON"));
		holder.txtLocation.setText(user.get("CT"));
		holder.txtNation.setText(user.get("NN"));
		holder.txtDescription.setText(user.get("DS"));
		// The icon is set on every bind, because a recycled row still shows the previous user's
		// icon.
		holder.imgType.setImageDrawable(getIconForUser(convertView, user));
		
		return convertView;
	}
	
	static class ViewHolder
	{
		TextView txtOperatorName;
		TextView txtLocation;
		TextView txtNation;
		TextView txtDescription;
		ImageView imgType;
	}

}
