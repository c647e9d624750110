/*
 * Edits the global settings in two ways. Widgets inflated from R.xml.settings report changes
 * through onPreferenceChange into store. Clicks on the license, key definitions, menus and
 * banners, font size and colour entries open dialogs instead. Those dialogs either set myconfig
 * statics and call save_registry, or, for ints, go through store, which saves the statics, commits
 * the one key and reloads the statics.
 */
package dk.zalnonia.telnetlite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * The global settings, kept under the keys and types myconfig.load_registry reads. Check boxes and
 * lists are stored by their widgets; ints, the license, the key definitions and the menus and key
 * banners are asked for here.
 */
public class Settingsfragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

	/** key_array slot of each entry of R.array.keyfunctions */
	static final int[] key_slots = { tnvt.KEY_F1, tnvt.KEY_F2, tnvt.KEY_F3, tnvt.KEY_F4, tnvt.KEY_F5, tnvt.KEY_F6,
			tnvt.KEY_F7, tnvt.KEY_F8, tnvt.KEY_F9, tnvt.KEY_F10, tnvt.KEY_F11, tnvt.KEY_F12, tnvt.KEY_F13,
			tnvt.KEY_F14, tnvt.KEY_F15, tnvt.KEY_F16, tnvt.KEY_F17, tnvt.KEY_F18, tnvt.KEY_F19, tnvt.KEY_F20,
			tnvt.KEY_PF1, tnvt.KEY_PF2, tnvt.KEY_PF3, tnvt.KEY_PF4, tnvt.KEY_UP, tnvt.KEY_DOWN, tnvt.KEY_LEFT,
			tnvt.KEY_RIGHT, tnvt.KEY_HOME, tnvt.KEY_END, tnvt.KEY_PGUP, tnvt.KEY_PGDN, tnvt.KEY_INSERT,
			tnvt.KEY_DELETE, tnvt.KEY_DEL, tnvt.KEY_TAB, tnvt.KEY_ESC };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every key then holds the statics' value, so the widgets show what the program uses.
		myconfig.save_registry(getActivity());
		addPreferencesFromResource(R.xml.settings);
		PreferenceScreen screen = getPreferenceScreen();
		// Only the screen's direct children get this listener; getPreferenceCount does not descend
		// into nested categories or screens.
		for (int i = 0; i < screen.getPreferenceCount(); i++)
			screen.getPreference(i).setOnPreferenceChangeListener(this);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object value) {
		store(preference.getKey(), value);
		// Returning true lets the widget keep the new value as well; store has already committed
		// it.
		return true;
	}

	/**
	 * What only the statics hold is saved first, then the new value, and the statics are read back,
	 * so neither side keeps an old value.
	 */
	void store(String key, Object value) {
		myconfig.save_registry(getActivity());
		SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
		// Check boxes give a Boolean and ask_int an Integer; anything else is cast to String, as
		// list widgets deliver, and any other type would throw ClassCastException here.
		if (value instanceof Boolean)
			editor.putBoolean(key, (Boolean) value);
		else if (value instanceof Integer)
			editor.putInt(key, (Integer) value);
		else
			editor.putString(key, (String) value);
		// commit writes before it returns, so the load_registry call below reads the new value
		// rather than the old one.
		editor.commit();
		myconfig.load_registry(getActivity(), true);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference preference) {
		String key = preference.getKey();
		// Keys not matched here fall to the default handling, which opens nested screens and
		// toggles check boxes; any key starting with COLOR_ goes to the hex entry in ask_int.
		if (key.equals("COMPANY"))
			ask_license();
		else if (key.equals("keys"))
			ask_keys();
		else if (key.equals("menu_a") || key.equals("knap_a") || key.equals("knap_b"))
			ask_buttons(key, preference.getTitle());
		else if (key.equals("FONTSIZER") || key.startsWith("COLOR_"))
			ask_int(key, preference.getTitle());
		else
			return super.onPreferenceTreeClick(screen, preference);
		// True marks the click as handled, so the default handling does not also run.
		return true;
	}

	void ask_license() {
		View layout = getActivity().getLayoutInflater().inflate(R.layout.license_dialog, null);
		final EditText company = (EditText) layout.findViewById(R.id.company);
		final EditText key = (EditText) layout.findViewById(R.id.key);
		company.setText(myconfig.param_licensename);
		key.setText(myconfig.param_licensekey);
		new AlertDialog.Builder(getActivity()).setTitle("License").setView(layout)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Both trimmed fields are put into the statics before check_license and
						// save_registry run, so both see the new pair.
						myconfig.param_licensename = company.getText().toString().trim();
						myconfig.param_licensekey = key.getText().toString().trim();
						myconfig.check_license();
						myconfig.save_registry(getActivity());
					}
				}).setNegativeButton("Cancel", null).show();
	}

	/**
	 * A definition is text as tnvt reads it, a backslash starting an octal escape: \033[11~
	 */
	void ask_keys() {
		new AlertDialog.Builder(getActivity()).setTitle("Key definitions")
				.setItems(R.array.keyfunctions, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, final int which) {
						final EditText input = new EditText(getActivity());
						// which indexes both R.array.keyfunctions and key_slots, so the resource
						// must list the 37 keys in key_slots' order.
						input.setText(myconfig.key_array[key_slots[which]]);
						new AlertDialog.Builder(getActivity())
								.setTitle(getResources().getStringArray(R.array.keyfunctions)[which]).setView(input)
								.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int button) {
										// The text is stored as typed, untrimmed; escapes such as
										// \033 are left for tnvt to read.
										myconfig.key_array[key_slots[which]] = input.getText().toString();
										myconfig.save_registry(getActivity());
									}
								}).setNegativeButton("Cancel", null).show();
					}
				}).show();
	}

	/**
	 * A leading "x" marks an entry that is shown; the check boxes switch it through myconfig.
	 */
	void ask_buttons(final String kind, CharSequence title) {
		// Any kind other than menu_a or knap_a is treated as knap_b.
		String[] list = kind.equals("menu_a") ? myconfig.get_menu_a_list()
				: kind.equals("knap_a") ? myconfig.get_knap_a_list() : myconfig.get_knap_b_list();
		String[] names = new String[list.length];
		boolean[] shown = new boolean[list.length];
		for (int i = 0; i < list.length; i++) {
			// For example "xABC" gives a checked box labelled "ABC", and "ABC" an unchecked one.
			shown[i] = list[i].startsWith("x");
			names[i] = shown[i] ? list[i].substring(1) : list[i];
		}
		new AlertDialog.Builder(getActivity()).setTitle(title)
				.setMultiChoiceItems(names, shown, new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which, boolean checked) {
						if (kind.equals("menu_a"))
							myconfig.change_menu(which, checked);
						else if (kind.equals("knap_a"))
							myconfig.change_knap_a(which, checked);
						else
							myconfig.change_knap_b(which, checked);
						// Each tick is applied and saved at once, so there is nothing to undo; Ok
						// only closes the dialog.
						myconfig.save_registry(getActivity());
					}
				})
				.setNeutralButton("Reset", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (kind.equals("menu_a"))
							myconfig.reset_menus();
						else if (kind.equals("knap_a"))
							myconfig.reset_knaps_a();
						else
							myconfig.reset_knaps_b();
						// The neutral button closes the dialog, so the reset lists are seen only
						// when it is opened again.
						myconfig.save_registry(getActivity());
					}
				}).setPositiveButton("Ok", null).show();
	}

	/**
	 * FONTSIZER in tenths, a colour as RRGGBB hex; both are stored as ints.
	 */
	void ask_int(final String key, CharSequence title) {
		final boolean colour = key.startsWith("COLOR_");
		// A key never stored reads as 0.
		int stored = getPreferenceManager().getSharedPreferences().getInt(key, 0);
		final EditText input = new EditText(getActivity());
		// Only the low 24 bits are shown, so a stored 0xFF00FF00 appears as "00FF00"; the font
		// size is shown in decimal.
		input.setText(colour ? String.format("%06X", stored & 0xFFFFFF) : "" + stored);
		new AlertDialog.Builder(getActivity()).setTitle(title).setView(input)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// -1 stays when parsing fails, and both checks below reject it.
						int value = -1;
						try {
							value = Integer.parseInt(input.getText().toString().trim(), colour ? 16 : 10);
						}
						catch (NumberFormatException e) {
						}
						// A colour gets an opaque alpha byte, so "00FF00" is stored as 0xFF00FF00;
						// a font size must be positive, for example "120".
						if (colour && value >= 0 && value <= 0xFFFFFF)
							store(key, 0xFF000000 | value);
						else if (!colour && value > 0)
							store(key, value);
						else
							Toast.makeText(getActivity(), "Not a valid value: " + input.getText(), Toast.LENGTH_SHORT).show();
					}
				}).setNegativeButton("Cancel", null).show();
	}
}
