/*
 * Builds the about screen. onCreateView inflates the layout, turns the web and mail lines into
 * links, shows the version string, wires the buy button to open a store search, and fills the
 * licence lines from flags held in myconfig. onCreate stores the instance in myconfig.fragment
 * before any view exists. The help item in the options menu calls do_help, which shows a bundled
 * HTML page in a WebView inside a dialog.
 */
package dk.zalnonia.telnetlite;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import dk.zalnonia.telnetlite.dummy.DummyContent;

public class aboutfragment extends Fragment {

	private static final boolean DEBUG = false;

	public static final String ARG_ITEM_ID = "item_id";
	private DummyContent.DummyItem mItem;
	private View rootView = null;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.main_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	        // Only the help item is handled here; any other id goes to the base class, which
	        // returns false for items it does not know.
	        switch (item.getItemId()) {
	        case R.id.help_item:
			do_help();
		        return true;
		}
		return super.onOptionsItemSelected(item);
	}

	void do_help() {
		Dialog dialog;
		View layout;

		// The layout is inflated with no parent because the dialog supplies its own window, and
		// the page is read from the app's assets folder.
		dialog = new Dialog(getActivity());
		LayoutInflater inflater = (LayoutInflater) this.getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		layout = inflater.inflate(R.layout.helpdialog, null);
		dialog.setContentView(layout);
		dialog.setTitle("Help");
		dialog.setCancelable(true);
		WebView wv;
		wv = (WebView) layout.findViewById(R.id.myweb);
		wv.loadUrl("file:///android_asset/helpmain.htm");
		dialog.show();
	}

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public aboutfragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This static reference is shared, so each new instance overwrites the previous one.
		myconfig.fragment = this;

		// With this set to false, the system does not call onCreateOptionsMenu for this fragment,
		// so the help item only appears if this is changed to true.
		setHasOptionsMenu(false);		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.about_fragment, container, false);
		TextView www = (TextView) rootView.findViewById(R.id.www);
		Linkify.addLinks(www, Linkify.ALL);
		www = (TextView) rootView.findViewById(R.id.mail);
		Linkify.addLinks(www, Linkify.ALL);
		www = (TextView) rootView.findViewById(R.id.wwwpriv);
		Linkify.addLinks(www, Linkify.ALL);


		TextView textview1 = (TextView) rootView.findViewById(R.id.licinfo1);
		TextView textview2 = (TextView) rootView.findViewById(R.id.licinfo2);
		TextView textview3 = (TextView) rootView.findViewById(R.id.licinfo3);
		TextView textview4 = (TextView) rootView.findViewById(R.id.myname);
		TextView textview5 = (TextView) rootView.findViewById(R.id.vname);

		textview5.setText("Version "+getResources().getString(R.string.app_versionName));


		Button wwwbuy = (Button) rootView.findViewById(R.id.wwwbuy);
		wwwbuy.setOnClickListener(new View.OnClickListener() { 
			@Override 
			public void onClick(View v) {
				Intent intent = new Intent("android.intent.action.VIEW",  
				Uri.parse("http://market.android.com/search?q=pub:SampleSoft"));
				startActivity(intent);
				Toast.makeText(getActivity(), "Starting Google Play", Toast.LENGTH_SHORT).show();
			} 
		});


		// There are three outcomes. A store build marked lite gets the upsell text. Any other
		// store build hides the buy button and blanks the first two lines. A non-store build shows
		// either the time-limit notice or the licence holder, depending on check_license.
		if(myconfig.is_google_store) {
			if(myconfig.is_lite2) {
				textview4.setText("Sample Telnet LITE for Android");
				textview1.setText("The lite version has a 5 minutes session limitation.");
				textview2.setText("A paid version,");
				textview3.setText("can be purchased on Google Play. Price 4.85 USD");
			} else {
				// INVISIBLE keeps the button's space in the layout, unlike GONE.
				wwwbuy.setVisibility(View.INVISIBLE);
				textview1.setText("");
				textview2.setText("");
			}
		} else {
			if(myconfig.check_license() == false) {
				textview4.setText("Sample Telnet for Android");
				textview1.setText("Without a license key, there is a");
				textview2.setText("5 minutes session limitation.");
			} else {
				wwwbuy.setVisibility(View.INVISIBLE);
				textview1.setText("This product is licensed to:");
				textview2.setText(myconfig.param_licensename);
				// A lictype of 0 means a company licence; any other value is printed before the
				// words, e.g. lictype 5 gives "Type: 5 single user license".
				if(myconfig.lictype == 0)
					textview3.setText("Type: Company license");
				else
					textview3.setText("Type: "+myconfig.lictype+" single user license");
				
			}
		}

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
