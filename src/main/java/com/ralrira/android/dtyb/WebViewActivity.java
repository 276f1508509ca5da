/*
 * Shows a web page in a WebView under a titled bar, taking the bar title from the "title" extra
 * and the address from the "url" extra of the starting intent.
 */
package com.ralrira.android.dtyb;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralrira.android.dtyb.util.AppConfig;

public class WebViewActivity extends FragmentActivity implements MyBarActivity.OnBackClickListener {

    private AppConfig helper;

    private MyBarActivity myBar;
    
    private WebView webView;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        
        // AppConfig is built on the base context rather than on the activity.
        helper = new AppConfig(getBaseContext());
        
        myBar = (MyBarActivity) getSupportFragmentManager().findFragmentById(R.id.mybar_fragment);
		TextView v = (TextView) myBar.getView().findViewById(R.id.ItemTitle);
		v.setText(getIntent().getStringExtra("title"));
		
		TextView btnClose = (TextView) myBar.getView().findViewById(R.id.BackTitle);
		// The back label reads close; onBackClick still pops the activity.
		btnClose.setText("关闭");
		
		webView = (WebView) findViewById(R.id.webView1);
		String url = getIntent().getStringExtra("url");
		// Loads the "url" extra exactly as the starter passed it.
		webView.loadUrl(url);
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false shows no options menu.
        return false;
    }

	@Override
	public void onBackClick() {
		onBackPressed();
	}
}
