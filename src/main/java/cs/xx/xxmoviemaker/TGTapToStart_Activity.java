/*
 * Launcher screen whose Back press opens the exit screen instead of closing the app, together with
 * AdData, the record for one advertised app, whose static list is the cache that the exit screen
 * reads and fills.
 */
package cs.xx.xxmoviemaker;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

/**
 * Launcher activity. Back opens the exit screen, whose No returns here.
 */
public class TGTapToStart_Activity extends Activity {

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so this activity is not finished and stays under
        // the exit screen in the back stack.
        startActivity(new Intent(this, TGAdViewExitActivity.class));
    }

    /**
     * One app from the ad service. The exit cache is shared by the whole process and starts empty.
     */
    public static class AdData {
        private static ArrayList<AdData> arrAdDataExit = new ArrayList<>();
        private String app_name;
        private String package_name;
        private String app_icon;

        public static ArrayList<AdData> getArrAdDataExit() {
            return arrAdDataExit;
        }

        public static void setArrAdDataExit(ArrayList<AdData> arrAdDataExit) {
            // Swaps the list reference, so a list obtained earlier from getArrAdDataExit still
            // points at the old contents.
            AdData.arrAdDataExit = arrAdDataExit;
        }

        public String getApp_name() {
            return this.app_name;
        }

        public void setApp_name(String app_name) {
            this.app_name = app_name;
        }

        public String getPackage_name() {
            return this.package_name;
        }

        public void setPackage_name(String package_name) {
            this.package_name = package_name;
        }

        public String getApp_icon() {
            return this.app_icon;
        }

        public void setApp_icon(String app_icon) {
            this.app_icon = app_icon;
        }
    }
}
