/*
 * Opens the screen that matches a menu key read from a Bundle's "key" entry. There are two entry
 * points: dispatchLocalKey handles article, category, message and card-status entries, and
 * dispatchServiceKey handles query services. dispatchServiceKey first checks the AppState
 * latest-tip flag and blocks every key while that flag is set. Each branch builds an explicit
 * Intent, usually adds the bundle's title and the key itself as "sid", starts it on the given
 * Context and returns a Boolean saying whether the key was handled. Some branches also attach a
 * HashMap of request parameters filled from AppState.getRoleCode(); nothing is stored between
 * calls.
 */
package com.ralrira.android.dtyb.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.ralrira.android.dtyb.ArticleListActivity;
import com.ralrira.android.dtyb.CardStatusActivity;
import com.ralrira.android.dtyb.CategoryListActivity;
import com.ralrira.android.dtyb.MsgListActivity;
import com.ralrira.android.dtyb.QueryCommonCardReg1Activity;
import com.ralrira.android.dtyb.QueryCommonCardTemplossActivity;
import com.ralrira.android.dtyb.QueryCommonContInfoActivity;
import com.ralrira.android.dtyb.QueryGGFWActivity;
import com.ralrira.android.dtyb.QueryGsTreatInfoActivity;
import com.ralrira.android.dtyb.QueryGsTreatPayoffActivity;
import com.ralrira.android.dtyb.QueryInstActivity;
import com.ralrira.android.dtyb.QueryStoreActivity;
import com.ralrira.android.dtyb.QuerySyeTreatPayoffActivity;
import com.ralrira.android.dtyb.QueryYbInfeeListActivity;
import com.ralrira.android.dtyb.QueryYbOutfeeListActivity;
import com.ralrira.android.dtyb.QueryYbReiListActivity;
import com.ralrira.android.dtyb.QueryYlAccoutStateActivity;
import com.ralrira.android.dtyb.QueryYlTreatPayoffActivity;
import com.ralrira.android.dtyb.QueryypActivity;
import com.ralrira.android.dtyb.ResultActivity;
import com.ralrira.android.dtyb.ResultGGFWActivity;
import com.ralrira.android.dtyb.UserInfoActivity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static routing methods with no fields, so callers need no instance and calls do not
 * affect one another.
 */
public class ActionRouter {

    /**
     * Returns false for a missing key or any key not listed here, so the caller can try another
     * route such as dispatchServiceKey, and true once a branch has acted. The first three keys are
     * matched as prefixes and the rest by equality.
     */
    public static Boolean dispatchLocalKey(Bundle bundleToUse, Context ctx) {
        // Bundle.getString gives null when the entry is absent, which the next check turns into
        // false.
        String key = bundleToUse.getString("key");
        if (key == null) {
            return false;
        }
        else if (key.startsWith("articleList")) {
            Intent intent = new Intent(ctx, ArticleListActivity.class);
            // The text after the prefix becomes the category id, e.g. "articleList12" passes
            // CategoryId "12" and a bare "articleList" passes an empty string; the list screens
            // get the title under "Title" with a capital T.
            intent.putExtra("CategoryId", key.substring("articleList".length()));
            intent.putExtra("Title", bundleToUse.getString("title"));
            ctx.startActivity(intent);
            return true;
        } 
        else if (key.startsWith("categoryList")) {
            Intent intent = new Intent(ctx, CategoryListActivity.class);
            intent.putExtra("CategoryId", key.substring("categoryList".length()));
            intent.putExtra("Title", bundleToUse.getString("title"));
            ctx.startActivity(intent);
            return true;
        }
        else if (key.startsWith("msgList")) {
            // Matched by prefix like the two branches above, but any suffix is ignored and only
            // the title is passed on.
            Intent intent = new Intent(ctx, MsgListActivity.class);
            intent.putExtra("Title", bundleToUse.getString("title"));
            ctx.startActivity(intent);
            return true;
        }
        else if(key.equals("common_card_schedule")) {
            // Unlike the list branches, this screen gets the title under lower-case "title" and
            // the key under "sid".
            Intent intent = new Intent(ctx, CardStatusActivity.class);
            intent.putExtra("title", bundleToUse.getString("title"));
            intent.putExtra("sid", key);
            ctx.startActivity(intent);
            return true;
        }
        else if(key.equals("gs_dt_ybdt")) {
        	// This key is recognised but opens nothing; returning true stops the caller from
        	// routing it elsewhere.
        	Toast.makeText(ctx, "暂未启用！", Toast.LENGTH_LONG).show();
        	return true;
        }
        // Unrecognised keys fall through to false.
        return false;
    }

