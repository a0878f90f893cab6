/*
 * Static app-wide settings: store and policy link strings, plus a mutable flag that
 * TGAdViewExitActivity checks before loading its interstitial.
 */
package cs.xx.xxmoviemaker;

public class TGConstActivity {
    public static String SHAREAPP = "https://play.google.com/store/apps/developer?id=SampleStudio";
    public static String PRIVACY_POLICY = "<a href='http://samplestudio.example/2018/07/policy.html'>Ads by SampleStudio</a>";
    public static String PRIVACY_POLICY2 = "http://samplestudio.example/2018/07/policy.html";
    public static boolean isActive_adMob = true;
}
