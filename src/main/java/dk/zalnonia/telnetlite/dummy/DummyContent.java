/*
 * Builds the fixed main-list entries once, in a static initializer, as id and label pairs;
 * toString returns the label. The ids skip from 3 to 7, so from the fourth entry on, an entry's
 * list position and its id differ.
 */
package dk.zalnonia.telnetlite.dummy;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries of the main list. Each id is the case MainActivity.onItemSelected switches on.
 */
public class DummyContent {

	public static List<DummyItem> ITEMS = new ArrayList<DummyItem>();

	static {
		ITEMS.add(new DummyItem("1", "Connect"));
		ITEMS.add(new DummyItem("2", "Configure"));
		ITEMS.add(new DummyItem("3", "Settings"));
		ITEMS.add(new DummyItem("7", "Network status"));
		ITEMS.add(new DummyItem("8", "Help"));
		ITEMS.add(new DummyItem("9", "About"));
		ITEMS.add(new DummyItem("10", "Lock/unlock"));
	}

	public static class DummyItem {
		public String id;
		public String content;

		public DummyItem(String id, String content) {
			this.id = id;
			this.content = content;
		}

		@Override
		public String toString() {
			return content;
		}
	}
}
