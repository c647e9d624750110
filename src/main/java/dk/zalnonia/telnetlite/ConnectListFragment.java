/*
 * Shows the entries of DummyContent.ITEMS in a list and, on a tap, passes the picked entry's id to
 * the hosting activity through Callbacks, which that activity must implement or the cast in
 * onListItemClick fails.
 */
package dk.zalnonia.telnetlite;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import dk.zalnonia.telnetlite.dummy.DummyContent;

/**
 * The main list. A picked entry's id goes to the activity's onItemSelected.
 */
public class ConnectListFragment extends ListFragment {

	public interface Callbacks {
		void onItemSelected(String id);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each row shows the item's toString in text1; the activated layout lets the picked row
		// stay highlighted once single choice is on.
		setListAdapter(new ArrayAdapter<DummyContent.DummyItem>(getActivity(),
				android.R.layout.simple_list_item_activated_1, android.R.id.text1, DummyContent.ITEMS));
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		super.onListItemClick(listView, view, position, id);
		((Callbacks) getActivity()).onItemSelected(DummyContent.ITEMS.get(position).id);
	}

	/**
	 * In the two-pane layout the picked entry stays marked.
	 */
	public void setActivateOnItemClick(boolean activateOnItemClick) {
		getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
	}
}
