package dk.zalnonia.telnetlite;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * On a phone the main list has no detail pane: this screen shows the picked entry, as
 * MainActivity's two-pane branch does in its pane.
 */
public class phoneActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// restored by Android without MainActivity, myconfig is not loaded yet: load it before the fragments return
		if (myconfig.hostary[0] == null)
			myconfig.load_registry(this, true);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_connect_detail);
		if (savedInstanceState != null)
			return;

		Fragment fragment = null;
		switch (Integer.parseInt(getIntent().getStringExtra("item_id"))) {
			case 1:
				if (myconfig.is_google_store == false) {
					if (myconfig.check_license() != true) {
						myconfig.is_lite2 = true;
					}
				}
				myconfig.configure_flag = false;
				fragment = new iplistfragment();
				break;
			case 2:
				if (myconfig.is_locked) {
					myconfig.run_unlock(this, true);
					return;
				}
				myconfig.configure_flag = true;
				fragment = new iplistfragment();
				break;
			case 3:
				if (myconfig.is_locked) {
					myconfig.run_unlock(this, true);
					return;
				}
				getFragmentManager().beginTransaction().replace(R.id.connect_detail_container, new Settingsfragment()).commit();
				return;
			case 7:
				fragment = new netstatusfragment();
				break;
			case 8:
				MainActivity.do_help(this).setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface d) {
						finish();
					}
				});
				return;
			case 9:
				fragment = new aboutfragment();
				break;
			case 10:
				myconfig.run_lock_unlock(this, true);
				return;
			default:
				return;
		}
		getSupportFragmentManager().beginTransaction().replace(R.id.connect_detail_container, fragment).commit();
	}
}
