/*
 * Edits one entry of myconfig.hostary in a dialog. Before showing it, the caller sets the owner
 * and index with save_mother and the title with setDialogTitle. These values are kept in static
 * fields, so every instance shares them and they survive the dialog being recreated. onCreateView
 * fills the widgets via load_data. Done, cancel and Delete each write the table, save it with
 * myconfig.save_registry and call mother.onFinishInputDialog. save_data reads the widget fields
 * that load_data captured, so it only works after the view has been created.
 */
package dk.zalnonia.telnetlite;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

public class iplistDialogFragment extends DialogFragment {

	private static final boolean DEBUG = false;

	public interface InputNameDialogListener {
		void onFinishInputDialog(String inputText);
	}

	/**
	 * These are static, so a later save_mother call replaces the owner and index used by any
	 * dialog still showing.
	 */
	static iplistfragment mother;
	static int my_session;
	static String dialogTitle;
	Button btn;	
	Button bdelete;	
	Button bhelp;
	public EditText EditText_ip;
	public EditText EditText_port;
	public EditText EditText_user;
	public EditText EditText_password;
	public EditText EditText_name;
	public EditText EditText_s_user;
	public EditText EditText_s_password;
	public EditText EditText_termtype;
	public EditText EditText_enq;
	public CheckBox CheckBox_keepalive;
	public CheckBox CheckBox_enable_auto_login;
	public CheckBox CheckBox_is_ssh;
	public CheckBox CheckBox_echo;
	public CheckBox CheckBox_crlf;
	public CheckBox CheckBox_8bit;


