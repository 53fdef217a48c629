package de.fenlavio.sharedownloader.hoster;

import de.fenlavio.sharedownloader.R;
import de.fenlavio.sharedownloader.account.Account;
import de.fenlavio.sharedownloader.hoster.service.MediaFireCom;

/**
 * The registered hosters, each with its name, class and icon at the same index.
 */
public class HosterController {

	private static final String[] HOSTER_NAMES = { "mediafire.com" };
	private static final Class<?>[] HOSTER_CLASSES = { MediaFireCom.class };
	private static final int[] HOSTER_ICONS = { R.drawable.ic_mediafire };
	/**
	 * Multi-hosts only load files from other hosters, so they have no files of their own.
	 */
	private static final boolean[] HOSTER_MULTI = { false };

	/**
	 * A new hoster object acting for the account; null if its hoster is not registered.
	 */
	public HosterAbstract getHoster(Account account) {
		Class<?> hosterClass = getHosterClass(account.getHoster());
		if (hosterClass == null)
			return null;
		try {
			HosterAbstract hoster = (HosterAbstract) hosterClass.newInstance();
			hoster.setAccount(account);
			return hoster;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public String[] getHosterNamesArray() {
		return HOSTER_NAMES.clone();
	}

	public int getHosterIcon(String hosterName) {
		int index = indexOf(hosterName);
		return index < 0 ? R.drawable.ic_unkown : HOSTER_ICONS[index];
	}

	@SuppressWarnings("rawtypes")
	public Class getHosterClass(String hosterName) {
		int index = indexOf(hosterName);
		return index < 0 ? null : HOSTER_CLASSES[index];
	}

	public boolean isMultiHost(String hosterName) {
		int index = indexOf(hosterName);
		return index >= 0 && HOSTER_MULTI[index];
	}

	private int indexOf(String hosterName) {
		for (int i = 0; i < HOSTER_NAMES.length; i++) {
			if (HOSTER_NAMES[i].equals(hosterName))
				return i;
		}
		return -1;
	}
}
