package com.ralrira.android.dtyb;

/**
 * 与 QueryYbInfeeListActivity 共用查询表单，查询标识 sid 由菜单传入
 */
public class QueryYbReiListActivity extends QueryYbInfeeListActivity {
}
