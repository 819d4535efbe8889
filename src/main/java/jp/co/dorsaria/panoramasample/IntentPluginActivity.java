package jp.co.dorsaria.panoramasample;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

/**
 * URLスキームからインテント起動用アクティビティ<br>
 *
 */
public class IntentPluginActivity extends Activity {
	private static final String TAG = "IntentPluginActivity";

	@Override
	protected void onNewIntent(Intent intent) {
		// A running instance only logs a new intent; its data is not read or forwarded.
		Log.i(TAG, "onNewIntent");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Stays empty when there is no data URI or the scheme does not match, so
		// UnityPlayerActivity then gets an empty URI.
		String schemeUrl = "";
		
		Intent intent = getIntent();
		Uri uri = intent.getData();
		if(uri!=null) {
			String scheme = uri.getScheme();
			if("panoramasample".equals(scheme)) {
				String paramUrl = uri.getQueryParameter("url");
				// getQueryParameter has decoded the value already, and gives null without a url.
				if(paramUrl!=null) {
					schemeUrl = paramUrl;
				}
				Log.i(TAG, "url=" + schemeUrl);
			}
		}

		
		intent = new Intent(this, UnityPlayerActivity.class);
		intent.setData(Uri.parse(schemeUrl));
		// FLAG_ACTIVITY_CLEAR_TASK works only together with FLAG_ACTIVITY_NEW_TASK; setFlags
		// replaces any flags the intent had.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	@Override
    public void onBackPressed() {
        // 無処理
    }
}
