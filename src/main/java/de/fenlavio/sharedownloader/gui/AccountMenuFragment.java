/*
 * Inflates the static slide-menu layout; it has no state or listeners of its own.
 */
package de.fenlavio.sharedownloader.gui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;

import de.fenlavio.sharedownloader.R;

/**
 * 
 * This fragment is the SlideMenu representation
 *
 */
public class AccountMenuFragment extends SherlockFragment {

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {

		// With a null parent, the layout's root layout parameters are not resolved against the
		// container.
		return inflater.inflate(R.layout.slidermenu, null);
	}
}
