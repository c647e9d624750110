/*
 * Shows the stored host list and lets the user either connect to an entry or, when
 * myconfig.configure_flag is set, edit, drag to reorder, sort, add, delete, export and import
 * entries. All shared state lives in static fields of myconfig: hostary holds the host records,
 * and iplist is the row text rebuilt from it by load_iplist_advanced. Each change writes hostary,
 * calls save_registry, reloads iplist and puts a fresh iplistarray adapter on the ListView. Export
 * turns the first host and the global settings into a query-string URL that is mailed or drawn as
 * a QR code, and import reads such a URL back from a barcode scan. Connecting stores the chosen
 * index in myconfig.param_my_session and starts MySessionActivity, asking for a password first
 * when an SSH host has none stored.
 */
package dk.zalnonia.telnetlite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.vision.barcode.Barcode;

import dk.zalnonia.telnetlite.barcode.BarcodeCaptureActivity;
import dk.zalnonia.telnetlite.dummy.DummyContent;

public class iplistfragment extends Fragment {
	public static final String ARG_ITEM_ID = "item_id";

	private DummyContent.DummyItem mItem;
	private View rootView;

	/**
	 * Row text for the list, one string per row; onCreate must fill it before onCreateView reads
	 * its length.
	 */
	String[] iplist = null;
	int bingo_antal = 0;
	/**
	 * The same ListView as listView, cast so rows can be dragged; set only in configure mode.
	 */
	private TouchInterceptor mList;
	private static final boolean DEBUG = false;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu exists only in configure mode, matching the setHasOptionsMenu call in onCreate.
		if (myconfig.configure_flag) {
			inflater.inflate(R.menu.iplist_menu, menu);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(myconfig.configure_flag);
		// Stores this instance in the shared myconfig.fragment field.
		myconfig.fragment = this;
		// Loaded here, before onCreateView, which sizes the first adapter and the auto-connect
		// check from it.
		this.iplist = myconfig.load_iplist_advanced();
	}

	/**
	 * Moves the entry dragged from position "from" to position "to", shifting
	 * the entries in between, then saves and refreshes the list.
	 */
	private TouchInterceptor.DropListener mDropListener = new TouchInterceptor.DropListener() {
		public void drop(int from, int to) {
			if (from == to)
				return;
			int i, j, k;

			// j is the step of the loop index and k the offset of the neighbour copied in; both
			// are +1 when moving down and -1 when moving up.
			if (from < to) {
				j = 1;
				k = 1;
			} else {
				j = -1;
				k = -1;
			}

			// man have to move up or down ?
			if (from >= to)
				k = -1; // up
			else
				k = 1; // down

			// Example from=1, to=3: hostary[1]=hostary[2], hostary[2]=hostary[3], then i is 3 and
			// gets the dragged record; from=3, to=1 shifts 2 into 3 and 1 into 2 the same way.
			i = from;
			// The dragged record is parked here because the shift overwrites its slot first.
			myconfig.tmphostary = myconfig.hostary[from];

			while (i != to) {
				myconfig.hostary[i] = myconfig.hostary[i + k];
				i += j;
			}

			myconfig.hostary[i] = myconfig.tmphostary;

			// Persist the new order before rebuilding the rows from it.
			myconfig.save_registry(iplistfragment.this.getActivity());
			iplistfragment.this.iplist = myconfig.load_iplist_advanced();
			iplistarray m_adapter = new iplistarray(iplistfragment.this.getActivity(), iplist);
			listView = (ListView) rootView.findViewById(R.id.ListView1);
			listView.setAdapter(m_adapter);

		}
	};

