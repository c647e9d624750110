/*
 * Supplies the rows of the host list. Each row shows iplist[position] as its title, the name of
 * the matching myconfig.hostary entry as its description, and a fixed icon. getView inflates a row
 * only when no row is passed in for reuse, and keeps the row's three child views in a
 * ViewContainer tag so recycled rows skip the lookups.
 */
package dk.zalnonia.telnetlite;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * List adapter for the host rows. position indexes myconfig.hostary directly, so iplist must
 * line up with that table.
 */
public class iplistarray extends ArrayAdapter<String> {
	private static final boolean DEBUG = false;

	private final Activity context;
    private final String[] iplist;

    public iplistarray(Activity context, String[] iplist) {
            super(context, R.layout.lvrowlayout2, iplist);
            this.context = context;
            this.iplist = iplist;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
            View row = view;
            ViewContainer container = null;

            if (row == null) {
                    LayoutInflater inflater = context.getLayoutInflater();
                    // The layout is chosen only when a row is inflated; a recycled row keeps
                    // whichever layout it was created with, even if configure_flag has changed
                    // since.
                    if(myconfig.configure_flag)
                        row = inflater.inflate(R.layout.lvrowlayout2, null, true);
                    else
                        row = inflater.inflate(R.layout.lvrowlayout2_connect, null, true);

                    container = new ViewContainer();
                    container.txtTitle = (TextView) row.findViewById(R.id.txtPresidentName);
                    container.txtDescription = (TextView) row.findViewById(R.id.txtDescription);
                    container.imageView = (ImageView) row.findViewById(R.id.icon);
                    row.setTag(container);
            } else {
                    container = (ViewContainer) row.getTag();
            }
            String description;

            description = "";
            // A null or empty name gives an empty description, which also clears any text left
            // from the recycled row's previous use.
            if(myconfig.hostary[position].name != null) if(myconfig.hostary[position].name.length() > 0)	description = myconfig.hostary[position].name;

            container.txtTitle.setText(iplist[position]);
            container.txtDescription.setText(description);
            container.imageView.setImageResource(R.drawable.picon);

            return row;
    }

    /**
     * Stored with setTag, so each row's child views are looked up only once.
     */
    static class ViewContainer {
            public TextView txtTitle;
            public TextView txtDescription;
            public ImageView imageView;
    }
}
