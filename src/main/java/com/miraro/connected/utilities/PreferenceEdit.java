/*
 * An edit step run by PreferenceStore.edit; its result chooses commit or abort.
 */
package com.miraro.connected.utilities;

public interface PreferenceEdit {

	enum EditResult {
		Abort,
		Commit
	}

	EditResult applyEdit(ConnectedPrefs prefs);

}
