/*
 * Lets the user pick a place and hands it back to the caller as JSON. On create it asks MyLocation
 * for the current position. When a non-null ChatContent.Location arrives, it becomes the search
 * center: a static map image for it is fetched on a background thread, and the
 * LocationSearchTextView is given the center. Search results come back through onLocations, which
 * refills the shared locations group behind the list adapter. Tapping a row serializes that result
 * into the EXTRAS_LOCATION extra, sets RESULT_OK and finishes.
 */
package cn.com.nd.momo.im.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.nd.momo.R;
import cn.com.nd.momo.api.parsers.json.ChatContentParser;
import cn.com.nd.momo.api.types.ChatContent;
import cn.com.nd.momo.api.types.Group;
import cn.com.nd.momo.api.util.Log;
import cn.com.nd.momo.api.util.gps.MyLocation;
import cn.com.nd.momo.im.buss.IMUtil;
import cn.com.nd.momo.im.view.LocationSearchTextView;
import cn.com.nd.momo.im.view.LocationSearchTextView.LocationSearchResult;
import cn.com.nd.momo.im.view.LocationSearchTextView.OnLocationSearchResult;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;

public class LocationPickerActivity extends Activity implements OnLocationSearchResult, OnItemClickListener {

    /**
     * Key of the result Intent extra that holds the chosen location as a JSON string built by
     * ChatContentParser.
     */
    public static final String EXTRAS_LOCATION = "location";

    private static final String TAG = "LocationPickerActivity";

    /**
     * Reads straight from the activity's locations group, so its rows change only when onLocations
     * refills that group and calls notifyDataSetChanged.
     */
    private class LocationAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return locations.size();
        }

        @Override
        public Object getItem(int position) {
            return locations.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates only when there is no recycled row; reused rows get both text fields
            // overwritten below, so no stale name or address remains.
            if (null == convertView) {
                convertView = LayoutInflater.from(LocationPickerActivity.this).inflate(
                        R.layout.conversation_location_picker_item, null);
            }
            TextView textName = (TextView) convertView.findViewById(R.id.location_name);
            textName.setText(locations.get(position).getName());
            TextView txtAddr = (TextView) convertView.findViewById(R.id.location_addr);
            txtAddr.setText(locations.get(position).getAddress());
            return convertView;
        }
    }

    private LocationAdapter adapter = new LocationAdapter();

    private ListView listView;

    /**
     * Current search results, cleared and refilled in place so the adapter keeps reading the same
     * instance.
     */
    private Group<LocationSearchResult> locations = new Group<LocationSearchResult>();

    private ImageView img;

    /**
     * Search center from the location callback; null until a non-null location arrives.
     */
    private ChatContent.Location center;

    /**
     * Created on the UI thread during construction, so runnables posted from the download thread
     * run where the ImageView may be touched.
     */
    private Handler handler = new Handler();

    private TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.conversation_location_picker);
        img = (ImageView) findViewById(R.id.search_img);
        textView = (TextView) findViewById(R.id.search_text);

        // Search field wrapper that reports results and center corrections back to this activity
        // through the OnLocationSearchResult callbacks.
        final LocationSearchTextView lst = new LocationSearchTextView(textView, this);

        listView = (ListView) findViewById(R.id.search_results);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        MyLocation myLocation = new MyLocation();
        myLocation.getLocation(this, new MyLocation.LocationResult() {

            // Raw platform fixes are ignored; only the converted momoLocation result drives the
            // screen.
            @Override
            public void gotLocation(Location location) {

            }

            @Override
            public void momoLocation(ChatContent.Location location) {
                // A null location leaves center unset and leaves both the map image and the search
                // center untouched.
                if (null != location) {
                    center = location;
                    showLocation(center);
                    lst.setCenter(center);
                }
            }
        });
    }

    @Override
    public void onLocations(Group<LocationSearchTextView.LocationSearchResult> locations) {
        Log.i(TAG, "onLocations" + locations.size());
        // Copies the given results rather than keeping that group, so the adapter's backing
        // collection stays the same object.
        this.locations.clear();
        this.locations.addAll(locations);
        // Scrolls back to the first row so a new result set starts at the top.
        listView.setSelection(0);
        adapter.notifyDataSetChanged();
    }

    /**
     * Runs the network download on a new thread and posts only setImageBitmap back through handler
     * to the UI thread.
     */
    private void showLocation(final ChatContent.Location location) {

        new Thread(new Runnable() {

            @Override
            public void run() {

                // Falls back to 200 pixels when the text view is not yet laid out: a width of 0
                // gives w = 200, and a width of 480 gives w = 480. The height always comes from a
                // dimension resource.
                int w = textView.getWidth() > 10 ? textView.getWidth() : 200;
                int h = getResources().getDimensionPixelSize(R.dimen.im_location_picker_img_height);
                String gmapUrl = IMUtil.gmapUrl(location, w, h);
                InputStream in = null;
                try {
                    in = new URL(gmapUrl).openStream();
                    final Bitmap bmp = BitmapFactory.decodeStream(in);
                    // Posting keeps the view update on the UI thread; if decoding fails,
                    // BitmapFactory returns null and that null is set as the image.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            img.setImageBitmap(bmp);
                        }
                    });
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Runs whether opening or decoding failed; in is still null if the URL never
                    // opened, which closeQuietly accepts.
                    IOUtils.closeQuietly(in);
                }
            }
        }).start();

    }

    /**
     * Called with an adjusted center; only the map image is refreshed, and the center field is not
     * changed.
     */
    @Override
    public void onCorrectCenter(ChatContent.Location location) {
        showLocation(location);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position indexes locations directly, matching the adapter, which maps each
        // position to the same index.
        LocationSearchResult location = locations.get(position);
        Intent data = new Intent();
        try {
            data.putExtra(EXTRAS_LOCATION, new ChatContentParser().toJSONObject(location).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If JSON conversion threw, the Intent is still returned with RESULT_OK but without the
        // location extra.
        setResult(Activity.RESULT_OK, data);
        finish();
    }
}
