/*
 * Gates entry to the app behind a QQ-group share requirement fetched from a server. onCreate hides
 * the layout and checks the decoded server address. It then reads the sub-bundle, package and
 * device id, and posts to /appconfig. The reply either stops everything (close is 1), sends the
 * user straight to logoActivity (open is 0), or shows an optional dialog and reveals the share
 * screen. Each share goes through shareQQ, which arms shareFlag and mStartTime; onResume then
 * counts it, saved in the activity's preferences, and once the count reaches the server's
 * sharecount the share button forwards the config to logoActivity.
 */
package com.talnono;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talnono.bean.ConfigBean;
import com.talnono.bean.LocalInfo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talnono.okhttpplus.OkHttpProxy;
import com.talnono.okhttpplus.callback.OkCallback;
import com.talnono.okhttpplus.parser.OkJsonParser;
import com.talnono.okhttpplus.parser.OkTextParser;
import com.iapp.app.logoActivity;
import com.iapp.qwertyuiopasdfghjklz.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class CActivity extends Activity {

    private Button  mBtContactAuthor;
    private Button  mBtJoinGroup;
    private Button  mBtShare;
    private TextView mTvShareCount;
    /**
     * Loaded from the activity's private preferences under ShareCount in initData and incremented
     * by hasShared, so the count survives restarts.
     */
    private int     mShareCount = 0;     // 分享QQ群次数
    /**
     * Stays 0 until the server config arrives; configViews and the share button both reload it
     * from mConfig.
     */
    private int     mNeedShareCount = 0; // 默认需要分享次数
    /**
     * Epoch seconds when shareQQ started the chooser; reset to 0 after onResume judges the share.
     */
    private long    mStartTime = 0;
    private String  deviceId;
    /**
     * sub_bundle from assets/info.json, or "root" when the file cannot be read or parses to null;
     * sent with the config and stats requests.
     */
    private String  mSubBundle;
    private String  pack;
    private RelativeLayout baseLayout;
    private TextView       tvShareNote;
    /**
     * Set true only after a share chooser was started, so onResume ignores every other return to
     * this activity.
     */
    private boolean        shareFlag = false;

    /**
     * Null until loadAppConfig succeeds; listeners and dialogs read it, and the buttons are wired
     * up only in that success path.
     */
    private ConfigBean.DataBean mConfig;

    @Override
    protected void onResume() {
        super.onResume();
        // Any resume not following shareQQ, including the first one after onCreate, returns here.
        if (!shareFlag) { return; }
        // 从分享返回过快视为未分享
        if ((System.currentTimeMillis() / 1000L) - mStartTime >= 4) {
            // Example: chooser started at 1000 s and resume at 1004 s gives 4, which counts;
            // resume at 1003 s gives 3 and shows the invalid-share toast.
            hasShared();
            updateShareCount();
        } else {
            Toast.makeText(this, "分享无效！请分享到200人以上QQ群!", Toast.LENGTH_SHORT).show();
        }
        // Both are reset on either branch so one share attempt is judged once.
        mStartTime = 0;
        shareFlag = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cshare);
        baseLayout = findViewById(R.id.layout_cshare_main_base);
        // Hidden until initView runs in the config success path, so a closed or failed config
        // never shows the share screen.
        baseLayout.setVisibility(View.GONE);
        // 解码后的服务器地址不包含密钥时退出
        if(CURL.getBaseurl().indexOf(CURL.getKey())<0) {
            // Ends the whole process before any view wiring or network request happens.
            System.exit(0);
        }
        // initData must run first because loadAppConfig and appAction send the mSubBundle, pack
        // and deviceId values it fills.
        initData();
        loadAppConfig();
        appAction("app_open");
    }

    private void initData() {
        mBtContactAuthor = findViewById(R.id.bt_cshare_contact);
        mBtJoinGroup = findViewById(R.id.bt_cshare_join);
        mBtShare = findViewById(R.id.bt_cshare_share);
        mTvShareCount = findViewById(R.id.tv_cshare_share_count);
        tvShareNote = findViewById(R.id.tx_cshare_share_note);
        mShareCount = getPreferences(Context.MODE_PRIVATE).getInt("ShareCount", 0);
        // Count text and note stay hidden until configViews, since mNeedShareCount is not known
        // yet.
        tvShareNote.setVisibility(View.INVISIBLE);
        mTvShareCount.setVisibility(View.INVISIBLE);

        mSubBundle = readSubBundleFromAPK(CActivity.this);
        // ANDROID_ID is read here and sent as the device parameter of every stats call.
        deviceId = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        pack = getPackageName();
    }

    private void initView() {
        mBtContactAuthor.setOnClickListener(new OnContactAuthorListener());
        // Buttons get their listeners now but stay invisible until configViews calls showViews.
        mBtContactAuthor.setVisibility(View.INVISIBLE);
        mBtJoinGroup.setOnClickListener(new OnJoinGroupListener());
        mBtJoinGroup.setVisibility(View.INVISIBLE);
        mBtShare.setOnClickListener(new OnShareListener());
        mBtShare.setVisibility(View.INVISIBLE);
        baseLayout.setVisibility(View.VISIBLE);
        // mNeedShareCount is still 0 here, so the text reads n/0 until configViews redraws it.
        updateShareCount();
    }

    private void configViews() {
        tvShareNote.setVisibility(View.VISIBLE);
        mTvShareCount.setVisibility(View.VISIBLE);
        showViews();
        // Setting the needed count before redrawing replaces the n/0 text left by initView.
        mNeedShareCount = mConfig.getSharecount();
        updateShareCount();
    }

    private void showViews() {
        mBtContactAuthor.setVisibility(View.VISIBLE);
        mBtJoinGroup.setVisibility(View.VISIBLE);
        mBtShare.setVisibility(View.VISIBLE);
    }

    private void loadAppConfig() {
        // Posts sbundle and bundle, tagged with this activity; the reply arrives in the callbacks
        // below.
        String url = CURL.getBaseurl() + "/appconfig";
        OkHttpProxy.post().url(url)
                .tag(this)
                .addParams("sbundle", mSubBundle)
                .addParams("bundle", pack)
                .enqueue(new OkCallback<ConfigBean>(new OkJsonParser<ConfigBean>() {
                }) {

                    @Override
                    public void onFailure(IOException e) {
                        // A network or IO failure sends the user on to logoActivity without any
                        // share gate.
                        gotoNext();
                    }

                    @Override
                    public void onSuccess(int code, ConfigBean bean) {
                        mConfig = bean.getData();
                        if (mConfig.getClose() == 1) { return; }// 服务器直接停用APP
                        // open equal to 0 turns the gate off and the user goes straight on.
                        if(mConfig.getOpen()==0){
                            gotoNext();
                            return;
                        }
                        // Order matters: showDialog reads mConfig, initView reveals the layout,
                        // and configViews sets mNeedShareCount before the count is redrawn.
                        showDialog();
                        initView();
                        configViews();
                    }
                });
    }

    private void gotoNext() {
        Intent intent = new Intent(this, logoActivity.class);
        // CLEAR_TASK with NEW_TASK clears the current task, so back cannot return to the share
        // screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // Zero animation resources make the switch instant.
        overridePendingTransition(0, 0);
    }

    /**
     * Stats post whose result is only printed and never changes UI state; actions sent are
     * app_open, app_share, app_contact_group and app_contact_author.
     */
    private void appAction(String action){
        OkHttpProxy.post().url("http://stats.example/index.php/appapi/statistics/action")
                .tag(this)
                .addParams("action", action)
                .addParams("device", deviceId)
                .addParams("bundle", pack)
                .addParams("subbundle", mSubBundle)
                .enqueue(new OkCallback<String>(new OkTextParser()) {
                    @Override
                    public void onFailure(IOException e) {
                        System.out.println(e.getMessage());
                    }

                    @Override
                    public void onSuccess(int code, String str) {
                        System.out.println(str);
                    }
                });
    }

    private void showDialog() {
        // The dialog appears only when isalert is exactly "1".
        if(!mConfig.getIsalert().equals("1")){return;}
        // isalertcancel "1" adds a neutral cancel button; otherwise one of the two QQ buttons must
        // be tapped, since neither dialog can be cancelled by back or an outside touch.
        if (mConfig.getIsalertcancel().equals("1")) {
            AlertDialog dialog = new AlertDialog.Builder(CActivity.this)
                    .setTitle("温馨提示")
                    .setMessage(mConfig.getAlertcontent())
                    .setNegativeButton("添加QQ群", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            System.out.println("添加QQ群");
                            startQQ(CActivity.this, 3, mConfig.getGroupQQ());
                        }
                    })
                    .setPositiveButton("联系作者", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            startQQ(CActivity.this, 2, mConfig.getCsQQ());
                        }
                    })
                    .setNeutralButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    })
                    .create();
            dialog.setCancelable(false);
            dialog.show();
        } else {
            AlertDialog dialog = new AlertDialog.Builder(CActivity.this)
                    .setTitle("温馨提示")
                    .setMessage(mConfig.getAlertcontent())
                    .setNegativeButton("添加QQ群", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            startQQ(CActivity.this, 3, mConfig.getGroupQQ());
                        }
                    })
                    .setPositiveButton("联系作者", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            startQQ(CActivity.this, 2, mConfig.getCsQQ());
                        }
                    })
                    .create();
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    private void updateShareCount() {
        String count = "您已经分享 " + mShareCount + "/" + mNeedShareCount + "次";
        // Example: 2 shared of 5 gives a 10-character string, so len is 4 and indices 5 to 8, the
        // space plus "2/5", are colored while the trailing 次 is not.
        int len = count.length() - 6;
        SpannableString spanableInfo = new SpannableString(count);
        spanableInfo.setSpan(new ForegroundColorSpan(Color.parseColor("#FFB265")), 5, 5 + len, Spannable.SPAN_INCLUSIVE_EXCLUSIVE); // 字体颜色
        mTvShareCount.setText(spanableInfo);
    }

    class OnJoinGroupListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The stat is sent before startQQ runs, even when startQQ then only shows a toast.
            appAction("app_contact_group");
            startQQ(getApplicationContext(), 3, mConfig.getGroupQQ());
        }
    }

    class OnContactAuthorListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            appAction("app_contact_author");
            startQQ(getApplicationContext(), 2, mConfig.getCsQQ());
        }
    }

    class OnShareListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Re-read from mConfig on every click before comparing.
            mNeedShareCount = mConfig.getSharecount();
            // Example: sharecount 3 with 3 recorded shares passes, while 2 shows the prompt; a
            // sharecount of 0 lets every user through at once.
            if (mShareCount >= mNeedShareCount) {
                // Config values are handed to logoActivity as extras; GroupQQ and group carry the
                // same value.
                Intent intent = new Intent(CActivity.this, logoActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("GroupQQ", mConfig.getGroupQQ());      // 用户群号
                intent.putExtra("WebURL", mConfig.getHomeurl());   // WEB 首页地址
                intent.putExtra("Notice", mConfig.getNotice());      // 公告
                intent.putExtra("imageURL", mConfig.getAdimages()); // 广告图片地址
                intent.putExtra("clickURL", mConfig.getAdurl());  // 广告图片链接地址
                intent.putExtra("group", mConfig.getGroupQQ());     // 用户群号
                intent.putExtra("author", mConfig.getCsQQ());        // 作者QQ
                startActivity(intent);
            } else {
                String msg = "在使用之前请通过QQ分享到" + mNeedShareCount + "个200人以上的QQ群。\n你现在已经分享了："
                        + mShareCount + "个QQ群，赶快去分享吧！";
                // The user cannot dismiss this dialog except through its single share button,
                // which leads to shareQQ.
                AlertDialog dialog = new AlertDialog.Builder(CActivity.this)
                        .setTitle("温馨提示")
                        .setMessage(msg)
                        .setPositiveButton("去分享", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                shareQQ(CActivity.this);
                            }
                        })
                        .create();
                dialog.setCancelable(false);
                dialog.show();
            }
        }
    }

    private void hasShared() {
        // Reached from onResume only after a share lasted at least four seconds; apply writes the
        // new count asynchronously.
        mShareCount++;
        SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
        editor.putInt("ShareCount", mShareCount);
        editor.apply();
        appAction("app_share");
    }

    /**
     * 开始跳转到QQ
     * @param context
     * @param QQ_TYPE 1 QQ对话，2 QQ用户资料，3 QQ群资料
     * @param numbers QQ号或群号
     */
    public void startQQ(Context context, int QQ_TYPE, String numbers) {
        // Null or whitespace-only numbers show a not-open toast and return before any URL is
        // built.
        if (numbers == null) { Toast.makeText(context, "功能未开放", Toast.LENGTH_SHORT).show(); return; }
        if (numbers.trim().length() == 0) { Toast.makeText(context, "功能未开放", Toast.LENGTH_SHORT).show(); return; }
        String url = null;
        // Any QQ_TYPE other than 1 to 3 leaves url null.
        switch (QQ_TYPE) {
            case 1:
                // 跳转QQ对话
                url = "mqqwpa://im/chat?chat_type=wpa&uin=" + numbers;
                break;
            case 2:
                // 跳转QQ用户资料
                url = "mqqapi://card/show_pslcard?src_type=internal&version=1&uin="
                        + numbers
                        + "&card_type=person&source=qrcode";
                break;
            case 3:
                // 跳转QQ群资料
                url = "mqqapi://card/show_pslcard?src_type=internal&version=1&uin="
                        + numbers
                        + "&card_type=group&source=qrcode";
                break;
        }
        // Launch errors, such as no activity handling the URI, are turned into a toast instead of
        // propagating.
        if (isQQClientAvailable(context)){
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(context, "打开QQ失败，请联系作者。", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, "没有安装QQ，请先去安装QQ!", Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean isQQClientAvailable(Context context) {
        final PackageManager packageManager = context.getPackageManager();
        // Linear scan of installed packages for the exact QQ package name.
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                if (pn.equals("com.tencent.mobileqq")) {
                    return true;
                }
            }
        }
        return false;
    }

    public void shareQQ(Context context) {
        if (isQQClientAvailable(context)) {
            Intent intent = new Intent();
            // Plain-text send intent carrying the server's sharecontent, pinned to QQ's
            // JumpActivity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, mConfig.getSharecontent());
            intent.setType("text/plain");
            try {
                intent.setClassName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
                // shareFlag and mStartTime are set only after startActivity returns without error,
                // so onResume judges this trip.
                Intent startIntent = Intent.createChooser(intent, "选择分享途径");
                if (startIntent == null) { return; }
                context.startActivity(startIntent);
                mStartTime = System.currentTimeMillis() / 1000L;
                shareFlag = true;
            } catch (Exception e) {
                // The fallback starts the bare intent without arming shareFlag, so a share made
                // this way is not counted.
                context.startActivity(intent);
            }
        } else {
            Toast.makeText(context, "没有安装QQ，请先去安装QQ!", Toast.LENGTH_SHORT).show();
        }
    }

    private String readSubBundleFromAPK(Context context) {
        LocalInfo localInfo;
        // try-with-resources closes the asset stream whichever way parsing ends.
        try (InputStream inputStream = context.getAssets().open("info.json")) {
            Gson gson = new GsonBuilder().create();
            localInfo = gson.fromJson(new InputStreamReader(inputStream), LocalInfo.class);
        } catch (IOException e) {
            e.printStackTrace();
            // Unreadable or missing info.json falls back to "root".
            return "root";
        }
        if (localInfo == null) { return "root"; }
        return localInfo.getSub_bundle();
    }

}
