/*
 * Creates the barcode reader and virtual wedge when the AIDC service connects, storing both in
 * static fields of MySessionActivity and disabling the wedge. It then hands the reader to the
 * activity's init_bcr. Exceptions are only logged.
 */
package dk.zalnonia.telnetlite;

import android.util.Log;

import com.intermec.aidc.AidcManager;
import com.intermec.aidc.BarcodeReader;
import com.intermec.aidc.BarcodeReaderException;
import com.intermec.aidc.VirtualWedge;
import com.intermec.aidc.VirtualWedgeException;

class AidcServiceListener implements AidcManager.IServiceListener {

@Override
public void onConnect() {


    // If either constructor or setEnable throws, init_bcr is skipped and the static fields keep
    // whatever was assigned before the failure.
    try {
       MySessionActivity.bcr = new BarcodeReader();
       MySessionActivity.wedge =new VirtualWedge();
       MySessionActivity.wedge.setEnable(false);
       activity.init_bcr(MySessionActivity.bcr);
    } catch (BarcodeReaderException e) {
        Log.e("bar", "aid onconnect bug");
        e.printStackTrace();
    } catch (VirtualWedgeException e) {
        Log.e("bar", "aid onconnect bug2");
        e.printStackTrace();
    }

}

@Override
public void onDisconnect() {
}
MySessionActivity activity;
AidcServiceListener (MySessionActivity activity)
{
	this.activity = activity;
}

}
