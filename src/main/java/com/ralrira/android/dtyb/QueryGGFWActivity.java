/*
 * Sets up a search for public service outlets that sends either a list query or a nearby-outlets
 * query. onCreate reads the title and sid from the launching intent, the session key from
 * AppState, and the dict.plist asset. It shows the outlet-type spinner, filled from the plist
 * "wdtyp" array, only when sid is "gs_dt_ydfw_info". Both buttons build a parameter map from the
 * fixed region code and the organ name text, and add the selected type key only when wdtypeEnabled
 * is true. The query button also sends the session key and opens ResultGGFWActivity, while the
 * location button opens GGFWLocationActivity.
 */
package com.ralrira.android.dtyb;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.PListXMLHandler;
import com.longevitysoft.android.xml.plist.PListXMLParser;
import com.ralrira.android.dtyb.util.AppConfig;
import com.ralrira.android.dtyb.util.AppState;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueryGGFWActivity extends FragmentActivity implements MyBarActivity.OnBackClickListener {
    private String title;
    private String serviceId;
    //标题栏
    private MyBarActivity titleBar;
    //地区代码

    private final String regionCode = "140200";
    private List<String> regionNames;
    private List<String> regionValues;

    /**
     * Parallel lists: the spinner shows wdtypeValues, and the entry at the same position in
     * wdtypeKeys is what gets sent.
     */
    private List<String> wdtypeKeys, wdtypeValues;
    private ArrayAdapter<String> wdtypeAdapter;
    private LinearLayout wdtypeLayout;

    private Spinner wdtypeSpinner;
    private Map<String, PListObject> dictMap;
    //机构名称文本框
    private EditText organNameEdit;
    //查询按钮
    private Button queryButton;
    //附近网点按钮
    private Button locationButton;

    /**
     * Gates every read of wdtypeSpinner, which is assigned only in the branch that sets this to
     * true.
     */
    Boolean wdtypeEnabled = false;
    private String sessionKey;
    private AppConfig dataHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ggfw_query);

        // Read once at creation, so a later change in AppState is not seen by this screen's query.
        sessionKey = AppState.getSessionKey();

        dataHelper = new AppConfig(this);

        title = getIntent().getStringExtra("title");
        serviceId = getIntent().getStringExtra("sid");
        //设置标题
        titleBar = (MyBarActivity) getSupportFragmentManager().findFragmentById(R.id.mybar_fragment);
        TextView itemTitle = (TextView) titleBar.getView().findViewById(R.id.ItemTitle);
        itemTitle.setText(title);

        TextView backTitle = (TextView) titleBar.getView().findViewById(R.id.BackTitle);
        backTitle.setText("返回");

        regionNames = new ArrayList<>();
        regionValues = new ArrayList<>();

        Dict dict = loadPlist("dict.plist");

        // Requires the plist root to contain a "dict" entry that is itself a dict; the cast fails
        // otherwise.
        dictMap = ((Dict) dict.getConfigurationObject("dict")).getConfigMap();


        wdtypeKeys = new ArrayList<>();
        wdtypeValues = new ArrayList<>();

        wdtypeLayout = (LinearLayout) findViewById(R.id.layoutwdtyp);

        // With the constant first, a missing sid extra (null) takes the else branch instead of
        // throwing.
        if ("gs_dt_ydfw_info".equals(serviceId)) {
            Array datas = dict.getConfigurationArray("wdtyp");
            wdtypeEnabled = true;
            for (int i = 0; i < datas.size(); i++) {
                Map<String, PListObject> node = ((Dict) datas.get(i)).getConfigMap();
                // Each "wdtyp" element must be a Dict with plist-string "key" and "value" entries,
                // or the cast or getValue() fails.
                wdtypeKeys.add(((com.longevitysoft.android.xml.plist.domain.String) node.get("key")).getValue());
                wdtypeValues.add(((com.longevitysoft.android.xml.plist.domain.String) node.get("value")).getValue());
            }
            wdtypeSpinner = ((Spinner) findViewById(R.id.spinnerwdtyp));

            wdtypeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, wdtypeValues.toArray(new String[wdtypeValues.size()]));
            wdtypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            wdtypeSpinner.setAdapter(wdtypeAdapter);

            wdtypeLayout.setVisibility(View.VISIBLE);
            // Selecting position 0 makes the first type the default, so a click without touching
            // the spinner sends wdtypeKeys.get(0).
            wdtypeSpinner.setSelection(0,true);
        }
        else {
            // With the row hidden and the flag false, neither button adds a wdtype parameter.
            wdtypeLayout.setVisibility(View.GONE);
            wdtypeEnabled = false;
        }

        Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };

        Runnable getWdtypeList = new Runnable() {
            @Override
            public void run() {
            }
        };

        this.organNameEdit = (EditText) findViewById(R.id.editOrganname);

        //查询按钮监听
        queryButton = (Button) findViewById(R.id.btnQuery);
        queryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(QueryGGFWActivity.this, ResultGGFWActivity.class);
                intent.putExtra("title", title);
                intent.putExtra("sid", serviceId);
                Log.i("DATA", "new HashMap");
                Map<String, Object> params = new HashMap<>();
                // Only this query carries the session key as aaz500; the location button's map
                // leaves it out.
                params.put("aaz500", sessionKey);
                params.put("aab301", regionCode);
                params.put("organName", organNameEdit.getText().toString());
                if (wdtypeEnabled) {
                    // ArrayAdapter item ids equal positions, so the selected id indexes
                    // wdtypeKeys.
                    params.put("wdtype", wdtypeKeys.get((int) wdtypeSpinner.getSelectedItemId()));
                }

                // The cast selects putExtra's Serializable overload so the map is passed in the
                // intent.
                intent.putExtra("params", (Serializable)params);
                Log.i("DATA","startActivity");
                QueryGGFWActivity.this.startActivity(intent);
            }
        });
        locationButton = (Button) findViewById(R.id.Buttonfjwd);
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(QueryGGFWActivity.this, GGFWLocationActivity.class);
                intent.putExtra("title", title);
                Log.i("DATA","sid=================="+ serviceId);
                intent.putExtra("sid", serviceId);
                Log.i("DATA", "new HashMap");
                Map<String, Object> params = new HashMap<>();
                // This map is the query map without aaz500: region code, organ name, and wdtype
                // when enabled.
                params.put("aab301", regionCode);
                params.put("organName", organNameEdit.getText().toString());
                if (wdtypeEnabled) {
                    params.put("wdtype", wdtypeKeys.get((int) wdtypeSpinner.getSelectedItemId()));
                }
                intent.putExtra("params", (Serializable)params);
                Log.i("DATA", "startActivity");
                QueryGGFWActivity.this.startActivity(intent);
            }
        });
    }

    /**
     * Parses the asset with a SAX handler and returns the root as a Dict; parse exceptions are
     * only printed before the handler is read.
     */
    public Dict loadPlist(String filename){
        PListXMLParser parser = new PListXMLParser();
        parser.setHandler(new PListXMLHandler());
        try {
            parser.parse(getAssets().open(filename));
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        PListXMLHandler handler = (PListXMLHandler) parser.getHandler();
        Dict dict = (Dict) handler.getPlist().getRootElement();
        return dict;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false suppresses the options menu.
        return false;
    }

    @Override
    public void onBackClick() {
        // Back in the title bar acts like the system back key.
        this.onBackPressed();
    }
}
