/*
 * Shows a paged list of articles for the category id passed in the intent. A worker thread calls
 * fetchArticles over SOAP and flattens the reply into a Bundle. It posts that Bundle to a
 * main-thread Handler, which appends rows to the shared items list, works out the page count and
 * turns off pulling once the last page has loaded. Each pull from the end raises page and runs the
 * same runnable again, and tapping a row opens WebViewActivity at a URL built from a config
 * template. With no network, a dialog appears, and confirming it closes the activity before
 * anything is loaded.
 */
package com.ralrira.android.dtyb;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import com.ralrira.android.dtyb.account.ServiceFactory;
import com.ralrira.android.dtyb.util.AppConfig;
import com.ralrira.android.dtyb.util.AppState;
import com.ralrira.android.net.network.NetworkUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ArticleListActivity extends FragmentActivity implements MyBarActivity.OnBackClickListener {
    private MyBarActivity barFragment;

    private AppConfig config;
    private PullToRefreshListView listView;
    private SimpleAdapter adapter;
    /**
     * Created only when the network is available, just before the first fetch starts; the handler,
     * the runnable and fetchArticles all read it.
     */
    ProgressDialog progressDialog;
    /**
     * The adapter's backing list. Rows are only ever appended, so each new page lands below the
     * earlier ones. Each row holds the keys title, id and createDate.
     */
    private List<Map<String, Object>> items;

    /**
     * Total number of pages, recomputed from totalNum after every page that has rows.
     */
    private  int pageCount;
    /**
     * One-based page number sent as curPage; the refresh listener raises it before each extra
     * fetch.
     */
    private int page = 1;
    private String categoryId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_list);
        String title = getIntent().getStringExtra("Title");
        categoryId = getIntent().getStringExtra("CategoryId");

        barFragment = (MyBarActivity) getSupportFragmentManager().findFragmentById(R.id.mybar_fragment);

        ((TextView) barFragment.getView().findViewById(R.id.ItemTitle)).setText(title);
        ((TextView) barFragment.getView().findViewById(R.id.BackTitle)).setText("关闭");

        config = new AppConfig(getBaseContext());

        listView = (PullToRefreshListView) findViewById(R.id.listView1);

        items = new ArrayList<Map<String, Object>>();

        // Only title and createDate are bound to row views; id stays in the map for the click
        // handler.
        adapter = new SimpleAdapter(this, items, R.layout.simple_list_item_2, new String[]{"title", "createDate"}, new int[]{R.id.title, R.id.createDate});
        listView.setAdapter(adapter);

        // Created on the main thread, so it handles the fetch results there and can touch the
        // views.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // Each reply ends a load, so the first-load dialog is dismissed if it is still up;
                // later pulls never show it.
                if (progressDialog.isShowing()) {
                    progressDialog.cancel();
                }

                Bundle data = msg.getData();
                Boolean result = data.getBoolean("result");
                // On failure the server message is shown if one came back, and the default busy
                // text otherwise. Confirming the alert closes the activity.
                if (!result.booleanValue()) {

                    String error = "网络忙,请稍候重试!";
                    if (data.containsKey("message")) {
                        error = data.getString("message");
                    }
                    AlertDialog alertDialog = new AlertDialog.Builder(ArticleListActivity.this).setTitle("提示").setMessage(error).setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    finish();
                                }
                            }).show();
                }
                Map<String, String> structsMap = (Map<String, String>) data.getSerializable("structsMap");
                List<HashMap<String, String>> retrieveList = (List<HashMap<String, String>>) data.getSerializable("retrieveList");

                // Only a non-empty page changes the list. A failed reply carries no retrieveList,
                // so it skips this block.
                if (retrieveList != null && retrieveList.size() >= 1) {
                    try {
                        for (HashMap<String, String> item : retrieveList) {

                            Map<String, Object> itemMap = new HashMap<String, Object>();
                            // Maps the server's column keys onto the keys the adapter and the
                            // click handler use.
                            itemMap.put("title", item.get("TITLE"));
                            itemMap.put("id", item.get("ARTICLE_ID"));
                            itemMap.put("createDate", item.get("PUBLISHDATE"));
                            items.add(itemMap);

                        }
                        Integer totalNum = data.getInt("totalNum");
                        // Ceiling division: for example, totalNum 45 with page size 20 gives (45 +
                        // 19) / 20 = 3 pages.
                        pageCount = (totalNum + config.getPageSize() -1 )/config.getPageSize();


                        adapter.notifyDataSetChanged();
                        // Hides the pull indicator left by a pull-to-load.
                        listView.onRefreshComplete();
                        // Once the last page is loaded (for example page 3 of 3), pulling is
                        // turned off so no request asks for a page past the end.
                        if (page >= pageCount){
                            listView.setMode(PullToRefreshBase.Mode.DISABLED);
                        }


                    } catch (Exception e) {
                        e.fillInStackTrace();

                    }
                }
            }
        };

        ServiceFactory.getRemoteApi(this);
        // This fetch is used for the first load and for every pull. It reports a Bundle to the
        // handler with "result" and either "structsMap", "retrieveList" plus "totalNum" or "code"
        // plus "message".
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Stays null if fetchArticles throws, which leads to the branch below that sends a
                // plain failure.
                SoapObject object = null;
                try {
                    object = fetchArticles(categoryId);
                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                        if (progressDialog.isShowing()) {
                            progressDialog.cancel();
                        }
                    } catch (Exception e1) {
                        e1.fillInStackTrace();
                        // Only a failure while cancelling the dialog ends the thread here, and
                        // then no message reaches the handler.
                        return;
                    }
                }
                try {
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    if (object != null) {

                        // A reply counts as data unless it has both code and message; the fault
                        // object built in fetchArticles always has both.
                        if (!object.hasProperty("message") || !object.hasProperty("code")) {
                            Map<String, String> structsMap = new LinkedHashMap<String, String>();
                            // Each child of structsEntities holds a key and a value whose label
                            // attribute is stored. LinkedHashMap keeps the server's order.
                            SoapObject structList = (SoapObject) object.getProperty("structsEntities");
                            int count = structList.getPropertyCount();
                            for (int i = 0; i < count; i++) {
                                SoapObject structItem = (SoapObject) structList.getProperty(i);
                                SoapObject structItemValue = (SoapObject) structItem.getProperty("value");
                                String key = structItem.getPropertyAsString("key");
                                String label = structItemValue.getAttributeAsString("label");
                                structsMap.put(key, label);
                            }

                            List<Map<String, String>> retrieveList = new ArrayList<Map<String, String>>();

                            // the last child is skipped
                            for (int i = 0, size = object.getPropertyCount() - 1; i < size; i++) {
                                try {
                                    SoapObject retrieveItem = (SoapObject) object.getProperty(i);
                                    // Only children that have a results node become rows.
                                    if (retrieveItem.hasProperty("results")) {
                                        SoapObject retrieveNode = (SoapObject) retrieveItem.getProperty("results");

                                        HashMap<String, String> retrieveResult = new HashMap<String, String>();
                                        int retrieveNodeSize = retrieveNode.getPropertyCount();
                                        for (int k = 0; k < retrieveNodeSize; k++) {
                                            SoapObject resultNode = (SoapObject) retrieveNode.getProperty(k);
                                            String key = resultNode.getPropertyAsString("key");
                                            // TOTALNUM entries are dropped from each record, and a
                                            // node with no value is stored as an empty string.
                                            if (!"TOTALNUM".equals(key)) {

                                                if (resultNode.hasProperty("value")) {
                                                    retrieveResult.put(resultNode.getPropertyAsString("key"), resultNode.getPropertyAsString("value"));
                                                } else {
                                                    retrieveResult.put(resultNode.getPropertyAsString("key"), "");
                                                }
                                            }
                                        }
                                        retrieveList.add(retrieveResult);
                                    }
                                } catch (Exception e) {
                                    // A malformed child is logged and skipped, and the other
                                    // records still load.
                                    e.printStackTrace();
                                }
                            }
                            data.putBoolean("result", true);
                            data.putSerializable("structsMap", (Serializable) structsMap);
                            data.putSerializable("retrieveList", (Serializable) retrieveList);
                            // totalNum comes from an attribute on the response root. If it is not
                            // numeric, parseInt throws, the outer catch takes it and no message is
                            // sent.
                            data.putInt("totalNum", Integer.parseInt(object.getAttributeAsString("totalNum")));
                            msg.setData(data);
                        } else {
                            data.putBoolean("result", false);
                            data.putString("code", object.getPropertyAsString("code"));
                            data.putString("message", object.getPropertyAsString("message"));
                            msg.setData(data);
                        }
                    } else {
                        if (progressDialog.isShowing()) {
                            progressDialog.cancel();
                        }
                        // A null response sends result false with no message key, so the handler
                        // shows its default busy text.
                        data.putBoolean("result", false);
                        msg.setData(data);
                    }
                    // Hands the Bundle to the main thread through the handler.
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    e.fillInStackTrace();
                }
            }
        };


        // Offline: only the alert is shown, and no dialog, fetch or list listener is set up.
        if (!NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                // 提示网络错误，关闭当前activity
                AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle("提示").setMessage("当前网络不可用！").setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        }).show();
        }else {
            progressDialog =new ProgressDialog(this);

            progressDialog.setMessage("正在查询，请稍候...");
            progressDialog.setIndeterminate(true);
            // Not cancellable, so the user cannot dismiss it while the first page loads.
            progressDialog.setCancelable(false);

            progressDialog.show();

            // The first fetch uses page 1.
            new Thread(runnable).start();

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int index, long arg3) {
                    // the pull-to-refresh header occupies position 0
                    index = index -1;
                    Intent intent = new Intent(view.getContext(), WebViewActivity.class);
                    // After the header offset, the index lines up with items, because rows are
                    // shown in the order they were appended.
                    intent.putExtra("title", items.get(index).get("title").toString());
                    // The article view template is filled with the article id and then the
                    // category id.
                    intent.putExtra("url",String.format(config.getArticleViewUrl(), items.get(index).get("id"),categoryId));
                    startActivity(intent);
                }
            });

            listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    // The page is raised before the fetch so the request asks for the next page.
                    // Pulls show no progress dialog.
                    ArticleListActivity.this.page = ArticleListActivity.this.page +1;
                    new Thread(runnable).start();
                }
            });
            // Pulling at the bottom of the list loads the next page; the handler switches this to
            // DISABLED on the last page.
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);


        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    /**
     * Requests the current page, at the configured page size, for the given site id. On an
     * exception it cancels the progress dialog. It then returns an object holding only "code" and
     * "message", taken from the text in ht.responseDump, or null when there is no such text or it can't be
     * read.
     */
    private SoapObject fetchArticles(String categoryId) {
        // Declared outside the try so the catch block can still read responseDump after a failed
        // call.
        HttpTransportSE ht = null;
        try {
            // Builds the getarticle_list request with page, page size, a fixed organArea value and
            // the category id as siteId.
            SoapObject request = new SoapObject(config.getNamespace(), "getarticle_list");
            int pageSize = config.getPageSize();
            request.addProperty("curPage", Integer.valueOf(page));
            request.addProperty("pageSize", Integer.valueOf(pageSize));
            request.addProperty("organArea","140200");
            request.addProperty("siteId",categoryId);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
            // The SOAP header comes from AppState.buildRequests.
            envelope.headerOut = AppState.buildRequests();
            envelope.bodyOut = request;
            envelope.dotNet = false;
            envelope.setOutputSoapObject(request);

            ht = new HttpTransportSE(config.getQueryUrl());

            // With debug on, ksoap2 keeps the raw response text in responseDump, and the catch
            // block parses that text.
            ht.debug = true;

            ht.call(null, envelope);

            // On success the response body is returned as is, and run() reads it as data.
            return (SoapObject) envelope.getResponse();
        } catch (Exception e) {
            Log.i("DATA", "msg=========1");
            if (progressDialog.isShowing()) {
                progressDialog.cancel();
            }
            Log.i("DATA", "msg=========2");
            if (ht != null) {
                try {
                    Log.i("DATA", "msg=========3");
                    if (ht.responseDump != null) {
                        Log.i("DATA", "msg=========4");
                        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                        // Entity references in the fault text are not expanded while parsing.
                        builderFactory.setExpandEntityReferences(false);
                        DocumentBuilder builder = null;
                        String code = null, message = null;
                        builder = builderFactory.newDocumentBuilder();
                        // The raw dump is parsed again as UTF-8 bytes so the fault fields can be
                        // read with DOM.
                        org.w3c.dom.Document dom = builder.parse(new ByteArrayInputStream(ht.responseDump.getBytes("UTF-8")));
                        Element ele = dom.getDocumentElement();
                        Element fault = null;
                        try {
                            // Walks from the root to its first child's first child, then into the
                            // first detail element's first child, and reads message and code
                            // there.
                            fault = (Element) ((Element) ele.getChildNodes().item(0).getChildNodes().item(0)).getElementsByTagName("detail").item(0).getChildNodes().item(0);
                            NodeList msgs = fault.getElementsByTagName("message");
                            NodeList codes = fault.getElementsByTagName("code");
                            message = msgs.item(0).getTextContent();
                            code = codes.item(0).getTextContent();
                        } catch (Exception e1) {
                            // plain SOAP fault without a detail element
                            fault = (Element) ele.getChildNodes().item(0).getChildNodes().item(0);
                            // Uses the standard faultcode and faultstring elements instead.
                            NodeList codes = fault.getElementsByTagName("faultcode");
                            NodeList msgs = fault.getElementsByTagName("faultstring");
                            code = codes.item(0).getTextContent();
                            message = msgs.item(0).getTextContent();
                            // For an authentication-failure message, the stored token is cleared
                            // and a prompt to log in again is appended.
                            if ("认证失败".equals(message)) {
                                AppState.clearToken();
                                message = message + ",请重新登录!";
                            }

                        }
                        Log.i("DATA", "msg=========" + message);
                        Log.i("DATA", "ht=========" + ht.responseDump);

                        // A new object that holds both code and message, so run() takes its error
                        // branch and shows this message.
                        SoapObject faultResult = new SoapObject();
                        faultResult.addProperty("code", code);
                        faultResult.addProperty("message", message);
                        return faultResult;
                    } else {
                        return null;
                    }
                } catch (Exception e1) {
                    // Any failure while parsing the dump gives null, which run() reports as a
                    // plain failure.
                    return null;
                }
            } else {
                return null;
            }


        }
    }

    @Override
    public void onBackClick() {
        onBackPressed();
    }
}
