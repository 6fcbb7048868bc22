// Stand-in for Google Tag Manager v3 ContainerOpener: no container is fetched; the notifier is
// handed an empty container at once.
package com.google.tagmanager;

import android.util.Log;

public class ContainerOpener {

	public enum OpenType {
		PREFER_NON_DEFAULT
	}

	public interface Notifier {
		void containerAvailable(Container container);
	}

	private ContainerOpener() {
	}

	public static void openContainer(TagManager tagManager, String containerId, OpenType openType,
			Long timeoutMillis, Notifier notifier) {
		Log.i("TagManager", "openContainer " + containerId + " " + openType);
		if (notifier != null) {
			notifier.containerAvailable(new Container());
		}
	}
}
