/*
 * Shows a legend of ship icons. onCreate builds a fixed list of sixteen sample ShipAnnotation
 * objects and hands it to an inner ArrayAdapter, which fills one ListView row per entry. Each row
 * gets its picture from the annotation's createIcon and its caption from typeText, or from
 * statusText when the navigation status is 5. The list is built once per onCreate, and the
 * activity field and the adapter share that same list, so list order is row order.
 */
package com.zallalix.boatwatch;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

public class LegendListActivity extends BaseActivity
{
    /**
     * Holds the same list object the adapter reads by position, because both receive the reference
     * returned by createAnnotations.
     */
    List annotations;
    ListView legendList;

    /**
     * Builds the entries one by one in a fixed order, which becomes the row order. The capacity of
     * 16 matches the number of entries added, so the list never grows. Every entry sets the same
     * four fields. Most share navigation status 0, course 90 and the same mmsi, so those rows
     * differ only by shipTypeCode.
     */
    private List createAnnotations()
    {
        List<ShipAnnotation> result = new ArrayList<ShipAnnotation>(16);

        ShipAnnotation creator = new ShipAnnotation();
        creator.shipTypeCode = 36;
        creator.navStatus = 0;
        creator.mmsi = "123456789";
        creator.courseOverGround = 90.0;
        result.add(creator);

        creator = new ShipAnnotation();
        creator.shipTypeCode = 37;
        creator.navStatus = 0;
        creator.mmsi = "123456789";
        creator.courseOverGround = 90.0;
        result.add(creator);

        creator = new ShipAnnotation();
        creator.shipTypeCode = 80;
        creator.navStatus = 0;
        creator.mmsi = "123456789";
        creator.courseOverGround = 90.0;
        result.add(creator);

        creator = new ShipAnnotation();
        creator.shipTypeCode = 50;
        creator.navStatus = 0;
        creator.mmsi = "123456789";
        creator.courseOverGround = 90.0;
        result.add(creator);

        creator = new ShipAnnotation();
        creator.shipTypeCode = 40;
        creator.navStatus = 0;
        creator.mmsi = "123456789";
        creator.courseOverGround = 90.0;
        result.add(creator);

        creator = new ShipAnnotation();
        creator.shipTypeCode = 70;
        creator.navStatus = 0;
        creator.mmsi = "123456789";
        creator.courseOverGround = 90.0;
        result.add(creator);

        creator = new ShipAnnotation();
        creator.shipTypeCode = 60;
        creator.navStatus = 0;
        creator.mmsi = "123456789";
        creator.courseOverGround = 90.0;
        result.add(creator);

        creator = new ShipAnnotation();
        creator.shipTypeCode = 33;
        creator.navStatus = 0;
        creator.mmsi = "123456789";
        creator.courseOverGround = 90.0;
        result.add(creator);

        creator = new ShipAnnotation();
        creator.shipTypeCode = 35;
        creator.navStatus = 0;
        creator.mmsi = "123456789";
        creator.courseOverGround = 90.0;
        result.add(creator);

        creator = new ShipAnnotation();
        creator.shipTypeCode = 30;
        creator.navStatus = 0;
        creator.mmsi = "123456789";
        creator.courseOverGround = 90.0;
        result.add(creator);

        creator = new ShipAnnotation();
        creator.shipTypeCode = 1;
        creator.navStatus = 0;
        creator.mmsi = "123456789";
        creator.courseOverGround = 90.0;
        result.add(creator);

        // This is the only entry with navigation status 5, so getView replaces its type caption
        // with statusText.
        creator = new ShipAnnotation();
        creator.shipTypeCode = 0;
        creator.navStatus = 5;
        creator.mmsi = "123456789";
        creator.courseOverGround = 90.0;
        result.add(creator);

        // From here the course changes to 270 and then 0. The last three entries keep type code 0
        // and status 0 and differ only in mmsi and course.
        creator = new ShipAnnotation();
        creator.shipTypeCode = 51;
        creator.navStatus = 0;
        creator.mmsi = "123456789";
        creator.courseOverGround = 270.0;
        result.add(creator);

        creator = new ShipAnnotation();
        creator.shipTypeCode = 0;
        creator.navStatus = 0;
        creator.mmsi = "111456789";
        creator.courseOverGround = 270.0;
        result.add(creator);

        creator = new ShipAnnotation();
        creator.shipTypeCode = 0;
        creator.navStatus = 0;
        creator.mmsi = "993456789";
        creator.courseOverGround = 0.0;
        result.add(creator);

        creator = new ShipAnnotation();
        creator.shipTypeCode = 0;
        creator.navStatus = 0;
        creator.mmsi = "003456789";
        creator.courseOverGround = 0.0;
        result.add(creator);

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The theme is applied before super.onCreate and setContentView so that the inflated views
        // and toolbar are created with it.
        setTheme(2131624097);
        super.onCreate(savedInstanceState);
        setContentView(2131427375);
        // The toolbar comes from the inflated layout, so it can only be found after setContentView
        // and then becomes the action bar.
        setSupportActionBar((Toolbar)findViewById(2131230945));

        legendList = (ListView)findViewById(2131230876);
        // The list must exist before the adapter is created, because the adapter is given this
        // exact list.
        annotations = createAnnotations();
        LegendAdapter adapter = new LegendAdapter(this, annotations);

        legendList.setAdapter(adapter);
        // parseColor turns #FFFFFF into opaque white for the list background.
        legendList.setBackgroundColor(Color.parseColor("#FFFFFF"));

        AppUtils.clearActivityState(this);
    }

    /**
     * Maps each position to one ShipAnnotation and builds its row. It keeps its own reference to
     * the list because getView reads entries directly instead of through getItem.
     */
    private class LegendAdapter extends ArrayAdapter
    {
        private final Context context;
        private final List annotations;

        public LegendAdapter(Context context, List annotations)
        {
            // 2131427374 is the legend row layout
            super(context, 2131427374, annotations);
            this.context = context;
            this.annotations = annotations;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each call inflates a new row. attachToRoot is false so the list view itself decides
            // where to add the returned row.
            View rowView = inflater.inflate(2131427374, parent, false);

            TextView caption = (TextView) rowView.findViewById(2131230871);

            ImageView imageView = (ImageView) rowView.findViewById(2131230861);
            ShipAnnotation annotation = (ShipAnnotation)annotations.get(position);
            // An empty type text falls back to a fixed caption; for example, an annotation whose
            // typeText returns "" is shown as "Type not available".
            String type = annotation.typeText();
            caption.setText(type.isEmpty() ? "Type not available" : type);

            // This check runs after the type caption is set, so for status 5 the status text
            // overwrites whatever the type gave.
            if( annotation.navStatus == 5 ) {
                caption.setText( annotation.statusText() );
            }
            // Each row's icon is built with the outer activity as its context.
            imageView.setImageDrawable(annotation.createIcon(LegendListActivity.this));
            return rowView;
        }
    }
}
