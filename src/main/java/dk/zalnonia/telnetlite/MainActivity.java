/*
 * Runs the start screen of a terminal app: a list of connection, settings and info items that
 * either swaps detail panes in beside the list or, on narrow layouts, opens a separate screen for
 * each item. Settings live in static fields of myconfig. This activity fills them from managed app
 * restrictions (at start, on resume and whenever the platform broadcasts a restriction change) and
 * from a view intent whose URI query carries settings to import; both paths write back through
 * save_registry. The lifecycle callbacks share the flags started_own_screen and
 * ignore_resume_flag, so onResume auto-connects on a fresh return to the app but not when coming
 * back from a screen this activity opened. While myconfig is locked, the configuration items and
 * imports are refused.
 */
package dk.zalnonia.telnetlite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.socketmobile.capture.android.Capture;

/**
 * Serves as the list fragment's callback target; onItemSelected decides, per item, between an
 * in-place pane and a separate activity.
 */
public class MainActivity extends FragmentActivity implements ConnectListFragment.Callbacks {


	/**
	 * True when the layout has the detail container (wide layouts). It is set once in onCreate and
	 * read by onItemSelected to choose fragments over a new activity.
	 */
	private boolean mTwoPane;
	private static final boolean DEBUG = false;


    /** The quick guide; the session screen and a phone's Help entry show it too. */
    static Dialog do_help(Context context) {
		Dialog dialog = new Dialog(context);

		// The layout is inflated with no parent because setContentView gives it the dialog as its
		// parent.
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(LAYOUT_INFLATER_SERVICE);
		View mylayout = inflater.inflate(R.layout.helpdialog, null);

		dialog.setContentView(mylayout);

		dialog.setTitle("Help");
		dialog.setCancelable(true);


		// The guide is a bundled HTML asset shown in the dialog's WebView. The dialog is returned
		// already showing, so a caller can dismiss it later.
		WebView myweb2 = (WebView)mylayout.findViewById(R.id.myweb);
		String start_url = "file:///android_asset/helpquick.htm";
	    myweb2.loadUrl(start_url);

	    dialog.show();
	    return dialog;
	}



	/**
	 * Registers a receiver for the platform's restriction-changed broadcast and keeps it in
	 * myconfig.restriction_modtager, the field onStop reads to unregister it. Each onStart creates
	 * a fresh receiver, which the next onStop unregisters.
	 */
	private void make_restriction_listener() {
		System.out.println("tn5250:  make_restriction_listener");
		IntentFilter restriction_filter = new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);

		myconfig.restriction_modtager = new BroadcastReceiver() {
		      @Override
		      public void onReceive(Context context, Intent intent) {
		    	  System.out.println("tn5250: RESTRICTION change received");
		    	  // The toast appears before the settings are reread, so the user sees it even
		    	  // when resolveRestrictions returns early because param_mdm is off.
		    	  Toast.makeText( getBaseContext(), "TN5250 configuration has been changed from a MDM system (Your system administrator!)", Toast.LENGTH_LONG ).show();
		    	  resolveRestrictions();
		      }
		};