    /**
     * Returns false only for a null key, while the version block is active, or for
     * "common_route_query1". Every other key returns true, including unknown keys, which only get
     * a toast at the end. Keys are matched by exact equality, so a prefix or case difference lands
     * in the fallback.
     */
    public static Boolean dispatchServiceKey(Bundle bundleToUse, Context ctx) {
        String key = bundleToUse.getString("key");
        if (key == null) {
            Toast toast = Toast.makeText(ctx, "NULL", Toast.LENGTH_LONG);
            toast.show();
            return false;
        }
        // This check runs before any routing, so while the flag is set no service screen can open
        // and UpdateChecker shows its disabled-version notice instead.
        if (AppState.getShowLatestTip()) {
            (new UpdateChecker(ctx)).showDisabledVersion();
            return false;
        }

        Log.i("DATA","key:============"+key);
        // ResultActivity branches send a "params" map with reqType "1" and the role code under
        // both reqData and bcc001. The cast selects the putExtra(String, Serializable) overload,
        // which works because HashMap implements Serializable.
        if (key.equals("common_ins_info")){
            Intent intent = new Intent(ctx, ResultActivity.class);
            intent.putExtra("title", bundleToUse.getString("title"));
            intent.putExtra("sid", key);
            Map<String,String> params = new HashMap<String,String>();
            params.put("reqType", "1");
            params.put("reqData", AppState.getRoleCode());
            params.put("bcc001",  AppState.getRoleCode());
            intent.putExtra("params", (Serializable)params);
            ctx.startActivity(intent);
            return true;
        }
        else if (key.equals("common_cont_info")){
            // Query screens get only the title and the key and collect their own input before
            // querying.
            Intent intent = new Intent(ctx, QueryCommonContInfoActivity.class);
            intent.putExtra("title", bundleToUse.getString("title"));
            intent.putExtra("sid", key);
            ctx.startActivity(intent);
            return true;
        }
        else if (key.equals("yb_accout_state")){
            Intent intent = new Intent(ctx, ResultActivity.class);
            intent.putExtra("title", bundleToUse.getString("title"));
            intent.putExtra("sid", key);
            Map<String,String> params = new HashMap<String,String>();
            params.put("reqType", "1");
            params.put("reqData", AppState.getRoleCode());
            params.put("bcc001",  AppState.getRoleCode());
            
            intent.putExtra("params", (Serializable)params);
            ctx.startActivity(intent);
            return true;
        }
        else if (key.equals("yb_outfee_list")){
            Intent intent = new Intent(ctx, QueryYbOutfeeListActivity.class);
            intent.putExtra("title", bundleToUse.getString("title"));
            intent.putExtra("sid", key);
            ctx.startActivity(intent);
            return true;
        }
        else if (key.equals("yb_infee_list")){
            Intent intent = new Intent(ctx, QueryYbInfeeListActivity.class);
            intent.putExtra("title", bundleToUse.getString("title"));
            intent.putExtra("sid", key);
            ctx.startActivity(intent);
            return true;
        }
        else if(key.equals("yb_rei_list")) {
        	Intent intent = new Intent(ctx, QueryYbReiListActivity.class);
        	intent.putExtra("title", bundleToUse.getString("title"));
        	intent.putExtra("sid", key);
        	ctx.startActivity(intent);
        	return true;
        }
        else if(key.equals("yb_inst_info")) {
            Intent intent = new Intent(ctx, QueryInstActivity.class);
            intent.putExtra("title", bundleToUse.getString("title"));
            intent.putExtra("sid", key);
            ctx.startActivity(intent);
            return true;
        }
        else if(key.equals("yb_store_info")) {
            Intent intent = new Intent(ctx, QueryStoreActivity.class);
            intent.putExtra("title", bundleToUse.getString("title"));
            intent.putExtra("sid", key);
            ctx.startActivity(intent);
            return true;
        }
        else if (key.equals("yl_treat_list")){
            Intent intent = new Intent(ctx, ResultActivity.class);
            intent.putExtra("title", bundleToUse.getString("title"));
            intent.putExtra("sid", key);
            Map<String,String> params = new HashMap<String,String>();
            params.put("reqType", "1");
            params.put("reqData", AppState.getRoleCode());
            params.put("bcc001",  AppState.getRoleCode());
            
            intent.putExtra("params", (Serializable)params);
            // The list-style keys (yl_treat_list, yl_treat_adjust, sye_treat_list) also pass
            // curPage 1, so the result screen starts on its first page; the single-record keys
            // leave it out.
            intent.putExtra("curPage", 1);
            ctx.startActivity(intent);
            return true;
        }
        else if (key.equals("yl_treat_adjust")){
            Intent intent = new Intent(ctx, ResultActivity.class);
            intent.putExtra("title", bundleToUse.getString("title"));
            intent.putExtra("sid", key);
            Map<String,String> params = new HashMap<String,String>();
            params.put("reqType", "1");
            params.put("reqData", AppState.getRoleCode());
            params.put("bcc001",  AppState.getRoleCode());
            
            intent.putExtra("params", (Serializable)params);
            intent.putExtra("curPage", 1);
            ctx.startActivity(intent);
            return true;
        }
        else if(key.equals("yl_treat_payoff")) {
        	Intent intent = new Intent(ctx, QueryYlTreatPayoffActivity.class);
        	intent.putExtra("title", bundleToUse.getString("title"));
        	intent.putExtra("sid", key);
        	ctx.startActivity(intent);
        	return true;
        }
        else if(key.equals("yl_accout_state")) {
        	Intent intent = new Intent(ctx, QueryYlAccoutStateActivity.class);
        	intent.putExtra("title", bundleToUse.getString("title"));
        	intent.putExtra("sid", key);
        	ctx.startActivity(intent);
        	return true;
        }
        else if (key.equals("syu_accept_info")){
            Intent intent = new Intent(ctx, ResultActivity.class);
            intent.putExtra("title", bundleToUse.getString("title"));
            intent.putExtra("sid", key);
            Map<String,String> params = new HashMap<String,String>();
            params.put("reqType", "1");
            params.put("reqData", AppState.getRoleCode());
            params.put("bcc001",  AppState.getRoleCode());
            
            intent.putExtra("params", (Serializable)params);
            ctx.startActivity(intent);
            return true;
        }
        else if (key.equals("sye_treat_list")){
            Intent intent = new Intent(ctx, ResultActivity.class);
            intent.putExtra("title", bundleToUse.getString("title"));
            intent.putExtra("sid", key);
            Map<String,String> params = new HashMap<String,String>();
            params.put("reqType", "1");
            params.put("reqData", AppState.getRoleCode());
            params.put("bcc001",  AppState.getRoleCode());
            
            intent.putExtra("params", (Serializable)params);
            intent.putExtra("curPage", 1);
            ctx.startActivity(intent);
            return true;
        }
        else if(key.equals("sye_treat_payoff")) {
        	Intent intent = new Intent(ctx, QuerySyeTreatPayoffActivity.class);
        	intent.putExtra("title", bundleToUse.getString("title"));
        	intent.putExtra("sid", key);
        	ctx.startActivity(intent);
        	return true;
        }
        else if (key.equals("gs_person_info")){
            Intent intent = new Intent(ctx, ResultActivity.class);
            intent.putExtra("title", bundleToUse.getString("title"));
            intent.putExtra("sid", key);
            Map<String,String> params = new HashMap<String,String>();
            params.put("reqType", "1");
            params.put("reqData", AppState.getRoleCode());
            params.put("bcc001",  AppState.getRoleCode());
            
            intent.putExtra("params", (Serializable)params);
            ctx.startActivity(intent);
            return true;
        }
        else if(key.equals("gs_treat_info")) {
        	Intent intent = new Intent(ctx, QueryGsTreatInfoActivity.class);
        	intent.putExtra("title", bundleToUse.getString("title"));
        	intent.putExtra("sid", key);
        	ctx.startActivity(intent);
        	return true;
        }
        else if(key.equals("gs_treat_payoff")) {
        	Intent intent = new Intent(ctx, QueryGsTreatPayoffActivity.class);
        	intent.putExtra("title", bundleToUse.getString("title"));
        	intent.putExtra("sid", key);
        	ctx.startActivity(intent);
        	return true;
        }
        else if(key.equals("common_route_query1")) {
        	Intent intent = new Intent(ctx, ResultActivity.class);
        	intent.putExtra("title", bundleToUse.getString("title"));
        	intent.putExtra("sid", key);
        	Map<String,String> params = new HashMap<String,String>();
            // This branch sends only bcc001, without reqType or reqData.
            params.put("bcc001",  AppState.getRoleCode());
        	intent.putExtra("params", (Serializable)params);
            ctx.startActivity(intent);
            // The result is false although ResultActivity has already been started, so a caller
            // checking the Boolean gets the same answer as for a null key.
            return false;
        }
        else if(key.equals("common_card_reg1")) {
            Intent intent = new Intent(ctx, QueryCommonCardReg1Activity.class);
            intent.putExtra("title", bundleToUse.getString("title"));
            intent.putExtra("sid", key);
            ctx.startActivity(intent);
            return true;
        }
        else if(key.equals("common_card_temploss")) {
            Intent intent = new Intent(ctx, QueryCommonCardTemplossActivity.class);
            intent.putExtra("title", bundleToUse.getString("title"));
            intent.putExtra("sid", key);
            ctx.startActivity(intent);
            return true;
        }            
        else if (key.equals("gs_dt_yy_info")){
        	Log.i("DATA","ResultGGFWActivity");
            // The gs_dt_* branches attach an empty params map, so the "params" extra is present
            // but holds no entries.
            Intent intent = new Intent(ctx, ResultGGFWActivity.class);
            intent.putExtra("title", bundleToUse.getString("title"));
            intent.putExtra("sid", key);
            Map<String,String> params = new HashMap<String,String>();
            Log.i("DATA","new HashMap");
            intent.putExtra("params", (Serializable)params);
            Log.i("DATA","startActivity");
            ctx.startActivity(intent);
            return true;
        }
        else if (key.equals("gs_dt_yd_info")){
            Intent intent = new Intent(ctx, ResultGGFWActivity.class);
            intent.putExtra("title", bundleToUse.getString("title"));
            intent.putExtra("sid", key);
            Map<String,String> params = new HashMap<String,String>();
            intent.putExtra("params", (Serializable)params);
            ctx.startActivity(intent);
            return true;
        }            
        else if (key.equals("gs_dt_sbzh_info")){
            Intent intent = new Intent(ctx, ResultGGFWActivity.class);
            intent.putExtra("title", bundleToUse.getString("title"));
            intent.putExtra("sid", key);
            Map<String,String> params = new HashMap<String,String>();
            intent.putExtra("params", (Serializable)params);
            ctx.startActivity(intent);
            return true;
        }
        else if(key.equals("gs_dt_zzjf_info")) {
        	// This branch and the next send the same title, sid and empty params extras as the
        	// branches above, but to QueryGGFWActivity.
        	Intent intent = new Intent(ctx, QueryGGFWActivity.class);
        	intent.putExtra("title", bundleToUse.getString("title"));
        	intent.putExtra("sid", key);
        	Map<String,String> params = new HashMap<String,String>();
        	intent.putExtra("params", (Serializable)params);
        	ctx.startActivity(intent);
        	return true;
        }
        else if (key.equals("gs_dt_ydfw_info")){
        	Intent intent = new Intent(ctx, QueryGGFWActivity.class);
        	intent.putExtra("title", bundleToUse.getString("title"));
        	intent.putExtra("sid", key);
        	Map<String,String> params = new HashMap<String,String>();
        	intent.putExtra("params", (Serializable)params);
        	ctx.startActivity(intent);
        	return true;
        }
        else if (key.equals("person_info")){
            // This branch and the next start their screens with no title, sid or params extras.
            Intent myIntent = new Intent(ctx, UserInfoActivity.class);  
            ctx.startActivity(myIntent);
            return true;
        }
        else if (key.equals("gs_dt_ypcx")) {
        	Intent myIntent = new Intent(ctx, QueryypActivity.class);
        	ctx.startActivity(myIntent);
        	return true;
        }

        // Any key not matched above ends here; it returns true, so the toast is the only response.
        Toast.makeText(ctx, "暂未启用该功能", Toast.LENGTH_LONG).show();
        return true;
    }
}
