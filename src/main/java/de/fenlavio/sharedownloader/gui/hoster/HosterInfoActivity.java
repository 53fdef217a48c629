/*
 * Shows the active account's details as text in a single TextView. The hoster is asked on a new
 * thread, off the main thread, and the Handler posts the result back to change the view. A null
 * result shows the invalid-account text instead.
 */
package de.fenlavio.sharedownloader.gui.hoster;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.fenlavio.sharedownloader.MainApplication;
import de.fenlavio.sharedownloader.R;
import de.fenlavio.sharedownloader.account.AccountInfo;
import de.fenlavio.sharedownloader.utils.Utils;

/**
 * Info tab of HosterActivity: what the hoster reports about the active account.
 */
public class HosterInfoActivity extends Fragment {

	private Handler handler = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final TextView view = (TextView) inflater.inflate(R.layout.hoster_info_activity, container, false);
		final MainApplication mainApplication = (MainApplication) getActivity().getApplicationContext();
		view.setText(R.string.load_data);

		new Thread(new Runnable() {
			@Override
			public void run() {
				final AccountInfo info = mainApplication.getHosterController()
						.getHoster(mainApplication.getAktiveAccount()).fetchAccountInfo();
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (info == null) {
							view.setText(R.string.account_data_invalide);
						} else {
							// The account_info string takes four format arguments in this order:
							// user id, file count, folder count and formatted used space.
							view.setText(view.getResources().getString(R.string.account_info, info.getUserId(), info.getFileCount(),
									info.getFolderCount(), Utils.formatSize(info.getUsedSpace())));
						}
					}
				});
			}
		}).start();
		return view;
	}
}
