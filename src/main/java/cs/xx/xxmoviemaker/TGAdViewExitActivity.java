/*
 * Runs an exit-confirmation screen that shows a grid of promoted apps, an optional AdMob
 * interstitial and yes/no buttons. The app list lives in the static list held by
 * TGTapToStart_Activity.AdData. If that list is empty, it is fetched from the ad server on a
 * background thread, and the grid is built afterwards on the UI thread. Tapping a grid item posts
 * a click count to the server in the background and opens that app's store page. Yes broadcasts a
 * close action and finishes the task's activities, while No goes back to TGTapToStart_Activity.
 */
package cs.xx.xxmoviemaker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TGAdViewExitActivity extends Activity implements View.OnClickListener {
    public static final String HOST_URLLINK = "http://adservice.example/prank_adservice/";
    RecyclerView ad_exit_recycle_view;
    Button btnNo;
    Button btnYes;
    ListView listView;
    private Context mContext;
    private InterstitialAd mInterstitialAd;
    TextView text_navigation;
    /**
     * Replaced by the shared exit list in initViews and showAd, and getAdDataExit appends fetched
     * entries to whatever list this field refers to at that moment.
     */
    ArrayList<TGTapToStart_Activity.AdData> arrAdData = new ArrayList<>();
    /**
     * Holds the success flag from the last server reply; only a value of 1 makes getAdDataExit
     * read the data array.
     */
    int success = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tgadview_layout_exit);
        // The interstitial is created even when ads are off, but it is only loaded, and so only
        // shown, when the flag below is true.
        this.mInterstitialAd = new InterstitialAd(this);
        this.mInterstitialAd.setAdUnitId(getString(R.string.admob_inter_id));
        if (TGConstActivity.isActive_adMob) {
            // Show the interstitial as soon as it has loaded
            this.mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    TGAdViewExitActivity.this.mInterstitialAd.show();
                }

                @Override
                public void onAdClosed() {
                }
            });
            // Loading is asynchronous, so the screen appears first and the interstitial covers it
            // whenever onAdLoaded fires.
            requestNewInterstitial();
        }
        // mContext must be set before initViews(), because the adapter, the fetch and the
        // store links all read it.
        this.mContext = this;
        initViews();
    }

    private void requestNewInterstitial() {
        this.mInterstitialAd.loadAd(new AdRequest.Builder().addTestDevice("SEE_YOUR_LOGCAT_TO_GET_YOUR_DEVICE_ID").build());
    }

    private void initViews() {
        this.btnYes = findViewById(R.id.btnyes);
        this.btnNo = findViewById(R.id.btnno);
        this.btnYes.setOnClickListener(this);
        this.btnNo.setOnClickListener(this);
        // Uses the list AdData already holds when it has entries; otherwise showAd waits until the
        // background fetch has finished.
        this.arrAdData = TGTapToStart_Activity.AdData.getArrAdDataExit();
        if (this.arrAdData.size() > 0) {
            showAd();
        } else {
            new AdDataExitFetch().execute();
        }
    }

    @Override
    @RequiresApi(api = 16)
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnno:
                Intent noIntent = new Intent(this.mContext, TGTapToStart_Activity.class);
                // If TGTapToStart_Activity is already in the back stack, every activity above it,
                // this one included, is finished and it comes to the front instead of a new copy
                // being stacked.
                noIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(noIntent);
                return;
            case R.id.btnyes:
                // The broadcast lets any receiver registered for this action close itself, then
                // finishAffinity finishes this activity and those below it with the same affinity
                // in the task.
                sendBroadcast(new Intent("ACTION_CLOSE"));
                finishAffinity();
                return;
            default:
                return;
        }
    }

    // Back is ignored; the user has to pick yes or no
    @Override
    public void onBackPressed() {
    }

    private void callWhenAdNotVisible() {
    }

    /**
     * Binds each AdData entry to one grid cell holding the icon loaded by URL and the name. The
     * no-argument constructor leaves data empty and context null, so it shows nothing.
     */
    public class AdViewAdapter extends RecyclerView.Adapter<TGAdViewHolder> {
        Context context;
        int layoutResourceId;
        ArrayList<TGTapToStart_Activity.AdData> data = new ArrayList<>();

        public AdViewAdapter() {
        }

        public AdViewAdapter(Context context, ArrayList<TGTapToStart_Activity.AdData> values) {
            this.data = values;
            this.context = context;
        }

        @Override
        public TGAdViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new TGAdViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.tg_adview_listitem_exit, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(TGAdViewHolder holder, int position) {
            TGTapToStart_Activity.AdData adData = this.data.get(position);
            Picasso.with(TGAdViewExitActivity.this.mContext).load(adData.getApp_icon()).into(holder.appIcon);
            holder.txt_appname.setText(adData.getApp_name());
            // setTextSize with a single float argument uses sp units.
            holder.txt_appname.setTextSize(12.0f);
        }

        @Override
        public int getItemCount() {
            return this.data.size();
        }
    }

    /**
     * Keeps the network call off the main thread. If the fetch fails, the shared list stays empty
     * and showAd builds no grid.
     */
    private class AdDataExitFetch extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            TGAdViewExitActivity.this.getAdDataExit();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // onPostExecute runs on the UI thread, so touching views here is allowed.
            TGAdViewExitActivity.this.showAd();
        }
    }

    /**
     * Re-reads the shared list rather than trusting the field, so it picks up entries stored by
     * getAdDataExit.
     */
    private void showAd() {
        this.arrAdData = TGTapToStart_Activity.AdData.getArrAdDataExit();
        boolean isAdVisible = this.arrAdData.size() > 0;
        if (isAdVisible) {
            this.ad_exit_recycle_view = findViewById(R.id.ad_exit_recycle_view);
            // setAdapter() below lifts the frozen layout again, so the grid still lays out and
            // scrolls.
            this.ad_exit_recycle_view.setHasFixedSize(true);
            this.ad_exit_recycle_view.setLayoutFrozen(true);
            // A three-column vertical grid; for example, 7 apps fill rows of 3, 3 and 1.
            GridLayoutManager llm = new GridLayoutManager(this, 3);
            llm.setOrientation(GridLayoutManager.VERTICAL);
            this.ad_exit_recycle_view.setLayoutManager(llm);
            this.ad_exit_recycle_view.setAdapter(new AdViewAdapter(this.mContext, this.arrAdData));
            TGItemClickSupport.addTo(this.ad_exit_recycle_view).setOnItemClickListener(new TGItemClickSupport.OnItemClickListener() {
                @Override
                public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                    // Looks up the tapped position in arrAdData, the same list passed to the
                    // adapter, so the position matches the cell the user saw.
                    TGAdViewExitActivity.this.gotoAppStore(TGAdViewExitActivity.this.arrAdData.get(position).getApp_name(), TGAdViewExitActivity.this.arrAdData.get(position).getPackage_name());
                }
            });
            return;
        }
        callWhenAdNotVisible();
    }

    /**
     * Takes the clicked package name as its only parameter and returns nothing, so the caller
     * never waits on or sees the result.
     */
    private class UpdateCounter extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... clickedpackagename) {
            TGAdViewExitActivity.this.updateCounter(clickedpackagename[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Posts this app's package name, the clicked package name and an ad type of 2 as form fields.
     * The reply is only logged, and an IOException ends the call quietly, so a failed count has no
     * effect on opening the store.
     */
    private void updateCounter(String clickedpackagename) {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(HOST_URLLINK + "updatedownloadcount.php");
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("frompackagename", this.mContext.getPackageName()));
            nameValuePairs.add(new BasicNameValuePair("clickedpackagename", clickedpackagename));
            nameValuePairs.add(new BasicNameValuePair("adtype", "2"));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpclient.execute(httppost);
            String res = EntityUtils.toString(response.getEntity());
            Log.i("Response : ", "" + res);
        } catch (IOException e) {
        }
    }

    private void gotoAppStore(String appname, String packagename) {
        // The count request starts before the store opens and runs independently of it.
        new UpdateCounter().execute(packagename);
        try {
            // The market: URI opens the store app. When no activity can handle it,
            // ActivityNotFoundException triggers the web listing for the same package instead.
            this.mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packagename)));
        } catch (ActivityNotFoundException e) {
            this.mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packagename)));
        }
    }

    /**
     * Blocking network call, meant to run only from AdDataExitFetch. It expects JSON with an int
     * success and a data array of objects. An IO or JSON error ends parsing quietly, keeping every
     * entry added before the failure.
     */
    private void getAdDataExit() {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(HOST_URLLINK + "getalladsnew.php");
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<>(3);
            nameValuePairs.add(new BasicNameValuePair("packagename", this.mContext.getPackageName()));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpclient.execute(httppost);
            String res = EntityUtils.toString(response.getEntity());
            Log.i("Response : ", "" + res);
            JSONObject json = new JSONObject(res);
            this.success = json.getInt("success");
            if (this.success == 1) {
                JSONArray listdata = json.getJSONArray("data");
                for (int i = 0; i < listdata.length(); i++) {
                    JSONObject jsonObject = listdata.getJSONObject(i);
                    String app_name = jsonObject.getString("app_name");
                    // Each object must still carry app_desc, because getString throws when the key
                    // is missing, but its value is discarded.
                    jsonObject.getString("app_desc");
                    String package_name = jsonObject.getString("package_name");
                    String app_icon = jsonObject.getString("app_icon");
                    TGTapToStart_Activity.AdData adData = new TGTapToStart_Activity.AdData();
                    adData.setApp_name(app_name);
                    adData.setPackage_name(package_name);
                    adData.setApp_icon(app_icon);
                    this.arrAdData.add(adData);
                    // Stores the list back into AdData after each entry, so the shared list holds
                    // every entry parsed before any later JSON error.
                    TGTapToStart_Activity.AdData.setArrAdDataExit(this.arrAdData);
                }
            }
        } catch (IOException | JSONException e) {
        }
    }
}