	ListView listView;

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.iplist_fragment, container, false);

		String[] list_special = {};

		/* SIMPLE */
		iplistarray m_adapter = null;
		// With a single entry outside configure mode, a tablet whose one host is configured shows
		// an empty list, since the branch further down connects to that host at once; otherwise
		// the single row is shown.
		if (iplist.length == 1 && myconfig.configure_flag == false) {
			if (myconfig.is_tablet && myconfig.hostary[0].ip.startsWith("New...") == false)
				m_adapter = new iplistarray(getActivity(), list_special);
			else
				m_adapter = new iplistarray(getActivity(), iplist);
		} else

			/* THE LIST */
			m_adapter = new iplistarray(getActivity(), iplist);

		listView = (ListView) rootView.findViewById(R.id.ListView1);
		listView.setAdapter(m_adapter);

		// A tap opens the editor for that row in configure mode and connects to it otherwise.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				if (myconfig.configure_flag == true)
					showconfigDialog(position);
				else
					make_connection(position);
			}

		});

		if (myconfig.configure_flag == true) {
			// The cast needs ListView1 to be a TouchInterceptor; otherwise it throws a
			// ClassCastException here.
			mList = (TouchInterceptor) listView;
			mList.setDropListener(mDropListener);
			registerForContextMenu(mList);
		} else {
			// Outside configure mode, exactly one configured host is connected to without waiting
			// for a tap.
			if (iplist.length == 1 && myconfig.hostary[0].ip.startsWith("New...") == false)
				make_connection(0);
		}

		return rootView;
	}

	public void do_a_toast(String s) {
		Context context = getActivity();
		CharSequence text = s;
		int duration = Toast.LENGTH_SHORT;
		Toast toast = Toast.makeText(context, text, duration);
		toast.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.help_item:
			do_help();
			return true;

		case R.id.add_item:
			do_add();
			return true;

		case R.id.sort_item:
			do_sort();
			return true;

		case R.id.deleteall_item:
			do_deleteall();
			return true;

		case R.id.export_item:
			do_export(false, false);
			return true;

		case R.id.export_item_small:
			do_export(true, true);
			return true;

		case R.id.import_item:
			// Import reads a QR code through the camera scanner, so it is refused without a
			// camera.
			if (myconfig.has_camera == false)
				show_messagebox("Needs a camera to read the QR code. A hardware scanner cannot be used");
			else
				do_import_QR();

			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	void do_import_QR() {
		Intent i = new Intent(getActivity(), dk.zalnonia.telnetlite.barcode.BarcodeCaptureActivity.class);
		// Request code 0x1b is the value onActivityResult checks to recognise this scan.
		startActivityForResult(i, 0x1b);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only the scan request is handled, and only when the result code is 0 and data carries a
		// "Barcode" parcelable extra.
		if (requestCode == 0x1b) {
			if (resultCode == 0) {
				if (data != null) {
					Barcode barcode = data.getParcelableExtra("Barcode");
					String s=barcode.displayValue;
					if (s != null) {
						Log.d("jan" , "RESULT_BARCODEANDROIDSCAN " + s);
						// Only text that starts with the configuration URL prefix written by
						// do_export is accepted.
						if (s.startsWith("http://zalnonia.telnet/config?")==false) {
							show_message("QR code is not a telnet configuration URL or it is very large QR and the camera fails to read it correct");
							return;
						}
						
						// After the import, onFinishInputDialog rebuilds the rows from the updated
						// hostary.
						MainActivity.do_import(Uri.parse(s),getActivity());
						Log.e("jan", "import done");
						onFinishInputDialog();
					}
				}
			}
		}
	}

	/**
	 * small leaves out button, menu and key data to shorten the URL; qrexport shows a QR code
	 * instead of mailing. The menu uses (false, false) for a full mail export and (true, true) for
	 * a short QR export.
	 */
	void do_export(boolean small, boolean qrexport) {
		// The first host must have an address that is not the "New.." placeholder; only hostary[0]
		// is exported.
		if (myconfig.hostary[0].ip != null && (myconfig.hostary[0].ip.startsWith("New..") == false)) {

			// husk_body is a static field, so the WebViewClient callback below reads the finished
			// string.
			husk_body = "http://zalnonia.telnet/config?";

			husk_body += ("ip=" + myconfig.hostary[0].ip);

			if (myconfig.hostary[0].name != null)
				husk_body += ("&name=" + Uri.encode(myconfig.hostary[0].name));

			if (myconfig.hostary[0].port != null)
				husk_body += ("&port=" + myconfig.hostary[0].port);
			if (myconfig.param_licensename != null)
				husk_body += ("&licensename=" + myconfig.param_licensename);

			if (myconfig.param_licensekey != null)
				husk_body += ("&licensekey=" + myconfig.param_licensekey);

			// Booleans are written as "1" or "0" through return_boolean.
			husk_body += ("&ssh=" + return_boolean(myconfig.hostary[0].use_ssh));

			// The lock and password keys are written with empty values.
			husk_body += ("&lock=");

			if (myconfig.hostary[0].user != null)
				husk_body += ("&user=" + Uri.encode(myconfig.hostary[0].user));
			husk_body += ("&password=");

			husk_body += ("&autologin=" + return_boolean(myconfig.hostary[0].enable_auto_login));
			// These four fields are passed to Uri.encode without a null check, unlike name and
			// user above.
			husk_body += ("&suser=" + Uri.encode(myconfig.hostary[0].s_user));
			husk_body += ("&spassword=" + Uri.encode(myconfig.hostary[0].s_password));
			husk_body += ("&termtype=" + Uri.encode(myconfig.hostary[0].termtype));
			husk_body += ("&enqtext=" + Uri.encode(myconfig.hostary[0].enq_text));

			husk_body += ("&8bit=" + return_boolean(myconfig.hostary[0].param_8bit));
			husk_body += ("&crtocrlf=" + return_boolean(myconfig.hostary[0].cr_to_crlf));
			husk_body += ("&localecho=" + return_boolean(myconfig.hostary[0].param_local_echo));
			husk_body += ("&keepalive=" + return_boolean(myconfig.hostary[0].keepalive));

			husk_body += ("&scrollspeed=" + myconfig.param_scroll_speed);
			husk_body += ("&confirmexit=" + return_boolean(myconfig.param_confirmexit));
			husk_body += ("&autoconnect=" + myconfig.param_autoconnect);
			husk_body += ("&autokeyboard=" + myconfig.param_autokeyboard);
			husk_body += ("&zxing=" + return_boolean(myconfig.param_zxing));

			husk_body += ("&socketmobile=" + return_boolean(myconfig.param_socketmobile));
			husk_body += ("&keybannerspeed=" + myconfig.param_banner_speed);
			husk_body += ("&keybanner2=" + return_boolean(myconfig.param_key2));

			husk_body += ("&raw=" + return_boolean(myconfig.param_raw_input));
			husk_body += ("&lockscreen=" + return_boolean(myconfig.lockscreen));
			husk_body += ("&scrollscreen=" + return_boolean(myconfig.scrollscreen));

			husk_body += ("&colorbg=" + myconfig.param_color_bg);
			husk_body += ("&colorborder=" + myconfig.param_color_border);
			husk_body += ("&colorfg=" + myconfig.param_color_fg);
			husk_body += ("&colorbold=" + myconfig.param_color_bold);
			husk_body += ("&colorcursor=" + myconfig.param_color_cursor);
			husk_body += ("&colorselect=" + myconfig.param_color_select);
			husk_body += ("&colorbutton=" + myconfig.param_color_button);

			husk_body += ("&fontsize=" + myconfig.param_fixed_font_size);
			husk_body += ("&wifilock=" + return_boolean(myconfig.param_wifilock));
			husk_body += ("&screenon=" + return_boolean(myconfig.param_screenon));
			husk_body += ("&barcodeenter=" + return_boolean(myconfig.param_barcode_enter));
			husk_body += ("&barcodetab=" + return_boolean(myconfig.param_barcode_tab));
			husk_body += ("&fixedfont=" + return_boolean(myconfig.param_fixedfont));
			husk_body += ("&portraitkeys=" + return_boolean(myconfig.param_portrait_keys));

			husk_body += ("&fullheight=" + return_boolean(myconfig.param_pzoom));
			husk_body += ("&bgrun=" + return_boolean(myconfig.param_backgroundrun));
			husk_body += ("&telnetnego=" + return_boolean(myconfig.negotiate_display));
			husk_body += ("&bell=" + return_boolean(myconfig.param_bell));
			husk_body += ("&applicationmode=" + return_boolean(myconfig.param_application_mode));
			husk_body += ("&showip=" + return_boolean(myconfig.param_show_ip));

			// important
			if (small == false) {
				// Each entry gets its own key with the array index appended, such as knap_a_0,
				// knap_a_1.
				for (int i = 0; i < myconfig.knap_a.length; i++) {
					husk_body += ("&knap_a_" + i + "=" + Uri.encode(myconfig.knap_a[i]));
				}
				for (int i = 0; i < myconfig.knap_b.length; i++) {
					husk_body += ("&knap_b_" + i + "=" + Uri.encode(myconfig.knap_b[i]));
				}
				for (int i = 0; i < myconfig.menu_a.length; i++) {
					husk_body += ("&menu_" + i + "=" + Uri.encode(myconfig.menu_a[i]));
				}
				// Only key slots 22 through 65 are exported, and only those holding text.
				for (int i = 22; i <= 65; i++) {
					if (myconfig.key_array[i] != null && myconfig.key_array[i].length() > 0) {
						husk_body += ("&keydata_" + i + "=" + Uri.encode(myconfig.key_array[i]));
					}
				}
			}

			// A second encoding pass over the whole URL escapes every character outside the given
			// set. '%' is in the set, so escapes from the earlier Uri.encode calls stay as they
			// are, while raw values such as ip still get encoded; for example a space becomes %20.
			husk_body = Uri.encode(husk_body, "@#&=*+-_.,:!?()/~'%");

			if (qrexport) {
				final Dialog dialog = new Dialog(getActivity());

				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				View customView = inflater.inflate(R.layout.helpdialog, null);

				dialog.setContentView(customView);
				dialog.setTitle("Export Configuration");
				dialog.setCancelable(true);

				final WebView webview = (WebView) customView.findViewById(R.id.myweb);
				// JavaScript must be on, because the page's onscan function is called once loading
				// finishes.
				webview.getSettings().setJavaScriptEnabled(true);

				webview.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageFinished(WebView view, String url) {
						Log.d("jan", "doit");
						// The encoded URL is placed inside a double-quoted JavaScript string; a
						// double quote is not in the set at the encode step above, so it arrives
						// as %22.
						String javaScriptCall = "onscan(\"" + husk_body + "\")";
						webview.loadUrl("javascript:" + javaScriptCall);
					}

				});

				// The QR page is a local asset; onPageFinished above runs once it has loaded.
				webview.loadUrl("file:///android_asset/qr.htm");

				dialog.show();
			}

			else {

				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("message/rfc822");
				// A single empty recipient leaves the address for the user to fill in.
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "" });
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Mocha Telnet for Android configuration");
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, husk_body);
				try {
					// The chooser lets the user pick the mail app; if no app can handle the
					// intent, the toast below is shown instead.
					startActivity(Intent.createChooser(emailIntent, "Send mail..."));
				} catch (android.content.ActivityNotFoundException ex) {
					Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
				}
			}

		} else
			show_message("Please, first configure the telnet session, before using the export option");
	}

	/**
	 * Gives the "1"/"0" form used for flags in the export URL.
	 */
	String return_boolean(boolean val) {
		if (val)
			return "1";
		else
			return "0";
	}

	/**
	 * Uses the same helpdialog layout as the QR export, but loads a static help page.
	 */
	void do_help() {
		final Dialog dialog = new Dialog(getActivity());

		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View customView = inflater.inflate(R.layout.helpdialog, null);

		dialog.setContentView(customView);
		dialog.setTitle("Help");
		dialog.setCancelable(true);

		// set up text
		final WebView webview = (WebView) customView.findViewById(R.id.myweb);

		webview.loadUrl("file:///android_asset/helpconfig.htm");

		dialog.show();
	}

	private void do_deleteall() {

		// Deleting happens only on the neutral "Yes" button; "No" just closes the dialog.
		new AlertDialog.Builder(getActivity())
				.setTitle("Warning")
				.setMessage("Do you really want to delete all elements " + "in the list ?")
				.setNeutralButton("Yes", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// The list is cleared, saved and reloaded in this order, so the rows show
						// the emptied state.
						myconfig.delete_all();
						myconfig.save_registry(iplistfragment.this.getActivity());

						// refresh
						iplist = myconfig.load_iplist_advanced();
						iplistarray m_adapter = new iplistarray(iplistfragment.this.getActivity(), iplist);
						listView = (ListView) rootView.findViewById(R.id.ListView1);
						listView.setAdapter(m_adapter);

					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
					}

				}).show();
	}

	private void do_sort() {

		int i, host_count;
		// host_count counts slots with a non-empty ip across all MAX_HOSTS, but sorting covers
		// only indices 0 to host_count-1, so it relies on the configured hosts filling the first
		// slots.
		for (i = 0, host_count = 0; i < myconfig.MAX_HOSTS; i++) {
			if (myconfig.hostary[i].ip != null) {
				if (myconfig.hostary[i].ip.length() > 0)
					host_count++;
			}
		}

		if (host_count <= 1)
			return; // nothing to do

		boolean swapped;
		swapped = true;
		int faktor;
		// Bubble sort that returns to index 0 after every swap, because the inner loop stops once
		// swapped is true; it ends after a full pass with no swap.
		while (swapped) {
			swapped = false;
			for (i = 0; (!swapped && (i < (host_count - 1))); i++) {
				// The numeric comparison is used only when both addresses start with a digit; any
				// other pair is compared with String.compareTo.
				if (myconfig.hostary[i].ip.charAt(0) >= '0'
						&& myconfig.hostary[i].ip.charAt(0) <= '9'
						&& (myconfig.hostary[i + 1].ip.charAt(0) >= '0'
								&& myconfig.hostary[i + 1].ip.charAt(0) <= '9')) {

					long ByteVal1 = 0;
					long ByteVal2 = 0;

					// each run of digits is a part, so a port suffix or a name that begins with a digit sorts too
					String[] part1 = myconfig.hostary[i].ip.split("\\D+");

					for (int c = 0; c < part1.length; c++) {
						faktor = 256;
						ByteVal1 += (Integer.parseInt(part1[c]) % 256) * Math.pow(faktor, 3 - c);
					}

					part1 = myconfig.hostary[i + 1].ip.split("\\D+");

					for (int c = 0; c < part1.length; c++) {
						faktor = 256;
						ByteVal2 += (Integer.parseInt(part1[c]) % 256) * Math.pow(faktor, 3 - c);
					}

					if (ByteVal1 > ByteVal2) {
						myconfig.host_list htmp = myconfig.hostary[i + 1];
						myconfig.hostary[i + 1] = myconfig.hostary[i];
						myconfig.hostary[i] = htmp;
						swapped = true;
					}
				} else {
					if ((myconfig.hostary[i].ip.compareTo(myconfig.hostary[i + 1].ip)) > 0) {
						myconfig.host_list htmp = myconfig.hostary[i + 1];
						myconfig.hostary[i + 1] = myconfig.hostary[i];
						myconfig.hostary[i] = htmp;
						swapped = true;
					}
				}

			}
		}

		// The sorted order is saved, then the rows are rebuilt from it.
		myconfig.save_registry(iplistfragment.this.getActivity());
		iplist = myconfig.load_iplist_advanced();
		iplistarray m_adapter = new iplistarray(iplistfragment.this.getActivity(), iplist);
		listView = (ListView) rootView.findViewById(R.id.ListView1);
		listView.setAdapter(m_adapter);
	}

	private void do_add() {
		int i, host_count;
		// Counts filled slots the same way as do_sort; the new entry goes into slot host_count.
		for (i = 0, host_count = 0; i < myconfig.MAX_HOSTS; i++) {
			if (myconfig.hostary[i].ip != null) {
				if (myconfig.hostary[i].ip.length() > 0)
					host_count++;
			}
		}

		// All MAX_HOSTS slots in use means there is no free slot for a new entry.
		if (host_count >= myconfig.MAX_HOSTS) {
			show_messagebox("No space for more devices");
			return;
		}
		

		showconfigDialog(host_count);

	}

	private void show_message(String s) {
		new AlertDialog.Builder(getActivity()).setTitle("Information").setMessage(s)
		.setNeutralButton("Ok", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}

	private void make_connection(int param_my_session) {

		// The index is stored and saved before the checks, so MySessionActivity reads it from
		// myconfig.
		myconfig.param_my_session = param_my_session;
		myconfig.save_registry(getActivity());

		// The host needs a non-empty address that is not the "New..." placeholder before any
		// session starts.
		if (myconfig.hostary[myconfig.param_my_session].ip.length() > 0 && (myconfig.hostary[myconfig.param_my_session].ip.startsWith("New...") == false)) {
			if (myconfig.hostary[myconfig.param_my_session].use_ssh) {
				// SSH needs a user name; without one no session is started.
				if (myconfig.hostary[myconfig.param_my_session].user == null || myconfig.hostary[myconfig.param_my_session].user.length() == 0) {
					show_message("SSH2 User id is missing. Required field in configuration: menu - configure.");
					return;
				}
				// With no stored password the user is asked for one; otherwise the stored password
				// is copied into myconfig.myhusk_password.
				if (myconfig.hostary[myconfig.param_my_session].password == null || myconfig.hostary[myconfig.param_my_session].password.length() == 0) {
					get_password();
				} else {
					myconfig.myhusk_password = new String(myconfig.hostary[myconfig.param_my_session].password);
					do_a_toast("Connecting with SSH2...");
					final Intent intent = new Intent(getActivity(), MySessionActivity.class);
					startActivityForResult(intent, 0);
				}
			} else {
				do_a_toast("Connecting...");
				final Intent intent = new Intent(getActivity(), MySessionActivity.class);
				startActivityForResult(intent, 0);
			}
		} else
			show_message("An IP address has not been defined for this configuration. Use menu - configure.");
	}

	private void get_password() {
		EditText edittext;
		// Cleared first, so cancelling the prompt leaves no password from an earlier session.
		myconfig.myhusk_password = null;
		AlertDialog.Builder alert = new AlertDialog.Builder(iplistfragment.this.getActivity());

		edittext = new EditText(iplistfragment.this.getActivity());
		edittext.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		edittext.setSingleLine();

		alert.setView(edittext);

		alert.setTitle("SSH2 Password");

		final EditText input = edittext;

		alert.setNeutralButton("Ok", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// The typed password is trimmed, then the session starts from the Ok button.
				String password = input.getText().toString().trim();

				if (password != null) {
					myconfig.myhusk_password = new String(password);

					do_a_toast("Connecting...");
					final Intent intent = new Intent(getActivity(), MySessionActivity.class);
					startActivityForResult(intent, 0);

				}
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});

		alert.show();

	}

	/**
	 * Opens the edit dialog for slot p; save_mother passes this fragment and the slot to the
	 * dialog after show.
	 */
	private void showconfigDialog(int p) {
		FragmentManager fm = getFragmentManager();
		iplistDialogFragment editNameDialog = new iplistDialogFragment();

		editNameDialog.setCancelable(true);
		editNameDialog.setDialogTitle("Configure");
		editNameDialog.show(fm, "input dialog");

		editNameDialog.save_mother(this, p);
	}

	/**
	 * Called after the edit dialog and after a QR import; rebuilds the rows from hostary without
	 * saving.
	 */
	public void onFinishInputDialog() {

		iplist = myconfig.load_iplist_advanced();
		iplistarray m_adapter = new iplistarray(getActivity(), iplist);
		listView = (ListView) rootView.findViewById(R.id.ListView1);
		listView.setAdapter(m_adapter);

	}	


	void show_messagebox(String msg) {
		new AlertDialog.Builder(getActivity()).setTitle("Information").setMessage(msg)
		.setNeutralButton("Ok", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}

	static boolean first_time = true;
	/**
	 * Static field holding the last export URL, shared between do_export and its WebViewClient
	 * callback.
	 */
	static String husk_body = "";

}