		registerReceiver(myconfig.restriction_modtager, restriction_filter);
	}



	/**
	 * Copies managed restrictions into myconfig when param_mdm is on. Global options are written
	 * directly. Connection options are gathered in locals and applied to the first host entry only
	 * if a non-empty ip is supplied. License entries trigger check_license, and most applied
	 * entries set do_save_parameter so that save_registry runs once at the end.
	 */
	protected void resolveRestrictions() {
		System.out.println("tn5250: resolveRestrictions");

        RestrictionsManager myRestrictionsManager = (RestrictionsManager)getSystemService(Context.RESTRICTIONS_SERVICE);

        // The manager is fetched first, but nothing is read from the bundle when managed
        // configuration is turned off.
        if (myconfig.param_mdm == false) return;

        Bundle appRestrictions = myRestrictionsManager.getApplicationRestrictions();

		boolean do_save_parameter = false;
		boolean do_license_check = false;


        // A present but empty licensekey leaves the stored key unchanged, yet it still requests
        // the license check and the save below.
        if (appRestrictions.containsKey("licensekey")) {
        	    String testa = appRestrictions.getString("licensekey");
        		if (testa != null && testa.length() > 0) {
        			myconfig.param_licensekey = testa;
        		}
        		do_license_check = true;
        		do_save_parameter = true;
        }


        // Same handling as licensekey: an empty name keeps the stored one but still causes a check
        // and a save.
        if (appRestrictions.containsKey("licensename")) {
    	    String testa = appRestrictions.getString("licensename");
    		if (testa != null && testa.length() > 0) {
    			myconfig.param_licensename = testa;
    		}

    		do_license_check = true;
    		do_save_parameter = true;
        }



        // These locals hold the connection values until the ip check near the end. An empty string
        // or a port of 0 means leave the stored value as it is. The boolean flags, including
        // keepalive (which defaults to true), overwrite the host entry whenever an ip is given.
        int ip_given = 0;
        int my_port = 0;
        String my_user = "";
        String my_termtype = "";
        String my_password = "";
        String my_suser = "";
        String my_spassword = "";
        String my_alias = "";
        boolean my_autologin = false;
        boolean my_crlf = false;
        boolean my_8bit = false;
        boolean my_localecho = false;
        String my_answerback = "";
        boolean my_ssh = false;
        boolean my_keepalive = true;


        // Only a non-empty ip sets ip_given. Without it, every connection entry below (port, user,
        // password, ssh and so on) is read but then discarded.
        if ( appRestrictions.containsKey("ip")) {
	    	String mytest = appRestrictions.getString("ip");
	    	System.out.println("IP TEST " + mytest + "  " + (mytest != null ? mytest.length() : 0));
	    	if (mytest != null && mytest.length() > 0) {
	    		ip_given = 1;
	    		myconfig.hostary[0].ip = appRestrictions.getString("ip");
		    }
        }

        if ( appRestrictions.containsKey("port")) {
            my_port = appRestrictions.getInt("port");
        }

        if ( appRestrictions.containsKey("username")) {
            my_user = appRestrictions.getString("username");
        }

        if ( appRestrictions.containsKey("termtype")) {
        	my_termtype = appRestrictions.getString("termtype");
        }

        if ( appRestrictions.containsKey("password")) {
        	my_password = appRestrictions.getString("password");
        }



        if ( appRestrictions.containsKey("searchuser")) {
        	my_suser = appRestrictions.getString("searchuser");
        }




        if ( appRestrictions.containsKey("searchpassword")) {
        	my_spassword = appRestrictions.getString("searchpassword");
        }

        if ( appRestrictions.containsKey("aliasname")) {
        	my_alias = appRestrictions.getString("aliasname");
        }




        // Each flag is read only when its key is present, so a missing key keeps the default set
        // above.
        if ( appRestrictions.containsKey("autologin")) my_autologin = appRestrictions.getBoolean("autologin");
    	if ( appRestrictions.containsKey("crlf"))      my_crlf = appRestrictions.getBoolean("crlf");
        if (appRestrictions.containsKey("bit8"))       my_8bit = appRestrictions.getBoolean("bit8");
        if (appRestrictions.containsKey("localecho"))  my_localecho = appRestrictions.getBoolean("localecho");

        if (appRestrictions.containsKey("answerback")) my_answerback = appRestrictions.getString("answerback");


        if (appRestrictions.containsKey("ssh")) my_ssh = appRestrictions.getBoolean("ssh");
        if (appRestrictions.containsKey("keepalive")) my_keepalive = appRestrictions.getBoolean("keepalive");

        // Display and behaviour options apply to the whole app. They are written to myconfig at
        // once, and each one requests a save.
        if (appRestrictions.containsKey("fixedfont")) {
        	myconfig.param_fixedfont = appRestrictions.getBoolean("fixedfont");
        	do_save_parameter = true;
        }

        if (appRestrictions.containsKey("fixedfontsize")) {
        	myconfig.param_fixed_font_size = appRestrictions.getInt("fixedfontsize");
        	do_save_parameter = true;
        }

        if (appRestrictions.containsKey("lockscreen")) {
        	myconfig.lockscreen = appRestrictions.getBoolean("lockscreen");
        	do_save_parameter = true;
        }

        if (appRestrictions.containsKey("fullheight")) {
        	myconfig.param_pzoom = appRestrictions.getBoolean("fullheight");
          	do_save_parameter = true;
        }

        if (appRestrictions.containsKey("bell")) {
        	myconfig.param_bell = appRestrictions.getBoolean("bell");
          	do_save_parameter = true;
        }

        if (appRestrictions.containsKey("applicationmode")) {
        	myconfig.param_application_mode = appRestrictions.getBoolean("applicationmode");
          	do_save_parameter = true;
        }


        if (appRestrictions.containsKey("showip")) {
        	myconfig.param_show_ip = appRestrictions.getBoolean("showip");
          	do_save_parameter = true;
        }



        if (appRestrictions.containsKey("socketmobile")) {
        	myconfig.param_socketmobile = appRestrictions.getBoolean("socketmobile");
          	do_save_parameter = true;
        }


        if (appRestrictions.containsKey("barcodeenter")) {
        	myconfig.param_barcode_enter = appRestrictions.getBoolean("barcodeenter");
          	do_save_parameter = true;
        }

        if (appRestrictions.containsKey("barcodenext")) {
        	myconfig.param_barcode_tab = appRestrictions.getBoolean("barcodenext");
          	do_save_parameter = true;
        }



        if (appRestrictions.containsKey("displayon")) {
        	myconfig.param_screenon = appRestrictions.getBoolean("displayon");
          	do_save_parameter = true;
        }

        if (appRestrictions.containsKey("confirmclose")) {
        	myconfig.param_confirmexit = appRestrictions.getBoolean("confirmclose");
          	do_save_parameter = true;
        }


        if (appRestrictions.containsKey("connectauto")) {
        	myconfig.param_autoconnect = appRestrictions.getBoolean("connectauto");
          	do_save_parameter = true;
        }


        if (appRestrictions.containsKey("autokeyboard")) {
        	myconfig.param_autokeyboard = appRestrictions.getBoolean("autokeyboard");
          	do_save_parameter = true;
        }





        // A lock password from restrictions is ignored once manuel_lock_password is set. Otherwise
        // a non-empty value locks the configuration and an empty one unlocks it.
        if (appRestrictions.containsKey("lockpassword")) {

        	if (myconfig.manuel_lock_password != true) {
	        	myconfig.locked_string = appRestrictions.getString("lockpassword");
	        	if (myconfig.locked_string.length() > 0) {
	        		myconfig.is_locked = true;
	        	} else {
	        		myconfig.is_locked = false;
	        	}

	        	System.out.println("tn5250: RESTRICTIONTEST");
	        	do_save_parameter = true;

        	}

        }


        // Key mappings go straight into key_array at the tnvt slot constants and do not set
        // do_save_parameter. They reach storage only when some other entry in the same pass
        // requests a save.
        if (appRestrictions.containsKey("keydel")) {
        	myconfig.key_array[tnvt.KEY_DEL] = appRestrictions.getString("keydel");
        }

        if (appRestrictions.containsKey("keypf1")) myconfig.key_array[tnvt.KEY_PF1] = appRestrictions.getString("keypf1");

        if (appRestrictions.containsKey("keypf2")) myconfig.key_array[tnvt.KEY_PF2] = appRestrictions.getString("keypf2");

        if (appRestrictions.containsKey("keypf3")) myconfig.key_array[tnvt.KEY_PF3] = appRestrictions.getString("keypf3");

        if (appRestrictions.containsKey("keypf4")) myconfig.key_array[tnvt.KEY_PF4] = appRestrictions.getString("keypf4");


        if (appRestrictions.containsKey("keyf1")) myconfig.key_array[tnvt.KEY_F1] = appRestrictions.getString("keyf1");
        if (appRestrictions.containsKey("keyf2")) myconfig.key_array[tnvt.KEY_F2] = appRestrictions.getString("keyf2");
        if (appRestrictions.containsKey("keyf3")) myconfig.key_array[tnvt.KEY_F3] = appRestrictions.getString("keyf3");
        if (appRestrictions.containsKey("keyf4")) myconfig.key_array[tnvt.KEY_F4] = appRestrictions.getString("keyf4");
        if (appRestrictions.containsKey("keyf5")) myconfig.key_array[tnvt.KEY_F5] = appRestrictions.getString("keyf5");
        if (appRestrictions.containsKey("keyf6")) myconfig.key_array[tnvt.KEY_F6] = appRestrictions.getString("keyf6");
        if (appRestrictions.containsKey("keyf7")) myconfig.key_array[tnvt.KEY_F7] = appRestrictions.getString("keyf7");
        if (appRestrictions.containsKey("keyf8")) myconfig.key_array[tnvt.KEY_F8] = appRestrictions.getString("keyf8");
        if (appRestrictions.containsKey("keyf9")) myconfig.key_array[tnvt.KEY_F9] = appRestrictions.getString("keyf9");
        if (appRestrictions.containsKey("keyf10")) myconfig.key_array[tnvt.KEY_F10] = appRestrictions.getString("keyf10");
        if (appRestrictions.containsKey("keyf11")) myconfig.key_array[tnvt.KEY_F11] = appRestrictions.getString("keyf11");
        if (appRestrictions.containsKey("keyf12")) myconfig.key_array[tnvt.KEY_F12] = appRestrictions.getString("keyf12");


        if (appRestrictions.containsKey("keyf13")) myconfig.key_array[tnvt.KEY_F13] = appRestrictions.getString("keyf13");
        if (appRestrictions.containsKey("keyf14")) myconfig.key_array[tnvt.KEY_F14] = appRestrictions.getString("keyf14");
        if (appRestrictions.containsKey("keyf15")) myconfig.key_array[tnvt.KEY_F15] = appRestrictions.getString("keyf15");
        if (appRestrictions.containsKey("keyf16")) myconfig.key_array[tnvt.KEY_F16] = appRestrictions.getString("keyf16");
        if (appRestrictions.containsKey("keyf17")) myconfig.key_array[tnvt.KEY_F17] = appRestrictions.getString("keyf17");
        if (appRestrictions.containsKey("keyf18")) myconfig.key_array[tnvt.KEY_F18] = appRestrictions.getString("keyf18");
        if (appRestrictions.containsKey("keyf19")) myconfig.key_array[tnvt.KEY_F19] = appRestrictions.getString("keyf19");
        if (appRestrictions.containsKey("keyf20")) myconfig.key_array[tnvt.KEY_F20] = appRestrictions.getString("keyf20");


        if (appRestrictions.containsKey("keyhome")) myconfig.key_array[tnvt.KEY_HOME] = appRestrictions.getString("keyhome");
        if (appRestrictions.containsKey("keyend")) myconfig.key_array[tnvt.KEY_END] = appRestrictions.getString("keyend");
        if (appRestrictions.containsKey("keypgup")) myconfig.key_array[tnvt.KEY_PGUP] = appRestrictions.getString("keypgup");
        if (appRestrictions.containsKey("keypgdn")) myconfig.key_array[tnvt.KEY_PGDN] = appRestrictions.getString("keypgdn");
        if (appRestrictions.containsKey("keyinsert")) myconfig.key_array[tnvt.KEY_INSERT] = appRestrictions.getString("keyinsert");

        if (appRestrictions.containsKey("keytab")) myconfig.key_array[tnvt.KEY_TAB] = appRestrictions.getString("keytab");
        if (appRestrictions.containsKey("keyesc")) myconfig.key_array[tnvt.KEY_ESC] = appRestrictions.getString("keyesc");
        if (appRestrictions.containsKey("keydelete")) myconfig.key_array[tnvt.KEY_DELETE] = appRestrictions.getString("keydelete");

        if (appRestrictions.containsKey("keyarrowup")) myconfig.key_array[tnvt.KEY_UP] = appRestrictions.getString("keyarrowup");
        if (appRestrictions.containsKey("keyarrowdown")) myconfig.key_array[tnvt.KEY_DOWN] = appRestrictions.getString("keyarrowdown");
        if (appRestrictions.containsKey("keyarrowright")) myconfig.key_array[tnvt.KEY_RIGHT] = appRestrictions.getString("keyarrowright");
        if (appRestrictions.containsKey("keyarrowleft")) myconfig.key_array[tnvt.KEY_LEFT] = appRestrictions.getString("keyarrowleft");



        // Colours arrive as six hex digits of RGB. For values up to FFFFFF, subtracting 16777216
        // (0x1000000) gives the same bits with an opaque alpha byte in two's complement. Example:
        // FF0000 parses to 16711680, and 16711680 - 16777216 = -65536, which is 0xFFFF0000 (opaque
        // red). A value that fails to parse keeps the previous colour. Like the key mappings,
        // colours do not request a save.
        if (appRestrictions.containsKey("colorbg")) {
        	try { myconfig.param_color_bg = Integer.parseInt(appRestrictions.getString("colorbg"),16 ) - 16777216; } catch (NumberFormatException e) { }
        }

       	if (appRestrictions.containsKey("colortext")) {
       		try { myconfig.param_color_fg = Integer.parseInt(appRestrictions.getString("colortext"),16 ) - 16777216; } catch (NumberFormatException e) { }
       	}


       	if (appRestrictions.containsKey("colorborder")) {
       		try { myconfig.param_color_border = Integer.parseInt(appRestrictions.getString("colorborder"),16 ) - 16777216; } catch (NumberFormatException e) { }
       	}

       	if (appRestrictions.containsKey("colorbutton")) {
       		try { myconfig.param_color_button = Integer.parseInt(appRestrictions.getString("colorbutton"),16 ) - 16777216; } catch (NumberFormatException e) { }
       	}

       	if (appRestrictions.containsKey("colorcursor")) {
       		try { myconfig.param_color_cursor = Integer.parseInt(appRestrictions.getString("colorcursor"),16 ) - 16777216; } catch (NumberFormatException e) { }
       	}

       	if (appRestrictions.containsKey("colorbold")) {
       		try { myconfig.param_color_bold = Integer.parseInt(appRestrictions.getString("colorbold"),16 ) - 16777216; } catch (NumberFormatException e) { }
       	}


       	if (appRestrictions.containsKey("colorselect")) {
       		try { myconfig.param_color_select = Integer.parseInt(appRestrictions.getString("colorselect"),16 ) - 16777216; } catch (NumberFormatException e) { }
       	}



        // Field by field, an empty string or a port of 0 leaves the stored host value untouched,
        // so single fields can be overridden. The six boolean flags below are always written.
        if (ip_given == 1) { // IP have been set must be > 0

         	if (my_port != 0) {
         		// The host entry stores the port as text, so the restriction integer is converted
         		// here; for example, 23 becomes "23".
         		myconfig.hostary[0].port = "" + my_port;
         	}



         	if (my_alias.length() > 0) {
         		myconfig.hostary[0].name = my_alias;
         	}



         	if (my_user.length() > 0) {
         		myconfig.hostary[0].user = my_user;
         	}



         	if (my_termtype.length() > 0) {
         		myconfig.hostary[0].termtype = my_termtype;
         	}



         	if (my_password.length() > 0) {
         		myconfig.hostary[0].password = my_password;
         	}




         	if (my_answerback.length() > 0) {
         		myconfig.hostary[0].enq_text = my_answerback;
         	}



         	if (my_suser.length() > 0) {
         		myconfig.hostary[0].s_user = my_suser;
         	}




         	if (my_spassword.length() > 0) {
         		myconfig.hostary[0].s_password = my_spassword;
         	}



         	myconfig.hostary[0].use_ssh        = my_ssh;
        	myconfig.hostary[0].enable_auto_login = my_autologin;
        	myconfig.hostary[0].param_local_echo  = my_localecho;
        	myconfig.hostary[0].keepalive         = my_keepalive;
        	myconfig.hostary[0].cr_to_crlf = my_crlf;
        	myconfig.hostary[0].param_8bit = my_8bit;

        	do_save_parameter = true;
        }



        // The license check runs before save_registry, after the new license name and key have
        // been stored in myconfig.
        if (do_license_check) {
        	myconfig.check_license();
        }


        if (do_save_parameter) {
        	myconfig.save_registry(this);
        }


	}




	@Override
	protected void onStart() {
		super.onStart();

		// has_camera is recorded in myconfig for other screens. FEATURE_CAMERA_ANY counts a camera
		// facing either way.
		myconfig.has_camera = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);

		// Restrictions are applied before the listener is registered, so the settings are current
		// even if no change broadcast arrives while the activity is visible.
		resolveRestrictions();
		make_restriction_listener();

	}



	@Override
	protected void onRestart() {
		super.onRestart();
	}



	@Override
	protected void onStop() {
		super.onStop();

		// Pairs with make_restriction_listener in onStart, so broadcasts are handled only between
		// start and stop. The null check and the reset keep the same receiver from being
		// unregistered twice.
		if (myconfig.restriction_modtager != null) {
			unregisterReceiver(myconfig.restriction_modtager);
			myconfig.restriction_modtager = null;
		}

		// Turns "this activity opened another screen" into "ignore the next resume". A tapped list
		// item sets started_own_screen, so returning from that screen does not auto-connect.
		// Leaving the app any other way clears ignore_resume_flag, so the next resume may
		// auto-connect again.
		if (myconfig.started_own_screen == true) {
			myconfig.ignore_resume_flag = true;
		} else {
			myconfig.ignore_resume_flag = false;
		}

		myconfig.started_own_screen = false;

	}


	@Override
	protected void onResume() {
		super.onResume();

		// Restrictions are reread on every resume as well as in onStart, so a change made while
		// stopped is in place before param_autoconnect and the host entry are read below.
		resolveRestrictions();


		myconfig.started_own_screen = false;

		// Auto-connect needs both a resume that is not ignored and param_autoconnect. The first
		// host entry must also hold a real address, not one starting with "New...".
		if (myconfig.ignore_resume_flag == false && myconfig.param_autoconnect == true) {
			if (myconfig.hostary[0].ip.startsWith("New...") != true) {

		    	// Copies the password of the entry at param_my_session into myhusk_password before
		    	// the session screen starts.
		    	myconfig.myhusk_password = new String(myconfig.hostary[myconfig.param_my_session].password);

		    	// Both flags are set before launching, so neither the onStop that follows nor the
		    	// resume after the session screen closes starts another session.
		    	myconfig.ignore_resume_flag = true;
				myconfig.started_own_screen = true;

				// Outside the store build, a failed license check sets the lite flag before the
				// session starts.
				if (myconfig.is_google_store == false) {
					if (myconfig.check_license() != true) {
						myconfig.is_lite2 = true;
					}
				}

				startActivityForResult(new Intent(this, MySessionActivity.class), 0);
		    }
		}


	}



	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Resets the resume flags, starts the Capture library, loads stored settings and detects
		// two-pane mode before any import intent is handled.
		super.onCreate(savedInstanceState);



		myconfig.started_own_screen = false;
		myconfig.ignore_resume_flag = false;
		setContentView(R.layout.main);

		// The Capture library is built with the application context, which lives longer than this
		// activity.
		Capture.builder(getApplicationContext()).enableLogging(false).build();

	    // is_tablet is set to true whatever the screen size; the one- or two-pane choice comes
	    // from the layout below.
	    myconfig.is_tablet = true;
		myconfig.load_registry(getBaseContext(), true);



		// For store builds marked lite, a passing license check clears the flag. Non-store builds
		// are checked when a session or the host list is opened.
		if ( (myconfig.is_google_store == true) && (myconfig.is_lite2 == true) ) {
			if (myconfig.check_license() == true) {
				myconfig.is_lite2 = false;
			}
		}


		setTitle("Mocha Telnet");

		// Only the wide layout contains connect_detail_container, so its presence decides
		// mTwoPane. In that mode, tapped list items stay highlighted.
		if (findViewById(R.id.connect_detail_container) != null) {
				mTwoPane = true;
				((ConnectListFragment) getSupportFragmentManager()
						.findFragmentById(R.id.connect_list))
						.setActivateOnItemClick(true);
		}



		String myaction = getIntent().getAction();




		// A view intent carries settings in its URI query. While the configuration is locked, the
		// import is refused with the locked message; otherwise the user must first confirm the
		// overwrite.
		if (Intent.ACTION_VIEW.equals(myaction) && myconfig.is_locked == true) {
			log_message();
		} else if (Intent.ACTION_VIEW.equals(myaction)) {

			final MainActivity activity = this;

			new AlertDialog.Builder(this)
		    .setTitle("Warning")
		    .setMessage("Do you want to import a configuration, and overwrite any existing data")



		    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

		        public void onClick(DialogInterface dialog, int which) {

		        	 // The URI is read from the launching intent when Yes is pressed, and the
		        	 // activity is passed as the context for the save and the result dialog.
		        	 Uri uri = getIntent().getData();
		        	 do_import(uri, activity);
		        }


		    })


		   .setNegativeButton("No", new DialogInterface.OnClickListener() {

		        public void onClick(DialogInterface dialog, int which) {
		        }
		    })

		    .show();
		}


	}



	/**
	 * Returns true for text starting with "1" or "true" and false for anything else. The test is
	 * case-sensitive, so "True" gives false and "10" gives true. Every caller in do_import checks
	 * for null and empty text first.
	 */
	public static  boolean make_boolean(String mystr) {

    	if (mystr.startsWith("1") || mystr.startsWith("true")) return true;
   	   	return false;
    }





	/**
	 * Applies a configuration encoded as URI query parameters. Each present, non-empty parameter
	 * overwrites one setting, many of them on the first host entry; absent parameters leave
	 * settings as they are. Everything is then persisted with save_registry and confirmed with a
	 * dialog on the given context.
	 */
	public static void do_import(Uri uri, Context context) {
		String ip = uri.getQueryParameter("ip");
		if (ip != null && ip.length() > 0) {
			myconfig.hostary[0].ip = ip;
		}

		String name = uri.getQueryParameter("name");
		if (name != null && name.length() > 0) {
			myconfig.hostary[0].name = name;
	    }



		String port = uri.getQueryParameter("port");
		if (port != null && port.length() > 0) {
			myconfig.hostary[0].port = port;
	    }


		String suser = uri.getQueryParameter("suser");
		if (suser != null && suser.length() > 0) {
			myconfig.hostary[0].s_user = suser;
	    }


		String spassword = uri.getQueryParameter("spassword");
		if (spassword != null && spassword.length() > 0) {
			myconfig.hostary[0].s_password = spassword;
		}


		String termtype = uri.getQueryParameter("termtype");
		if (termtype != null && termtype.length() > 0) {
			myconfig.hostary[0].termtype = termtype;
	    }


		String enqtext = uri.getQueryParameter("enqtext");
		if (enqtext != null && enqtext.length() > 0) {
			myconfig.hostary[0].enq_text = enqtext;
	    }


		// A non-empty lock parameter both sets the lock text and locks the configuration. A
		// missing one never unlocks it.
		String lockdata = uri.getQueryParameter("lock");
		if (lockdata != null && lockdata.length() > 0) {
			myconfig.locked_string = lockdata;
			myconfig.is_locked  = true;
	    }


		String licensename = uri.getQueryParameter("licensename");
		if (licensename != null && licensename.length() > 0) {
			myconfig.param_licensename = licensename;
	    }



		String licensekey = uri.getQueryParameter("licensekey");
		if (licensekey != null && licensekey.length() > 0) {
			myconfig.param_licensekey = licensekey;
	    }


		String user = uri.getQueryParameter("user");
		if (user != null && user.length() > 0) {
			myconfig.hostary[0].user = user;
	    }


		// Unlike the other fields, the password is cleared first, so an import without a password
		// parameter removes any stored one.
		myconfig.hostary[0].password = "";
		String password = uri.getQueryParameter("password");
		if (password != null && password.length() > 0) {
			myconfig.hostary[0].password = password;
	    }


		String autologin = uri.getQueryParameter("autologin");
		if (autologin != null && autologin.length() > 0) {
			myconfig.hostary[0].enable_auto_login = make_boolean(autologin);
		}


		String bit8 = uri.getQueryParameter("8bit");
		if (bit8 != null && bit8.length() > 0) {
			myconfig.hostary[0].param_8bit = make_boolean(bit8);
	    }

		String use_ssh =  uri.getQueryParameter("ssh");
		if (use_ssh != null && use_ssh.length() > 0) {
			myconfig.hostary[0].use_ssh = make_boolean(use_ssh);
	    }


		String crtocrlf = uri.getQueryParameter("crtocrlf");
		if (crtocrlf != null && crtocrlf.length() > 0) {
			myconfig.hostary[0].cr_to_crlf = make_boolean(crtocrlf);
	    }


		String localecho = uri.getQueryParameter("localecho");
		if (localecho != null && localecho.length() > 0) {
			myconfig.hostary[0].param_local_echo = make_boolean(localecho);
		}


		String keepalive = uri.getQueryParameter("keepalive");
		if (keepalive != null && keepalive.length() > 0) {
			myconfig.hostary[0].keepalive = make_boolean(keepalive);
	    }


		// Scroll and banner speeds are stored as the raw strings, whereas the font size further
		// down is parsed and skipped if it is not a number.
		String scrollspeed =  uri.getQueryParameter("scrollspeed");
		if (scrollspeed != null && scrollspeed.length() > 0) {
			myconfig.param_scroll_speed = scrollspeed;
	    }


		String autoconnect = uri.getQueryParameter("autoconnect");
		if (autoconnect != null && autoconnect.length() > 0) {
			myconfig.param_autoconnect = make_boolean(autoconnect);
		}

		String autokeyboard = uri.getQueryParameter("autokeyboard");
		if (autokeyboard != null && autokeyboard.length() > 0) {
			myconfig.param_autokeyboard = make_boolean(autokeyboard);
		}


		String confirmexit = uri.getQueryParameter("confirmexit");
		if (confirmexit != null && confirmexit.length() > 0) {
			myconfig.param_confirmexit = make_boolean(confirmexit);
		}


		String lockscreen  = uri.getQueryParameter("lockscreen");
		if (lockscreen != null && lockscreen.length() > 0) {
			myconfig.lockscreen = make_boolean(lockscreen);
		}


		String zxing  = uri.getQueryParameter("zxing");
		if (zxing != null && zxing.length() > 0) {
			myconfig.param_zxing = make_boolean(zxing);
		}



		String socketmobile = uri.getQueryParameter("socketmobile");
		if (socketmobile != null && socketmobile.length() > 0) {
			myconfig.param_socketmobile = make_boolean(socketmobile);
		}




		String keybanner_speed = uri.getQueryParameter("keybannerspeed");
		if (keybanner_speed != null && keybanner_speed.length() > 0) {
			myconfig.param_banner_speed = keybanner_speed;
	    }

		String keybanner2 = uri.getQueryParameter("keybanner2");
		if (keybanner2 != null && keybanner2.length() > 0) {
			myconfig.param_key2 = make_boolean(keybanner2);
		}


		String raw = uri.getQueryParameter("raw");
		if (raw != null && raw.length() > 0) {
			myconfig.param_raw_input = make_boolean(raw);
		}



	    String colorbg = uri.getQueryParameter("colorbg");
	    if (colorbg != null && colorbg.length() > 0) {
	    	// Imported colours are decimal integers, unlike the hex strings from restrictions. A
	    	// signed ARGB value such as -65536 is therefore stored as given, and values that fail
	    	// to parse are skipped.
	    	try { myconfig.param_color_bg = Integer.valueOf(colorbg); } catch (NumberFormatException e) { }
	    }

	    String colorborder = uri.getQueryParameter("colorborder");
	    if (colorborder != null && colorborder.length() > 0) {
	    	try { myconfig.param_color_border = Integer.valueOf(colorborder); } catch (NumberFormatException e) { }
	    }

	    String colorfg = uri.getQueryParameter("colorfg");
	    if (colorfg != null && colorfg.length() > 0) {
	    	try { myconfig.param_color_fg = Integer.valueOf(colorfg); } catch (NumberFormatException e) { }
	    }

	    String colorbold = uri.getQueryParameter("colorbold");
	    if (colorbold != null && colorbold.length() > 0) {
	    	try { myconfig.param_color_bold = Integer.valueOf(colorbold); } catch (NumberFormatException e) { }
	    }

	    String colorcursor = uri.getQueryParameter("colorcursor");
	    if (colorcursor != null && colorcursor.length() > 0) {
	    	try { myconfig.param_color_cursor = Integer.valueOf(colorcursor); } catch (NumberFormatException e) { }
	    }


	    String colorselect = uri.getQueryParameter("colorselect");
	    if (colorselect != null && colorselect.length() > 0) {
	    	try { myconfig.param_color_select = Integer.valueOf(colorselect); } catch (NumberFormatException e) { }
	    }


	    String colorbutton = uri.getQueryParameter("colorbutton");
	    if (colorbutton != null && colorbutton.length() > 0) {
	    	try { myconfig.param_color_button = Integer.valueOf(colorbutton); } catch (NumberFormatException e) { }
	    }





	    String fontsize   = uri.getQueryParameter("fontsize");
	    if (fontsize != null && fontsize.length() > 0) {
	    	try { myconfig.param_fixed_font_size = Integer.valueOf(fontsize); } catch (NumberFormatException e) { }
	    }



		String scrollscreen = uri.getQueryParameter("scrollscreen");
		if (scrollscreen != null && scrollscreen.length() > 0) {
			myconfig.scrollscreen = make_boolean(scrollscreen);
		}




		String telnetnego = uri.getQueryParameter("telnetnego");
		if (telnetnego != null && telnetnego.length() > 0) {
			myconfig.negotiate_display = make_boolean(telnetnego);
		}




	    String bell = uri.getQueryParameter("bell");
	    if (bell != null && bell.length() > 0) {
	    	myconfig.param_bell = make_boolean(bell);
	    }



	    String applicationmode = uri.getQueryParameter("applicationmode");
	    if (applicationmode != null && applicationmode.length() > 0) {
	    	myconfig.param_application_mode = make_boolean(applicationmode);
	    }


	    String showip = uri.getQueryParameter("showip");
	    if (showip != null && showip.length() > 0) {
	    	myconfig.param_show_ip = make_boolean(showip);
	    }


	    String wifilock = uri.getQueryParameter("wifilock");
	    if (wifilock != null && wifilock.length() > 0) {
	    	myconfig.param_wifilock = make_boolean(wifilock);
	    }

	    String screenon = uri.getQueryParameter("screenon");
	    if (screenon != null && screenon.length() > 0) {
	    	myconfig.param_screenon = make_boolean(screenon);
	    }

	    String barcodeenter = uri.getQueryParameter("barcodeenter");
	    if (barcodeenter != null && barcodeenter.length() > 0) {
	    	myconfig.param_barcode_enter = make_boolean(barcodeenter);
	    }

	    String barcodetab = uri.getQueryParameter("barcodetab");
	    if (barcodetab != null && barcodetab.length() > 0) {
	    	myconfig.param_barcode_tab = make_boolean(barcodetab);
	    }


	    String fixedfont = uri.getQueryParameter("fixedfont");
	    if (fixedfont != null && fixedfont.length() > 0) {
	       	myconfig.param_fixedfont = make_boolean(fixedfont);
	    }


	    String portraitkeys = uri.getQueryParameter("portraitkeys");
	    if (portraitkeys != null && portraitkeys.length() > 0) {
	       	myconfig.param_portrait_keys = make_boolean(portraitkeys);
	    }

	    String fullheight = uri.getQueryParameter("fullheight");
	    if (fullheight != null && fullheight.length() > 0) {
	       	myconfig.param_pzoom = make_boolean(fullheight);
	    }


	    String bgrun = uri.getQueryParameter("bgrun");
	    if (bgrun != null && bgrun.length() > 0) {
	    	myconfig.param_backgroundrun = make_boolean(bgrun);
	    }


	    String tempstr;
        // Button and menu arrays are filled by index from parameters named after the index; for
        // example, knap_a_0 sets knap_a[0]. The loops run to each array's length, so higher
        // indices in the URI are ignored.
        for (int i=0; i < myconfig.knap_a.length; i++) {
        	tempstr = uri.getQueryParameter("knap_a_" + i);
        	if (tempstr != null && tempstr.length() > 0) {
        		myconfig.knap_a[i] = tempstr;
        	}
	    }

        for (int i=0; i < myconfig.knap_b.length; i++) {
        	tempstr = uri.getQueryParameter("knap_b_" + i);
        	if (tempstr != null && tempstr.length() > 0) {
        		myconfig.knap_b[i] = tempstr;
        	}
	    }


        for (int i=0; i < myconfig.menu_a.length; i++) {
        	tempstr = uri.getQueryParameter("menu_" + i);
        	if (tempstr != null && tempstr.length() > 0) {
        		myconfig.menu_a[i] = tempstr;
        	}
	    }


        // Parameter keydata_N writes key_array[N] directly, so N is the array index; for example,
        // keydata_22 fills key_array[22]. Slots outside this range are not imported.
        for (int i=22; i <= 65; i++) { // key slots 22..65
        	tempstr = uri.getQueryParameter("keydata_" + i);
        	if (tempstr != null && tempstr.length() > 0) {
        		myconfig.key_array[i] = tempstr;
        	}
	    }



		// The data is saved before the dialog appears, so it is stored however the dialog is
		// closed.
		myconfig.save_registry(context);


		new AlertDialog.Builder(context).setTitle("Information").setMessage("Configuration has been loaded").setNeutralButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				//nothing to do
			}
		}).show();
	}





   /**
    * Shows message_data in a one-button information dialog owned by this activity.
    */
   void show_message(String message_data) {
	   AlertDialog.Builder builder = new AlertDialog.Builder(this);
	   builder.setTitle("Information");
	   builder.setMessage(message_data);
	   builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
		         public void onClick(DialogInterface dialog, int which) {
		        	 //nothing to do
		         }
	   });

	   builder.show();
   }




	/**
	 * Callback method from
	 * {@link ConnectListFragment.Callbacks}
	 * indicating that the item with the given ID was selected.
	 */
	@Override
	public void onItemSelected(String id) {
		// Marks that a screen is being opened, so the next onStop sets ignore_resume_flag and
		// returning here does not auto-connect.
		myconfig.started_own_screen = true;


          if (mTwoPane == true) {  // multi side

        	  	// The id is parsed as an integer, so a non-numeric id throws
        	  	// NumberFormatException. Cases that set myconfig.fragment break to the shared
        	  	// replace at the end. Help, unlock, settings, the locked paths and unknown ids
        	  	// return early and leave the pane to their own handling.
        	  	switch(Integer.parseInt(id)) {


        	  	 case 8: { // help
        	  		// Help opens as a dialog over the current pane, so no pane is replaced.
        	  		do_help(this);
        	  		return;
		         }

        	  	case 9: {  // about
        	  		myconfig.fragment  = new aboutfragment();
        	  		break;
        	  	}

        	  	 case 10: { // unlock
        	  		myconfig.run_lock_unlock(this, false);
	        	  	return;
		         }


        	  	case 7: {
			        myconfig.fragment  = new netstatusfragment();
			        break;
			    }


            	// Opens the host list in connect mode (configure_flag false). Outside store
            	// builds, a failed license check first sets the lite flag.
            	case 1: { // server dialog box

        			if (myconfig.is_google_store == false) {
        				if (myconfig.check_license() != true) {
        					myconfig.is_lite2 = true;
        				}
        			}

        		     myconfig.configure_flag = false;

            		myconfig.fragment  = new iplistfragment();

                    break;

            	  } // end case 1:



            	// Opens the same host list in configure mode, but only while the configuration is
            	// unlocked.
            	case 2: {
            		if (myconfig.is_locked == true) {
            			log_message();
            			return;
            		} else {

            			myconfig.configure_flag = true;

            			myconfig.fragment  = new iplistfragment();

            		}
            		break;
            	}



            	// Settings is a framework fragment on getFragmentManager, while the other panes
            	// use the support manager. Both use connect_detail_container, so any support
            	// fragment there is removed first.
            	case 3: {
            		if (myconfig.is_locked == true) {
            			log_message();
            		} else {
            			myconfig.nativeFragment  = new Settingsfragment();

            			if (myconfig.fragment != null) {
                            FragmentManager myfrag = getSupportFragmentManager();
          				    Log.e("tnlog", "remove fragment");
          		            myfrag.beginTransaction().remove(myconfig.fragment).commit();
          		            myconfig.fragment = null;
            			}

            			this.getFragmentManager().beginTransaction().replace(R.id.connect_detail_container, myconfig.nativeFragment ).commit();

            		}
            		return;
            	}



            	default:
            		return;


        	  } // end switch


              // The mirror of case 3: a framework settings fragment still in the container is
              // removed before the support fragment replaces the pane.
              if (myconfig.nativeFragment != null) {
            	      Log.e("tnlog", "remove nativeFragment");
            	      this.getFragmentManager().beginTransaction().remove(myconfig.nativeFragment).commit();
            	      myconfig.nativeFragment = null;
              }



              getSupportFragmentManager().beginTransaction().replace(R.id.connect_detail_container, myconfig.fragment).commit();




		} else { // not tablet


			// On narrow layouts, every item opens phoneActivity, which receives the raw id string
			// as item_id.
			Intent myintent = new Intent(this, phoneActivity.class);

			myintent.putExtra("item_id", id);

			startActivity(myintent);  // start phone activity
		}
	}




    /**
     * Hands this activity to myconfig.run_unlock; it is called from the Unlock button of the
     * locked dialog.
     */
    private void run_unlock() {
    	myconfig.run_unlock(this, false);
    }





    /**
     * Shown whenever a locked configuration blocks an action (configure, settings, import). The
     * Unlock button starts the unlock flow, and Ok only closes the dialog.
     */
    private void log_message() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Information");
        alert.setMessage("The configuration is locked.");


        alert.setNegativeButton("Unlock", new DialogInterface.OnClickListener() {
        	  public void onClick(DialogInterface dialog, int whichButton) {
        		  run_unlock();
        	  }
        	});

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        	  public void onClick(DialogInterface dialog, int whichButton) {
        	    // nothing to do
        	  }
        	});


        alert.show();
    }


}