	/**
	 * A back press or a tap outside also saves the edits, so leaving this way behaves like Done;
	 * with no owner set, nothing is written.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		if(mother != null) {
			save_data();
			mother.onFinishInputDialog();
		}
	}

	// Call this method to set the title.
	// Example: inputNameDialog.setDialogTitle("Hello World");
	public void setDialogTitle(String title) {
		dialogTitle = title;
	}

	public void save_mother(iplistfragment _mother, int session) {
		mother = _mother;
		my_session=session;	
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Keeps the keyboard closed when the dialog opens and lets the dialog shrink to fit once
		// the keyboard appears.
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.iplist_input_dialog, container);
		load_data(inflater, container, view);

		bhelp = (Button) view.findViewById(R.id.btnHelp);	
		btn = (Button) view.findViewById(R.id.btnDone);	
		bdelete = (Button) view.findViewById(R.id.btnDelete);	

		bhelp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				do_help();
			} 
		});

       // Saves only when an owner is set, but dismisses in either case.
       btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				if(mother != null) {
					save_data();
					mother.onFinishInputDialog();
				}

                dismiss();
			}
       });	

		bdelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				int ci;
                    
				if(mother != null) {
					// shift the following entries down over the deleted one, which moves to slot 59
					myconfig.tmphostary = myconfig.hostary[my_session];
					// For example, with my_session 3, entries 4 to 59 move to 3 to 58 and the
					// removed object goes to 59. The table therefore keeps 60 slots (0 to 59), and
					// my_session must be in that range.
					for(ci=my_session; ci<59; ci++) {
                         myconfig.hostary[ci]=myconfig.hostary[ci+1];
					}
					myconfig.hostary[59] = myconfig.tmphostary;

					// Only these five fields are reset; the reused object keeps its other values,
					// such as use_ssh and termtype.
					myconfig.hostary[59].name = "";
					myconfig.hostary[59].ip = "";
					myconfig.hostary[59].port = "23";
					myconfig.hostary[59].user = "";
					myconfig.hostary[59].password = "";

					// This path saves the table directly without calling save_data, so edits typed
					// into the dialog are not stored.
					myconfig.save_registry(getActivity());	
					mother.onFinishInputDialog();
				}

                dismiss();
            }
       });	

		// Set the title.
		getDialog().setTitle(dialogTitle);

		return view;
	}

	void do_help() {
		Dialog dialog;
		View layout;

		dialog = new Dialog(getActivity());
		LayoutInflater inflater = (LayoutInflater) this.getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		layout = inflater.inflate(R.layout.helpdialog, null);
		dialog.setContentView(layout);
		dialog.setTitle("Help");
		dialog.setCancelable(true);
		WebView wv;
		wv = (WebView) layout.findViewById(R.id.myweb);
		wv.loadUrl("file:///android_asset/helpconfig2.htm");
		dialog.show();
	}

	private void load_data(LayoutInflater inflater, ViewGroup container, View view) {
		EditText field;

		field = (EditText) view.findViewById(R.id.name_string);
		field.setText(myconfig.hostary[my_session].name);
		EditText_name = field;

		field = (EditText) view.findViewById(R.id.ip_string);
		field.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		EditText_ip = field;
		// An address starting with "New..." shows as an empty field, and saving writes that empty
		// text back into the entry.
		if(myconfig.hostary[my_session].ip.startsWith("New...")) {
			field.setText("");
		} else {
			field.setText(myconfig.hostary[my_session].ip);
		}

		field = (EditText) view.findViewById(R.id.port_string);
		field.setText(myconfig.hostary[my_session].port);
		EditText_port= field;

		field = (EditText) view.findViewById(R.id.user_string);
		field.setText(myconfig.hostary[my_session].user);
		EditText_user = field;

		field = (EditText) view.findViewById(R.id.password_string);
		field.setText(myconfig.hostary[my_session].password);
		EditText_password = field;

		field = (EditText) view.findViewById(R.id.s_user_string);
		field.setText(myconfig.hostary[my_session].s_user);
		EditText_s_user = field;

		field = (EditText) view.findViewById(R.id.s_password_string);
		field.setText(myconfig.hostary[my_session].s_password);
		EditText_s_password = field;

		field = (EditText) view.findViewById(R.id.termtype_string);
		field.setText(myconfig.hostary[my_session].termtype);
		EditText_termtype = field;

		field = (EditText) view.findViewById(R.id.enq_string);
		field.setText(myconfig.hostary[my_session].enq_text);
		EditText_enq = field;

		CheckBox checkbox = (CheckBox) view.findViewById(R.id.keep_alive_ckbox);
		checkbox.setChecked(myconfig.hostary[my_session].keepalive);
		CheckBox_keepalive = checkbox;


		checkbox = (CheckBox) view.findViewById(R.id.auto_chkbox);
		checkbox.setChecked(myconfig.hostary[my_session].enable_auto_login);
		CheckBox_enable_auto_login = checkbox;

		checkbox = (CheckBox) view.findViewById(R.id.ssh_chkbox);
		// The box is checked before the listener is attached, so loading a stored value does not
		// trigger the port swap below.
		checkbox.setChecked(myconfig.hostary[my_session].use_ssh);
		CheckBox_is_ssh = checkbox;

		CheckBox_is_ssh.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				int port;
				port = 0;


				try {
					// If the field is not a number, port stays 0 and the field is left alone.
					port = Integer.parseInt(EditText_port.getText().toString());
				} catch (Exception e) {
				}

				// switch between the default telnet and ssh ports
				if (isChecked) {
					// For example, 23 becomes 22 when SSH is checked and 22 becomes 23 when it is
					// cleared; a custom port such as 2222 is kept either way.
					if (port == 23) EditText_port.setText("22");
					// The hint shows only while the user field is empty.
					EditText_user.setHint("<Required when using SSH>");
				} else {
					if (port == 22) EditText_port.setText("23");
					EditText_user.setHint("");
				}

				update_states();
			}
		});

		checkbox = (CheckBox) view.findViewById(R.id.echo_ckbox);
		checkbox.setChecked(myconfig.hostary[my_session].param_local_echo);
		CheckBox_echo = checkbox;

		checkbox = (CheckBox) view.findViewById(R.id.crlf_ckbox);
		checkbox.setChecked(myconfig.hostary[my_session].cr_to_crlf);
		CheckBox_crlf = checkbox;

		checkbox = (CheckBox) view.findViewById(R.id.bit8_ckbox);
		checkbox.setChecked(myconfig.hostary[my_session].param_8bit);
		CheckBox_8bit = checkbox;

		EditText_ip.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		EditText_name.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		EditText_user.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		EditText_s_user.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		EditText_s_password.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		EditText_termtype.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		EditText_enq.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		// Sets the enabled states once so they match the stored use_ssh value, since the listener
		// did not fire during loading.
		update_states();
	}

	private void update_states() {
		// With SSH checked, the second user and password fields and the auto-login box are
		// disabled. Their values stay in the widgets, and save_data still writes them.
		if(CheckBox_is_ssh.isChecked()) {
			EditText_s_user.setEnabled(false);
			EditText_s_password.setEnabled(false);
			CheckBox_enable_auto_login.setEnabled(false);
		} else {
			EditText_s_user.setEnabled(true);
			EditText_s_password.setEnabled(true);
			CheckBox_enable_auto_login.setEnabled(true);
		}
	}

	/**
	 * Copies every widget back into the same entry and persists the whole table; the port is
	 * stored as typed text without a check that it is a number.
	 */
	private void save_data() {

		myconfig.hostary[my_session].name = EditText_name.getText().toString();
		myconfig.hostary[my_session].ip = EditText_ip.getText().toString();
		myconfig.hostary[my_session].port = EditText_port.getText().toString();
		myconfig.hostary[my_session].user = EditText_user.getText().toString();
		myconfig.hostary[my_session].password = EditText_password.getText().toString();
		myconfig.hostary[my_session].s_user = EditText_s_user.getText().toString();
		myconfig.hostary[my_session].s_password = EditText_s_password.getText().toString();
		myconfig.hostary[my_session].termtype = EditText_termtype.getText().toString();
		myconfig.hostary[my_session].enq_text = EditText_enq.getText().toString();
		myconfig.hostary[my_session].keepalive = CheckBox_keepalive.isChecked();
		myconfig.hostary[my_session].enable_auto_login = CheckBox_enable_auto_login.isChecked();
		myconfig.hostary[my_session].use_ssh = CheckBox_is_ssh.isChecked();
		myconfig.hostary[my_session].param_local_echo = CheckBox_echo.isChecked();
		myconfig.hostary[my_session].cr_to_crlf = CheckBox_crlf.isChecked();
		myconfig.hostary[my_session].param_8bit = CheckBox_8bit.isChecked();


		myconfig.save_registry(getActivity());	
	}

}
