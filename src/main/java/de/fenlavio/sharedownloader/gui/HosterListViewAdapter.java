/*
 * Renders each Account as a list row with its hoster icon, hoster name and user id. Rows are
 * recycled through a Holder stored as the view tag, so findViewById runs only when a row is first
 * inflated. The icon resource id comes from the application's hoster controller, looked up by the
 * account's hoster name.
 */
package de.fenlavio.sharedownloader.gui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.fenlavio.sharedownloader.MainApplication;
import de.fenlavio.sharedownloader.R;
import de.fenlavio.sharedownloader.account.Account;

/**
 * 
 * Adapter for the account list
 *
 */
public class HosterListViewAdapter extends ArrayAdapter<Account> {

	private Context context;
	private int layoutResourceId;
	/**
	 * The same array is passed to the superclass; getView indexes it directly, so it must stay
	 * aligned with the adapter's items.
	 */
	private Account[] data;

	public HosterListViewAdapter(final Context context, final int layoutResourceId,
			final Account[] data) {
		super(context, layoutResourceId, data);
		this.context = context;
		this.layoutResourceId = layoutResourceId;
		this.data = data;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		View row = convertView;
		Holder holder = null;
		if (row == null) {
			// The context must be an Activity, or this cast fails.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new Holder();
			holder.imgIcon = (ImageView) row.findViewById(R.id.hlir_hoster_img);
			holder.hosterName = (TextView) row.findViewById(R.id.hlir_hoster_name);
			holder.userId = (TextView) row.findViewById(R.id.hlir_user_id);

			row.setTag(holder);
		} else {
			// A recycled row already carries its Holder, so only the bound values change.
			holder = (Holder) row.getTag();
		}

		Account acc = data[position];
		holder.imgIcon.setImageResource(((MainApplication) context.getApplicationContext()).getHosterController()
				.getHosterIcon(acc.getHoster()));

		holder.hosterName.setText(acc.getHoster());
		holder.userId.setText(acc.getUserId());
		return row;
	}

	static class Holder {
		ImageView imgIcon;
		TextView hosterName;
		TextView userId;
	}

}
