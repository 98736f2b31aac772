/*
 * Shows a paginated list of call records in a pull-to-refresh list. Pages come from the local
 * OpCallRecordStore when an "op_number" preference is set, and from an HTTP API otherwise.
 * onCreateView resolves the user ID and op number, resets paging and loads page 1; the refresh
 * listener restarts from page 1, while the load-more listener and a footer click ask for the next
 * page. Every load goes through loadCallRecords, which shares currentPage, totalPages, isLoading
 * and the data list with the listeners and HTTP callbacks. Client pages count from 1 and server
 * pages from 0.
 */
package com.lorlevo.app.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.lorlevo.app.AppContext;
import com.lorlevo.app.adapter.CallRecordsAdapter;
import com.lorlevo.app.bean.CallRecordInfo;
import com.lorlevo.app.bean.UserInfo;
import com.lorlevo.app.util.HttpUtil;
import com.lorlevo.app.util.OnHttpLoadListener;
import com.lorlevo.app.util.OpCallRecordStore;
import com.lorlevo.app.util.PreferenceUtils;
import com.lorlevo.app.widget.RefreshListView;
import com.lidroid.xutils.http.client.HttpRequest;
import com.ixrevia.app5512.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Page2Fragment extends BaseFragment {
    private static final String TAG = "Page2Fragment";

    private LinearLayout layout_state;
    private TextView tv_chager_state;
    private RefreshListView listView;
    private CallRecordsAdapter adapter;

    /**
     * Rows shown by the list; loads of page 1 clear them and later pages append, each change
     * followed by adapter.notifyDataSetChanged().
     */
    private ArrayList<CallRecordInfo> data = new ArrayList<>();
    /**
     * One-based client page of the latest load; it is set before a network request goes out and
     * stepped back by one when that request fails.
     */
    private int currentPage = 1;
    /**
     * Client page count; zero or less means not yet known, and then load-more always asks for the
     * next page.
     */
    private int totalPages = 1;
    /**
     * Guards against overlapping loads; loadCallRecords sets it, and the local-store branch,
     * onFinished, onFailure or a refresh clear it.
     */
    private boolean isLoading = false;
    /**
     * "op_number" preference as read in initData; used only as a fallback when the preference
     * reads empty at request time.
     */
    private String opNumber;
    /**
     * Resolved user ID, with "0" standing for none found.
     */
    private String userId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_page2, container, false);

        initViews(view);
        initData();
        // The retention hint banner is shown only when an op number is stored.
        if (opNumber != null && !opNumber.trim().isEmpty()) {
            if (layout_state != null) layout_state.setVisibility(View.VISIBLE);
            if (tv_chager_state != null) tv_chager_state.setText(getString(R.string.op_call_records_retention_hint));
        } else {
            if (layout_state != null) layout_state.setVisibility(View.GONE);
        }
        currentPage = 1;
        // Zero marks the page count as unknown, so the first load is not refused by the
        // page-beyond-total check in loadCallRecords.
        totalPages = 0;
        data.clear();

        // Listeners are attached after initViews because they use listView and adapter.
        initViewEvents();

        // 加载通话记录
        loadCallRecords(currentPage);

        return view;
    }

    protected void initViews(View rootView) {
        layout_state = rootView.findViewById(R.id.layout_state);
        tv_chager_state = rootView.findViewById(R.id.tv_chager_state);
        // 初始化ListView
        listView = rootView.findViewById(R.id.listView);
        listView.setCanRefresh(true);
        listView.setCanLoadMore(true);


        // 重要设置 - 确保加载更多功能正常工作
        listView.setDoRefreshOnUIChanged(false);
        listView.setAutoLoadMore(false); // 关闭自动加载，使用手动加载更多功能
        listView.setMoveToFirstItemAfterRefresh(false); // 刷新后不要移动到顶部

        // 设置适配器
        adapter = new CallRecordsAdapter(getActivity(), data);
        // The adapter is built over data; code below changes data in place and then calls
        // notifyDataSetChanged.
        listView.setAdapter(adapter);
    }

    private void initViewEvents() {
        // 设置刷新和加载更多监听器
        listView.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Rows are cleared at once, so the list stays empty until page 1 arrives.
                Log.d(TAG, "触发下拉刷新");
                // 重置状态
                currentPage = 1;
                totalPages = 0;
                data.clear();
                adapter.notifyDataSetChanged();
                // A load still in flight does not block the refresh; its reply is dropped as stale.
                isLoading = false;

                // 开始加载数据
                loadCallRecords(currentPage);
            }
        });

        listView.setOnLoadListener(new RefreshListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                Log.d(TAG, "触发加载更多事件");

                // 防止重复加载
                if (isLoading) {
                    Log.d(TAG, "正在加载中，忽略加载更多请求");
                    return;
                }

                int nextPage = currentPage + 1;
                Log.d(TAG, "加载更多: 当前页=" + currentPage + ", 下一页=" + nextPage + ", 总页数=" + totalPages);

                // With totalPages 3, currentPage 2 gives nextPage 3 and loads; currentPage 3 gives
                // nextPage 4 and takes the else branch.
                if (totalPages <= 0 || nextPage <= totalPages) {
                    loadCallRecords(nextPage);
                } else {
                    // 已经是最后一页，不再加载
                    Log.d(TAG, "已到最后一页，不再加载，隐藏加载更多按钮");
                    // The spinner is stopped before the footer is hidden, so the list does not
                    // stay in its loading state.
                    listView.onLoadMoreComplete();
                    listView.hideLoadMoreView();
                    showToast(getString(R.string.last_page));
                }
            }
        });

        // 调试分页功能
        Log.d(TAG, "检查加载更多设置: 可刷新=" + listView.isCanRefresh() +
              ", 可加载更多=" + listView.isCanLoadMore() +
              ", 自动加载更多=" + listView.isAutoLoadMore());

        // 设置item点击事件
        listView.setOnItemClickListener((parent, view, position, id) -> {
            position -= listView.getHeaderViewsCount(); // the pull-to-refresh header is row 0
            // 检查是否点击了"加载更多"按钮
            if (position == adapter.getCount() && !isLoading && currentPage < totalPages) {
                // 点击了加载更多按钮
                Log.d(TAG, "点击了加载更多按钮");
                // After subtracting headers, the footer row sits at index adapter.getCount(); a
                // click there fetches the next page only when no load is running and a further
                // page is known.
                loadCallRecords(currentPage + 1);
            } else if (position < data.size()) {
                // 点击了列表项
                CallRecordInfo item = data.get(position);
                Log.d(TAG, "点击了通话记录: " + item.getCalldate());
            }
        });
    }

    private void initData() {
        // 从AppContext获取用户信息
        try {
            // 首先尝试从AppContext获取
            if (AppContext.getUserInfo() != null) {
                // AppContext user info wins; a user ID read from it is kept even if empty, and the
                // check below turns an empty value into "0".
                userId = AppContext.getUserInfo().getUserId();
            } else {
                // 尝试从PreferenceUtils获取备份的用户ID
                try {
                    String backupUserId = PreferenceUtils.getString("backup_user_id");
                    // "0" counts as missing, just like null or blank.
                    if (backupUserId != null && !backupUserId.trim().isEmpty() && !"0".equals(backupUserId.trim())) {
                        userId = backupUserId.trim();
                        Log.w(TAG, "AppContext中用户信息为null，使用backup_user_id成功");
                    }
                } catch (Exception e) {
                    // 忽略，继续尝试其他方法
                }

                // 如果还是没有找到，尝试其他方法
                if (userId == null || userId.isEmpty() || "0".equals(userId)) {
                    // 然后尝试从PreferenceUtils获取用户信息
                    UserInfo savedUserInfo = PreferenceUtils.getUserInfo(getActivity());
                    if (savedUserInfo != null) {
                        // Reached only when AppContext has no user info and backup_user_id gave no
                        // usable ID.
                        userId = savedUserInfo.getUserId();
                        Log.w(TAG, "AppContext中用户信息为null，从PreferenceUtils获取成功");
                    } else {
                        Log.w(TAG, "无法从AppContext和PreferenceUtils获取用户信息");
                        userId = null;
                    }
                }
            }

            if (userId == null || userId.isEmpty()) {
                Log.e(TAG, "找不到用户ID，通话记录可能无法正确加载");
                // All failures end in the sentinel "0", which getUserId treats as invalid and
                // retries.
                userId = "0";
            } else {
                Log.d(TAG, "使用用户ID: " + userId + " 加载通话记录");
            }
        } catch (Exception e) {
            Log.e(TAG, "获取用户ID时出错", e);
            userId = "0";
        }

        // Read outside the try, so an exception here propagates out of initData.
        opNumber = PreferenceUtils.getString("op_number");
    }

    /**
     * 获取用户ID，当前ID无效时重新获取
     */
    private String getUserId() {
        // Returns the cached ID when it is valid. Otherwise it retries in a different order than
        // initData: backup_user_id, then AppContext, then saved UserInfo. For example, with userId
        // "0" and backup_user_id "42" it returns "42" and caches it.
        String id = userId;

        // 如果当前ID无效，重新获取
        if (id == null || id.isEmpty() || "0".equals(id)) {
            Log.d(TAG, "当前userId无效，重新获取: " + id);

            try {
                String backupUserId = PreferenceUtils.getString("backup_user_id");
                if (backupUserId != null && !backupUserId.trim().isEmpty() && !"0".equals(backupUserId.trim())) {
                    id = backupUserId.trim();
                    Log.d(TAG, "从backup_user_id获取到userId: " + id);
                }
            } catch (Exception ignored) {
            }

            try {
                // AppContext is consulted only when the backup value gave nothing usable; saved
                // UserInfo only when AppContext also has no user info.
                if ((id == null || id.isEmpty() || "0".equals(id)) && AppContext.getUserInfo() != null) {
                    id = AppContext.getUserInfo().getUserId();
                    Log.d(TAG, "从AppContext获取到userId: " + id);
                } else if (id == null || id.isEmpty() || "0".equals(id)) {
                    UserInfo savedUserInfo = PreferenceUtils.getUserInfo(getActivity());
                    if (savedUserInfo != null) {
                        id = savedUserInfo.getUserId();
                        Log.d(TAG, "从PreferenceUtils获取到userId: " + id);
                    } else {
                        Log.w(TAG, "无法从AppContext和PreferenceUtils获取用户信息");
                        id = null;
                    }
                }
                // 更新userId
                if (id != null && !id.isEmpty() && !"0".equals(id)) {
                    // Only a valid ID replaces the cache, so a failed lookup leaves the old value
                    // in place.
                    userId = id;
                    Log.d(TAG, "成功更新userId: " + userId);
                } else {
                    Log.e(TAG, "获取到的userId仍然无效: " + id);
                }

            } catch (Exception e) {
                Log.e(TAG, "获取用户ID时出错", e);
                id = null;
            }
        }

        // May still return null or "0"; callers must check before building a URL.
        return id;
    }

    /**
     * 加载通话记录
     */
    private void loadCallRecords(int page) {
        // 防止重复加载
        if (isLoading) {
            // The requested page is dropped, not queued.
            Log.d(TAG, "已经在加载中，忽略请求页码:" + page);
            return;
        }

        String op = null;
        try {
            op = PreferenceUtils.getString("op_number");
        } catch (Exception ignored) {
        }
        if (op != null && !op.trim().isEmpty()) {
            // When an op number is stored, pages come from OpCallRecordStore synchronously and no
            // request is made, so isLoading is set and cleared within this branch.
            if (layout_state != null) layout_state.setVisibility(View.VISIBLE);
            if (tv_chager_state != null) tv_chager_state.setText(getString(R.string.op_call_records_retention_hint));
            isLoading = true;
            // Both the count and the page use 50 rows per page, matching the network limit.
            totalPages = OpCallRecordStore.getTotalPages(getActivity(), 50);
            List<CallRecordInfo> pageData = OpCallRecordStore.getPage(getActivity(), page, 50);
            // Page 1 replaces the rows; any other page appends to them.
            if (page == 1) data.clear();
            if (pageData != null && !pageData.isEmpty()) {
                data.addAll(pageData);
            }
            adapter.notifyDataSetChanged();
            currentPage = page;
            // The footer is shown only while a later page exists; with totalPages 4 and page 4 it
            // is hidden.
            if (totalPages > 0 && currentPage < totalPages) {
                listView.showLoadMoreView();
            } else {
                listView.hideLoadMoreView();
            }
            isLoading = false;
            // Both indicators are stopped, because this branch can be reached from a refresh or
            // from load-more.
            listView.onRefreshComplete();
            listView.onLoadMoreComplete();
            return;
        }

        if (page <= 0) {
            Log.e(TAG, "无效的页码: " + page + "，使用默认值1");
            // Pages below 1 are clamped, so the server page computed below is never negative.
            page = 1;
        }

        // Applies only once totalPages is known; with totalPages 3, page 4 shows the last-page
        // toast and never sends a request.
        if (totalPages > 0 && page > totalPages) {
            Log.w(TAG, "请求页码 " + page + " 超出总页数 " + totalPages + "，使用最大页码");
            showToast(getString(R.string.last_page)); // 使用字符串资源
            listView.onRefreshComplete();
            listView.hideLoadMoreView();
            isLoading = false;
            return;
        }
        // May refresh the cached userId as a side effect.
        final String requestUserId = getUserId();
        String requestOp = null;
        try {
            requestOp = PreferenceUtils.getString("op_number");
        } catch (Exception ignored) {
        }
        if (requestOp == null || requestOp.trim().isEmpty()) {
            // Falls back to the op number captured in initData when the preference reads empty
            // now.
            requestOp = this.opNumber;
        }

        // 标记开始加载
        isLoading = true;

        HttpUtil httpUtil = new HttpUtil();

        // Client page 1 becomes server page 0 and client page 3 becomes server page 2.
        final int requestPage = Math.max(0, page - 1); // 服务器页码从0开始，客户端页码从1开始
        // 服务器页码0 = 客户端页码1（第一页）
        // 服务器页码1 = 客户端页码2（第二页）
        // /op/call-records/{opNumber}/page/{page}
        String url;
        if (requestOp != null && !requestOp.isEmpty()) {
            // Ensure userId is valid
            String effectiveUserId = requestUserId;
            // In op mode a missing user ID does not block the request; only the user_id parameter
            // is left off.
            if (effectiveUserId == null || effectiveUserId.isEmpty() || "0".equals(effectiveUserId)) {
                try {
                    effectiveUserId = PreferenceUtils.getString("backup_user_id");
                } catch (Exception ignored) {
                }
            }

            url = "https://calls.example/api/op/call-records/" + requestOp +
                  "/page/" + requestPage + "?limit=50";

            // The user_id query parameter is appended only when it is non-blank and not "0".
            if (effectiveUserId != null && !effectiveUserId.trim().isEmpty() && !"0".equals(effectiveUserId.trim())) {
                url = url + "&user_id=" + effectiveUserId.trim();
            }
            Log.d(TAG, "OP 模式請求通話記錄, opNumber=" + requestOp + ", serverPage=" + requestPage);
        } else {
            // Check if userId is valid (normal mode)
            if (requestUserId == null || requestUserId.isEmpty() || "0".equals(requestUserId)) {
                // Without an op number the URL needs a valid user ID, so the load ends here with a
                // toast, and the loading state and spinners are reset.
                Log.e(TAG, "无法获取有效的用户ID，取消请求");
                showToast(getString(R.string.text_network_error));
                isLoading = false;
                listView.onRefreshComplete();
                listView.onLoadMoreComplete();
                return;
            }
            url = "https://calls.example/call-records/user/" + requestUserId +
                  "/page/" + requestPage + "?limit=50";
        }

        Log.d(TAG, "请求通话记录 [" + System.currentTimeMillis() + "]: 客户端页码=" + page + "，服务器页码=" + requestPage + "，每页记录数=50，用户ID=" + requestUserId + "，URL=" + url);

        // currentPage is set before the request goes out so that onSuccess and onFailure can tell
        // whether this request is still the latest one.
        currentPage = page;
        // Captured so the callbacks can compare it with currentPage, which a later refresh or load
        // may have changed.
        final int finalRequestPage = page;
        httpUtil.sendMultipart(HttpRequest.HttpMethod.GET, url, null, new OnHttpLoadListener() {
            @Override
            public void onSuccess(String result) {
                // A reply for a page other than the latest request, as after a refresh, is dropped.
                if (finalRequestPage != currentPage) {
                    return;
                }
                try {
                    // Only the first 100 characters of the reply are logged.
                    Log.d(TAG, "收到响应 [" + System.currentTimeMillis() + "]: " + result.substring(0, Math.min(100, result.length())) + "...");
                    JSONObject jsonObject = new JSONObject(result);
                    // A missing "status", "data" or "pagination" key throws and ends in the catch
                    // below, which rolls the page back.
                    String status = jsonObject.getString("status");

                    if ("success".equals(status)) {
                        // 解析数据
                        JSONArray dataArray = jsonObject.getJSONArray("data");
                        List<CallRecordInfo> newRecords = parseCallRecords(dataArray);

                        // 更新分页信息
                        JSONObject pagination = jsonObject.getJSONObject("pagination");

                        // 服务器返回的总页数是从0开始的，需要+1转换为客户端总页数
                        int serverTotalPages = pagination.getInt("total_pages");
                        // The server count is treated as zero-based: total_pages 2 gives
                        // totalPages 3.
                        totalPages = serverTotalPages + 1; // 转换为客户端使用的从1开始的总页数

                        // 获取服务器返回的当前页码 (服务器从0开始)
                        int serverCurrentPage = pagination.getInt("current_page");

                        // 验证服务器返回的页码是否与请求的页码一致
                        if (serverCurrentPage != requestPage) {
                            // A mismatch is only logged; the server's page number still decides
                            // isLastPage below.
                            Log.w(TAG, "服务器返回的页码 (" + serverCurrentPage + ") 与请求的页码 (" + requestPage + ") 不一致，可能存在同步问题");
                        }

                        // 转换为客户端页码 (从1开始)
                        int clientCurrentPage = serverCurrentPage + 1;

                        Log.d(TAG, "收到分页信息: 请求页=" + finalRequestPage +
                                ", 服务器当前页=" + serverCurrentPage +
                                ", 客户端当前页=" + clientCurrentPage +
                                "，总页数=" + totalPages +
                                "，服务器总页数=" + serverTotalPages +
                                "，数据条数=" + newRecords.size());

                        // 判断是否是最后一页 (使用客户端的页码和总页数进行比较)
                        boolean isLastPage = clientCurrentPage >= totalPages;

                        // 更新加载更多按钮的显示状态
                        if (isLastPage) {
                            // With totalPages 3, a server current_page of 2 becomes client page 3,
                            // which is >= 3, so the footer is hidden.
                            Log.d(TAG, "当前是最后一页，隐藏加载更多按钮");
                            listView.hideLoadMoreView();
                        } else {
                            Log.d(TAG, "当前不是最后一页，显示加载更多按钮");
                            listView.showLoadMoreView();
                        }

                        // 更新数据 (使用请求的页码判断是刷新还是加载更多)
                        if (finalRequestPage == 1) {
                            // 第一页，清空旧数据
                            data.clear();
                            // Page 1 replaces the list; this uses the requested page, not the
                            // server's page number.
                            adapter.notifyDataSetChanged();
                        }

                        // 添加新数据
                        if (newRecords != null && !newRecords.isEmpty()) {
                            // Records append after any earlier pages, so pages must arrive in
                            // order for the list to stay ordered.
                            data.addAll(newRecords);
                            adapter.notifyDataSetChanged();
                            Log.d(TAG, "添加了 " + newRecords.size() + " 条记录，总记录数: " + data.size());
                        } else {
                            Log.d(TAG, "没有新数据添加");
                            // 如果是非第一页且没有数据返回，说明可能是最后一页
                            if (finalRequestPage > 1) {
                                Log.d(TAG, "非第一页无数据返回，可能是最后一页");
                                // An empty page after the first also hides the footer, even when
                                // the pagination said more pages remain.
                                listView.hideLoadMoreView();
                            }
                        }
                    } else {
                        // 请求失败
                        showToast(jsonObject.optString("message", getString(R.string.text_network_error)));
                        // A non-success status steps currentPage back one, not below 1, so the
                        // next load-more asks for the same page again.
                        currentPage = Math.max(1, finalRequestPage - 1);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "解析响应失败", e);
                    showToast(R.string.text_network_error);
                    // Parse errors roll back the page the same way as a non-success status.
                    currentPage = Math.max(1, finalRequestPage - 1);
                }
            }

            @Override
            public void onFinished() {
                super.onFinished();
                // onSuccess leaves isLoading set; on the success path this is where the guard is
                // released.
                isLoading = false;
                // 确保停止所有加载状态
                listView.onRefreshComplete();
                listView.onLoadMoreComplete();

                // 更新UI显示当前状态
                Log.d(TAG, "请求完成: 当前页=" + currentPage + ", 总页数=" + totalPages + ", 数据条数=" + data.size());
            }

            @Override
            public void onFailure(String msg) {
                Log.e(TAG, "请求失败: " + msg);
                showToast(R.string.text_network_error);
                isLoading = false;

                // 回滚页码
                if (finalRequestPage != 1 && finalRequestPage == currentPage) {
                    // Rollback happens only if this request is still the latest and was not page
                    // 1. A failed page 3 sets currentPage to 2, so the next load-more retries page
                    // 3.
                    currentPage = Math.max(1, currentPage - 1);
                    Log.d(TAG, "请求失败，回滚页码到: " + currentPage);
                }

                listView.onRefreshComplete();
                listView.onLoadMoreComplete();
            }
        });
    }

    /**
     * 加载今日统计信息
     */
    private void loadTodayStats() {
        // Needs a valid user ID; with none, it returns without calling updateTodayStats.
        final String requestUserId = getUserId();

        if (requestUserId == null || requestUserId.isEmpty() || "0".equals(requestUserId)) {
            Log.e(TAG, "无法获取有效的用户ID，取消今日统计请求");
            return;
        }

        HttpUtil httpUtil = new HttpUtil();
        String url = "https://calls.example/call-records/stats/today/user/" + requestUserId;

        httpUtil.sendMultipart(HttpRequest.HttpMethod.GET, url, null, new OnHttpLoadListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    Log.d(TAG, "今日统计响应: " + result);
                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.getString("status");

                    if ("success".equals(status)) {
                        // 安全获取data字段，避免类型错误
                        if (!jsonObject.isNull("data") && jsonObject.get("data") instanceof JSONObject) {
                            // The "data" field is read only when it is a JSON object; null or any
                            // other type falls to the default of zero calls.
                            JSONObject data = jsonObject.getJSONObject("data");
                            int todayCalls = data.optInt("today_calls", 0);
                            String todayDuration = data.optString("today_duration_formatted", "0分0秒");
                            updateTodayStats(todayCalls, todayDuration);
                        } else {
                            // 没有数据，使用默认值
                            updateTodayStats(0, "0分0秒");
                        }
                    }
                } catch (Exception e) {
                    // A reply that fails to parse shows the same defaults as a network failure. A
                    // parsed reply whose status is not "success" updates nothing.
                    Log.e(TAG, "解析今日统计失败", e);
                    // 解析失败时使用默认值
                    updateTodayStats(0, "0分0秒");
                }
            }

            @Override
            public void onFailure(String msg) {
                Log.e(TAG, "获取今日统计失败: " + msg);
                // 网络失败时使用默认值
                updateTodayStats(0, "0分0秒");
            }
        });
    }

    /**
     * 解析通话记录数据
     */
    private List<CallRecordInfo> parseCallRecords(JSONArray dataArray) {
        // Returns whatever was parsed before an error, so a bad element truncates the list instead
        // of emptying it.
        List<CallRecordInfo> records = new ArrayList<>();

        try {
            new GsonBuilder()
                    .enableComplexMapKeySerialization()
                    .create();

            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject item = dataArray.getJSONObject(i);

                CallRecordInfo record = new CallRecordInfo();
                // Missing fields default to empty strings, and the duration comes from "billsec",
                // defaulting to 0.
                record.setCalldate(item.optString("calldate", ""));
                record.setSrc(item.optString("src", ""));
                record.setDst(item.optString("dst", ""));
                record.setDuration(item.optInt("billsec", 0));
                record.setDurationFormatted(item.optString("duration_formatted", ""));
                record.setCallType(item.optString("call_type", ""));
                record.setContactNumber(item.optString("contact_number", ""));

                // 日期格式化
                try {
                    // A value already in "yyyy/MM/dd HH:mm" form is kept. Any other value is
                    // parsed as "yyyy-MM-dd HH:mm:ss" and reformatted to "yyyy/MM/dd HH:mm",
                    // dropping the seconds.
                    String calldate = record.getCalldate();
                    if (calldate != null && calldate.matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}")) {
                        // 已经是格式化好的日期，不需要再处理
                    } else if (calldate != null) {
                        // 需要从 yyyy-MM-dd HH:mm:ss 格式转换到 yyyy/MM/dd HH:mm 格式
                        SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        SimpleDateFormat output = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
                        Date date = input.parse(calldate);
                        if (date != null) {
                            record.setCalldate(output.format(date));
                        }
                    }
                } catch (Exception e) {
                    // On a parse failure the raw calldate string stays on the record.
                    Log.e(TAG, "日期格式化失败: " + e.getMessage(), e);
                }

                records.add(record);
            }
        } catch (Exception e) {
            Log.e(TAG, "解析通话记录失败", e);
        }

        return records;
    }

    /**
     * 更新今日统计显示
     */
    private void updateTodayStats(final int todayCalls, final String todayDuration) {
        // Skipped when the fragment is detached; otherwise the update is posted to the UI thread,
        // since the HTTP callbacks may run elsewhere.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (tv_chager_state != null) {
                    // Only the call count goes into the banner text; the duration argument is not
                    // shown.
                    tv_chager_state.setText(getString(R.string.today_calls, todayCalls));
                    layout_state.setVisibility(View.VISIBLE);
                }
            });
        }
    }

}
