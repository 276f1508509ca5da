/*
 * Looks up card status from a name and ID number. The button shows a progress dialog and starts a
 * worker thread that calls queryCardStatus. That method sends a SOAP cardStatus request to the
 * member URL and returns the response as text. A Handler on the main thread closes the dialog and
 * shows the text in an alert, with each '|' turned into a line break, or a fallback message when
 * the text is null.
 */
package com.ralrira.android.dtyb;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import com.ralrira.android.dtyb.util.AppConfig;

public class CardStatusActivity extends FragmentActivity implements MyBarActivity.OnBackClickListener {
    private MyBarActivity barFragment;
    /**
     * Supplies the namespace and the member service URL.
     */
    private AppConfig helper;
    private Button queryButton;
    /**
     * A new dialog is created on each click; the handler cancels whichever one was created last.
     */
    private ProgressDialog progressDialog;
    private EditText nameEdit;
    private EditText idCardEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_status);

        barFragment = (MyBarActivity) getSupportFragmentManager().findFragmentById(R.id.mybar_fragment);

        ((TextView)barFragment.getView().findViewById(R.id.ItemTitle)).setText(getIntent().getStringExtra("title"));
        ((TextView)barFragment.getView().findViewById(R.id.BackTitle)).setText("返回");

        helper = new AppConfig(this);
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        queryButton = (Button)findViewById(R.id.btnQuery);
        nameEdit = (EditText)findViewById(R.id.txtTruename);
        idCardEdit = (EditText)findViewById(R.id.txtIDCard);

        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                Bundle data = msg.getData();
                String response = data.getString("result");
                // Cancelled before any result is shown, so the dialog never stays open after a
                // reply.
                progressDialog.cancel();
                if (response != null) {
                    // For example, a reply of "A|B" appears as two lines.
                    new AlertDialog.Builder(CardStatusActivity.this).setTitle("提示").setMessage(response.replace("|", "\n")).setPositiveButton("确定", null).show();
                }else {
                    // A null result means the call threw, or nothing came back.
                    new AlertDialog.Builder(CardStatusActivity.this).setTitle("提示").setMessage("查询结果未知").setPositiveButton("确定", null).show();
                }
            }
        };
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                Bundle data = new Bundle();
                // The fields are read when the worker runs, so the query uses the text entered at
                // the time of the click.
                String truename =  nameEdit.getText().toString();
                String idCard = idCardEdit.getText().toString();

                String result = queryCardStatus(truename,idCard);
                data.putString("result",result);
                msg.setData(data);
                handler.sendMessage(msg);
            }
        };

        queryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                progressDialog =new ProgressDialog(CardStatusActivity.this);
                progressDialog.setMessage("正在查询，请稍候...");
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);

                progressDialog.show();
                new Thread(runnable).start();
            }
        });
    }

    /**
     * Sends truename as aac003 and idCard as aac002, and returns the toString of the response. Any
     * exception is logged, and the method then returns null.
     */
    public String queryCardStatus(String truename ,String idCard) {
        String response = null;
        try {
            SoapObject request = new SoapObject(helper.getNamespace(), "cardStatus");
            request.addProperty("aac003",truename);
            request.addProperty("aac002",idCard);

            System.out.println(truename + "|" + idCard);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
            envelope.bodyOut = request;
            envelope.dotNet = false;
            envelope.setOutputSoapObject(request);
            HttpTransportSE transport = new HttpTransportSE(helper.getMemberUrl());
            transport.debug = true;
            // No SOAPAction is given; the request is identified by its body alone.
            transport.call(null, envelope);
            System.out.println("response:"+envelope.getResponse().toString());
            response = envelope.getResponse().toString();
        } catch (Exception e) {
            // String.valueOf turns a null exception message into "null" so the log call does not
            // fail.
            Log.e("WEBSERVICE", String.valueOf(e.getMessage()));
        }
        return response;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public void onBackClick() {
        onBackPressed();
    }
}
