// Stand-in for the Flutter engine's activity, which is a host program and not rebuilt here:
// a plain Activity, so that MainActivity can be launched and its own methods run.
package unnamed;

public class FlutterBaseActivity extends android.app.Activity {
}
