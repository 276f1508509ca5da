/*
 * Runs first-login registration: a button click checks the network and the required fields in a
 * fixed order, then shows a modal progress dialog and runs postRegister on a new worker thread.
 * postRegister sends the form as a SOAP "register" call to the URL from AppConfig and returns the
 * response text, or null on any exception. The worker passes that text in a Message to a Handler
 * on the UI thread. The Handler closes the dialog and parses the text as JSON. On success it
 * copies the user fields into AppState, sets RESULT_OK and finishes; otherwise it shows a toast.
 * The progressDialog field is shared by the click listener and the Handler, and it is created
 * before the thread starts.
 */
package com.ralrira.android.dtyb;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.widget.Toast;

import com.ralrira.android.dtyb.util.AppConfig;
import com.ralrira.android.dtyb.util.AppState;
import com.ralrira.android.net.network.NetworkUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class RegisterActivity extends FragmentActivity implements MyBarActivity.OnBackClickListener {

    //标题栏
    private MyBarActivity myBarFragment;
    //配置数据读写
    private AppConfig helper;
    //注册按钮
    private Button registerButton;

    //进度对话框
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        helper = new AppConfig(getBaseContext());

        //android软键盘显示问题
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        myBarFragment = (MyBarActivity) getSupportFragmentManager().findFragmentById(R.id.mybar_fragment);
        ((TextView) myBarFragment.getView().findViewById(R.id.ItemTitle)).setText("首次登录注册");
        ((TextView) myBarFragment.getView().findViewById(R.id.BackTitle)).setText("返回");

        registerButton = (Button) findViewById(R.id.btnRegister);

        // A Handler built with no arguments binds to the looper of the thread that creates it,
        // here the main thread, so handleMessage may safely touch the dialog, toasts and the
        // activity result.
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                String result = msg.getData().getString("result");
                // The dialog is cancelled before any branch, so it closes on every outcome. It is
                // non-null here because the click listener creates it before starting the worker.
                progressDialog.cancel();

                // 请求失败时没有返回内容
                if (result == null) {
                    Toast.makeText(RegisterActivity.this, "注册失败，请重试！", Toast.LENGTH_LONG).show();
                    return;
                }

                try {
                    JSONObject response = new JSONObject(result);
                    // The response must be a JSON object with a boolean "result"; if the key is
                    // missing or the text is not JSON, a JSONException falls through to the
                    // generic failure toast.
                    boolean resp_result = response.getBoolean("result");
                    if (resp_result) {
                        // Each user field is read with getString, which throws when a key is
                        // absent, so one missing key stops the copy at that point and shows the
                        // failure toast, while the setters already called keep their values.
                        JSONObject user = response.getJSONObject("user");
                        AppState.setOrgCode(user.getString("aac002"));
                        AppState.setOrgName(user.getString("aac003"));
                        AppState.setDeptCode(user.getString("aac004"));
                        AppState.setDeptName(user.getString("aac005"));
                        AppState.setSiteCode(user.getString("aac006"));
                        AppState.setSiteName(user.getString("aae005"));
                        AppState.setAreaCode(user.getString("aae006"));
                        AppState.setAreaName(user.getString("aae007") == null ? "" : user.getString("aae007"));
                        AppState.setToken(user.getString("aaz500"));
                        AppState.setRoleCode(user.getString("bcc001"));
                        AppState.setLoginName(user.getString("email"));
                        AppState.setAccountName(user.getString("mobile"));
                        //返回结果
                        setResult(RESULT_OK);
                        RegisterActivity.this.finish();
                    }
                    else {
                        // On a false result the server's own "message" text is shown; a missing
                        // "message" key also ends in the catch below.
                        Toast.makeText(RegisterActivity.this, response.getString("message"), Toast.LENGTH_LONG).show();
                    }
                }
                catch (JSONException je) {
                    Toast.makeText(RegisterActivity.this, "注册失败，请重试！", Toast.LENGTH_LONG).show();
                }
            }
        };
        // One Runnable serves every submit; it wraps postRegister's return value under "result",
        // which stays null when the call failed, and the Handler treats that null as a failed
        // registration.
        Runnable runnable = new Runnable(){
            public void run() {
                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("result", postRegister());
                message.setData(bundle);
                handler.sendMessage(message);
            }
        };

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks run in order: network first, then each required field. The first
                // failure shows an info dialog and sends nothing; the txt_aae007 and txt_email
                // fields are sent but not checked.
                if (!NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                    new AlertDialog.Builder(RegisterActivity.this).setTitle("提示").setMessage("当前网络不可用！")
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                }
                else if ("".equals(
                        ((EditText) findViewById(R.id.txt_aaz500)).getText().toString().toUpperCase().trim())) {
                    // The card number is upper-cased and trimmed here, the same way postRegister
                    // prepares it, so the value checked matches the value sent.
                    new AlertDialog.Builder(RegisterActivity.this).setTitle("提示").setMessage("请输入社保卡号！")
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setPositiveButton("确定", null).show();
                }
                else if ("".equals(
                        ((EditText) findViewById(R.id.txt_aac003)).getText().toString().trim())) {
                    new AlertDialog.Builder(RegisterActivity.this).setTitle("提示").setMessage("请输入姓名！")
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setPositiveButton("确定", null).show();
                }
                else if ("".equals(
                        ((EditText) findViewById(R.id.txt_aac002)).getText().toString().trim())) {
                    new AlertDialog.Builder(RegisterActivity.this).setTitle("提示").setMessage("请输入身份证号！")
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setPositiveButton("确定", null).show();
                }
                else if ("".equals(
                        ((EditText) findViewById(R.id.txt_passwd)).getText().toString().trim())) {
                    new AlertDialog.Builder(RegisterActivity.this).setTitle("提示").setMessage("请输入密码！")
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setPositiveButton("确定", null).show();
                }
                else if ("".equals(
                        ((EditText) findViewById(R.id.txt_passwd2)).getText().toString().trim())) {
                    new AlertDialog.Builder(RegisterActivity.this).setTitle("提示").setMessage("请确认密码！")
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setPositiveButton("确定", null).show();
                }
                else if ("".equals(
                        ((EditText) findViewById(R.id.txt_aae005)).getText().toString().trim())) {
                    new AlertDialog.Builder(RegisterActivity.this).setTitle("提示").setMessage("请输入联系电话！")
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setPositiveButton("确定", null).show();
                }
                else if ("".equals(
                        ((EditText) findViewById(R.id.txt_mobile)).getText().toString().trim())) {
                    new AlertDialog.Builder(RegisterActivity.this).setTitle("提示").setMessage("请输入手机号码！")
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setPositiveButton("确定", null).show();
                }
                else if ("".equals(
                        ((EditText) findViewById(R.id.txt_aae006)).getText().toString().trim())) {
                    new AlertDialog.Builder(RegisterActivity.this).setTitle("提示").setMessage("请输入通讯住址！")
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setPositiveButton("确定", null).show();
                }
                else {
                    // A new non-cancelable dialog is made for each submit, so the user cannot
                    // dismiss it; only the Handler closes it.
                    progressDialog = new ProgressDialog(RegisterActivity.this);
                    progressDialog.setMessage("正在提交注册信息，请稍候...");
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    // The SOAP call runs on a new thread because Android does not allow network
                    // access on the main thread.
                    new Thread(runnable).start();
                }
            }
        });
    }

    /**
     * Reads the ten form fields, sends them as one SOAP 1.0 request and returns the body result as
     * text; any exception is logged and turns into a null return.
     */
    public String postRegister() {
        String result = null;
        try {
            // The namespace comes from AppConfig, and "register" is the remote method name.
            SoapObject request = new SoapObject(helper.getNamespace(), "register");
            // Only aaz500 is upper-cased; the other fields are only trimmed.
            request.addProperty("aaz500", ((EditText) findViewById(R.id.txt_aaz500)).getText().toString().toUpperCase().trim());
            request.addProperty("aac003", ((EditText) findViewById(R.id.txt_aac003)).getText().toString().trim());
            request.addProperty("aac002", ((EditText) findViewById(R.id.txt_aac002)).getText().toString().trim());
            request.addProperty("passwd", ((EditText) findViewById(R.id.txt_passwd)).getText().toString().trim());
            request.addProperty("passwd2", ((EditText) findViewById(R.id.txt_passwd2)).getText().toString().trim());
            request.addProperty("aae005", ((EditText) findViewById(R.id.txt_aae005)).getText().toString().trim());
            request.addProperty("mobile", ((EditText) findViewById(R.id.txt_mobile)).getText().toString().trim());
            request.addProperty("aae006", ((EditText) findViewById(R.id.txt_aae006)).getText().toString().trim());
            request.addProperty("aae007", ((EditText) findViewById(R.id.txt_aae007)).getText().toString().trim());
            request.addProperty("email", ((EditText) findViewById(R.id.txt_email)).getText().toString().trim());
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
            envelope.bodyOut = request;
            // With dotNet false, ksoap2 builds a plain SOAP envelope without the .NET-specific
            // encoding; bodyOut and setOutputSoapObject both set the same request as the outgoing
            // body.
            envelope.dotNet = false;
            envelope.setOutputSoapObject(request);
            HttpTransportSE transport = new HttpTransportSE(helper.getMemberUrl());
            // With debug on, ksoap2 keeps the raw request and response dumps on the transport
            // object.
            transport.debug = true;
            // The SOAP action is passed as null, so only the namespace and method name in the body
            // identify the call.
            transport.call(null, envelope);
            Object res = envelope.getResponse();
            System.out.println("response:" + res.toString());
            // The response object's toString is the text the Handler parses as JSON.
            result = res.toString();
            return result;
        }
        catch (Exception e) {
            // String.valueOf turns a null exception message into "null" so logging cannot fail;
            // result is still null at this point.
            Log.e("WEBSERVICE", String.valueOf(e.getMessage()));
            return result;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    public void onBackClick() {
        // Implements MyBarActivity.OnBackClickListener by treating the bar's back button like the
        // system back key.
        onBackPressed();
    }
}
