/*
 * Shows an about screen: it fills the title and back labels of the shared bar fragment, shows the
 * app name followed by the installed version name, and passes the bar's back click to the normal
 * back action.
 */
package com.ralrira.android.dtyb;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.widget.TextView;

public class AboutActivity extends FragmentActivity implements MyBarActivity.OnBackClickListener {
    private MyBarActivity barFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // The bar fragment is declared in the layout, so it exists and has a view once
        // setContentView has run.
        barFragment = (MyBarActivity) getSupportFragmentManager().findFragmentById(R.id.mybar_fragment);

        ((TextView)barFragment.getView().findViewById(R.id.ItemTitle)).setText("关于我们");
        ((TextView)barFragment.getView().findViewById(R.id.BackTitle)).setText("返回");

        TextView txtVersion = (TextView)findViewById(R.id.txtVersion);

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            txtVersion.setText(getResources().getString(R.string.app_name) + " " + packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the version line is left blank instead of showing a
            // partial string.
            txtVersion.setText("");
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    public void onBackClick() {
        onBackPressed();
    }
}
