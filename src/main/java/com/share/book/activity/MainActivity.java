/*
 * Hosts the app's four bottom tabs and serves as the hub for chat events and account state.
 * onCreate asks for a battery-optimization exemption and registers the chat client listener unless
 * launched with a conflict flag. It then builds the tabs, forces a one-time logout and checks for
 * a forced update. Between onResume and onStop the message listener is registered; incoming chat
 * and command messages are handled or stored, then refreshUnreadCount redraws the badge on the UI
 * thread. onNewIntent turns account-exception extras into a logoff dialog or a jump to
 * LoginActivity, and isConflict, kept across recreation in the saved state, then stops badge
 * updates.
 */
package com.share.book.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.hyphenate.EMClientListener;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.util.EMLog;
import com.share.book.R;
import com.share.book.activity.base.BaseCompatActivity;
import com.share.book.dao.CmdMsg;
import com.share.book.easechat.ChatManager;
import com.share.book.fragment.FriendTabFragment;
import com.share.book.fragment.HomeFragment;
import com.share.book.fragment.MessageFragment;
import com.share.book.fragment.MinePageFragment;
import com.share.book.model.VersionInfo;
import com.share.book.service.UpdateService;
import com.share.book.utils.CmdMsgHelper;
import com.share.book.utils.NetworkUtils;
import com.share.book.utils.SharedPrefs;
import com.share.book.utils.ToastUtils;
import com.share.book.utils.UpdateChecker;
import com.share.book.view.ConfirmDialog;
import com.share.book.view.UpdateDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MainActivity extends BaseCompatActivity {

    /**
     * Set in initViews so other code can reach the running activity; checkUpdate passes it to the
     * network check, so initViews must run before checkUpdate.
     */
    public static MainActivity instance;
    /**
     * WebView taken from the layout in initViews and handed out through getWebView.
     */
    public static WebView webView;

    /**
     * Four tab views indexed 0 home, 1 friend, 2 message, 3 self, the same order as fragments, so
     * switchTab can index both arrays with one value.
     */
    private TextView[] bottomTabs;
    private TextView unreadBadge; // 未读消息数
    private HomeFragment homeFragment; // 首页
    private FriendTabFragment friendFragment; // 朋友
    private MessageFragment messageFragment; // 消息
    private MinePageFragment selfFragment; // 我的
    private Fragment[] fragments;
    /**
     * selectedTab is the tab being switched to; currentTab is the one showing, used to clear its
     * selected state and to decide whether the message list is refreshed.
     */
    private int selectedTab; // 用户选择的tab
    private int currentTab = 0; // 当前的tab
    private FragmentManager fragmentManager;
    /**
     * Set once a logoff dialog has been shown or restored from saved state; while true, onResume
     * leaves the unread badge alone.
     */
    public boolean isConflict = false;

    private UpdateDialog updateDialog;

    ConfirmDialog conflictDialog;

    /**
     * Window in milliseconds within which a second back press exits; see onKeyDown.
     */
    long backPressInterval = 2000;
    long lastBackPressTime = 0;

    private UpdateChecker updateChecker;

    /**
     * Registered in handleStartupIntent and removed in onDestroy; after a successful migration of
     * chat data the unread count is refreshed.
     */
    EMClientListener clientListener = new EMClientListener() {
        @Override
        public void onMigrate2x(boolean success) {
            Toast.makeText(MainActivity.this, "onUpgradeFrom 2.x to 3.x " + (success ? "success" : "fail"), Toast.LENGTH_LONG).show();
            if (success) {
                refreshUnreadCount();
            }
        }
    };

    /**
     * Registered in onResume and removed in onStop, so messages are handled here only while the
     * activity is started. Callbacks can arrive off the UI thread, which is why each path ends in
     * refreshUnreadCount instead of touching views directly.
     */
    EMMessageListener messageListener = new EMMessageListener() {
        @Override
        public void onMessageReceived(List<EMMessage> list) {
            for (EMMessage message : list) {
                // Each normal message goes to the shared chat handler, and the badge is refreshed
                // once for the whole batch.
                ChatManager.getInstance().getMessageHandler().handleMessage(message);
            }
            refreshUnreadCount();
        }

        @Override
        public void onCmdMessageReceived(List<EMMessage> list) {
            for (EMMessage message : list) {
                // 命令类消息
                if (!TextUtils.isEmpty(message.getStringAttribute("cmd_type", ""))) {
                    // Only messages with a non-empty cmd_type are stored; each becomes a CmdMsg
                    // stamped with the local receive time, and any missing attribute becomes an
                    // empty string.
                    CmdMsg cmdMsg = new CmdMsg();
                    String createTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                    cmdMsg.setType(message.getStringAttribute("cmd_type", ""));
                    cmdMsg.setCreateTime(createTime);
                    cmdMsg.setOrderId(message.getStringAttribute("id", ""));
                    cmdMsg.setTitle(message.getStringAttribute(("name"), ""));
                    cmdMsg.setContent(message.getStringAttribute("info", ""));
                    cmdMsg.setImage(message.getStringAttribute("image", ""));
                    CmdMsgHelper.saveCmdMsg(cmdMsg);
                }
            }
            // Runs even when no message in the batch was stored.
            refreshUnreadCount();
        }

        @Override
        public void onMessageRead(List<EMMessage> list) {
        }

        @Override
        public void onMessageDelivered(List<EMMessage> list) {
        }

        @Override
        public void onMessageChanged(EMMessage emMessage, Object o) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the flag written by onSaveInstanceState, so a recreated activity still skips
        // badge updates after a logoff dialog.
        isConflict = savedInstanceState != null && savedInstanceState.getBoolean("isConflict");
        // Runs before setContentView; when it calls finish for a conflict, finish only schedules
        // teardown and the rest of onCreate still runs.
        handleStartupIntent();
        setContentView(R.layout.activity_main);
        initViews();
        checkUpdate();
    }

    /**
     * 检查新版本
     */
    private void checkUpdate() {
        // Logs a signed-in user out once: the flag is set after that first logout so later
        // launches skip it, while with nobody signed in the flag stays unset and the check repeats
        // next launch.
        boolean hasLogout = SharedPrefs.getBoolean("have_force_logout");
        if (!hasLogout && ShareApplication.currentUser != null) {
            ShareApplication.instance.logout(); // 强制退出登录
            SharedPrefs.putBoolean("have_force_logout", true);
        }

        if (NetworkUtils.isNetworkAvailable(instance)) {
            updateChecker = new UpdateChecker(this);
            updateChecker.checkUpdate(new UpdateChecker.OnUpdateListener() {
                @Override
                public void onUpdate(final VersionInfo versionInfo) {
                    // No dialog when the server sent no version or the download service is already
                    // running, so a second dialog is not opened mid-download.
                    if (versionInfo == null || UpdateService.isServiceRunning(MainActivity.this)) {
                        return;
                    }

                    // Stays 0 if the package lookup fails, which makes any positive server version
                    // count as newer.
                    int versionCode = 0;
                    try {
                        PackageInfo packageInfo = ShareApplication.getAppContext().getPackageManager().
                                getPackageInfo(ShareApplication.getAppContext().getPackageName(), 0);
                        versionCode = packageInfo.versionCode;

                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    // Mode 2 (isUpdateForce) wins over mode 1 (isForce), and both need a strictly
                    // higher server version. Example: installed 10, server 12 with isUpdateForce
                    // gives mode 2; server 10 returns with no dialog.
                    if (versionInfo.isUpdateForce() && versionInfo.getVersionNum() > versionCode) {
                        updateDialog = new UpdateDialog(MainActivity.this, versionInfo, 2);
                    } else if (versionInfo.isForce() && versionInfo.getVersionNum() > versionCode) {
                        updateDialog = new UpdateDialog(MainActivity.this, versionInfo, 1);
                    } else {
                        return;
                    }

                    updateDialog.setExitListener(new UpdateDialog.OnExitListener() {
                        @Override
                        public void onExit() {
                            finish();
                        }
                    });


                    // When a mode-2 dialog is dismissed and the is_downloading preference is not
                    // set, the activity closes instead of staying open.
                    updateDialog.setDismissCallback(new UpdateDialog.OnDismissCallback() {
                        @Override
                        public void onDismissed() {
                            boolean downloading = SharedPrefs.getBoolean("is_downloading");
                            if (versionInfo.isUpdateForce() && !downloading) {
                                finish();
                            }
                        }
                    });
                    updateDialog.show();
                }
            });
        }
    }


    private void initViews() {
        instance = this;
        webView = (WebView) findViewById(R.id.get_douban_js_webview);
        conflictDialog = new ConfirmDialog(this);
        unreadBadge = (TextView) findViewById(R.id.unread_msg_number);
        bottomTabs = new TextView[4];
        bottomTabs[0] = (TextView) findViewById(R.id.bottom_homepage);
        bottomTabs[1] = (TextView) findViewById(R.id.bottom_friend);
        bottomTabs[2] = (TextView) findViewById(R.id.bottom_message);
        bottomTabs[3] = (TextView) findViewById(R.id.bottom_self);
        // currentTab is 0 here, so the home tab starts selected.
        bottomTabs[currentTab].setSelected(true);
        homeFragment = new HomeFragment();
        friendFragment = new FriendTabFragment();
        messageFragment = new MessageFragment();
        selfFragment = new MinePageFragment();
        fragments = new Fragment[]{homeFragment, friendFragment, messageFragment, selfFragment};
        fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Home is shown first; like every later switch it goes on the back stack, and committing
        // with state loss allowed avoids an exception if state was already saved.
        transaction.replace(R.id.fragments_content, fragments[currentTab]);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    private void handleStartupIntent() {
        // 判断该进程是否有关闭后台耗电运行设置
        if (Build.VERSION.SDK_INT >= 23) {
            String packageName = getPackageName();
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // On API 23 and above the system exemption screen is requested on every launch until
            // the package is exempt; a failure to start it is ignored.
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + packageName));
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        }

        // A launch carrying isConflict closes with a toast; only other launches register the
        // client listener that onDestroy removes.
        if (getIntent() != null && getIntent().getBooleanExtra("isConflict", false)) {
            finish();
            ToastUtils.showToast("账号在其他设备登录");
        } else {
            EMClient.getInstance().addClientListener(clientListener);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleExceptionIntent(intent);
    }

    private void handleExceptionIntent(Intent intent) {
        EMLog.e("MainActivity", "showExceptionDialogFromIntent");
        // Checked in order conflict, account_removed, user_forbidden, each skipped while a logoff
        // dialog is already showing; the two kick extras bypass that guard and replace this
        // activity with LoginActivity.
        if (!dialogShowing && intent.getBooleanExtra("conflict", false)) {
            showExceptionDialog("conflict");
        } else if (!dialogShowing && intent.getBooleanExtra("account_removed", false)) {
            showExceptionDialog("account_removed");
        } else if (!dialogShowing && intent.getBooleanExtra("user_forbidden", false)) {
            showExceptionDialog("user_forbidden");
        } else if (intent.getBooleanExtra("kicked_by_change_password", false)
                || intent.getBooleanExtra("kicked_by_another_device", false)) {
            finish();
            startActivity(new Intent(this,LoginActivity.class));
        }
    }

    /**
     * True from showExceptionDialog until the dialog's confirm button or onDestroy clears it, so
     * repeated exception intents do not stack dialogs.
     */
    private boolean dialogShowing = false;

    /**
     * Maps the exception name to its message resource; "conflict" gives connect_conflict, and any
     * name not listed falls back to the network error text.
     */
    private int getExceptionMessageRes(String exception) {
        int strId = R.string.Network_error;
        if (exception.equals("conflict")) {
            strId = R.string.connect_conflict;
        } else if (exception.equals("account_removed")) {
            strId = R.string.em_user_remove;
        } else if (exception.equals("user_forbidden")) {
            strId = R.string.user_forbidden;
        }
        return strId;
    }

    /**
     * show the logoff dialog for the given account exception
     */
    private void showExceptionDialog(String exception) {
        // The flag and logout come before the finishing check, so the user is logged out even when
        // no dialog can be shown, and the flag then stays set.
        dialogShowing = true;
        ShareApplication.instance.logout();
        String st = getResources().getString(R.string.Logoff_notification);
        if (!MainActivity.this.isFinishing()) {
            try {
                conflictDialog.setMainText(st);
                conflictDialog.setInfo(getString(getExceptionMessageRes(exception)));
                // Empty cancel text leaves only the confirm action; confirming clears
                // dialogShowing and opens LoginActivity without finishing this activity.
                conflictDialog.setCancelText("");
                conflictDialog.setCommitText("确定");
                conflictDialog.setCommitListener(new ConfirmDialog.OnCommitListener() {
                    @Override
                    public void onCommit() {
                        dialogShowing = false;
                        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                });
                conflictDialog.show();
                // Set only after show returns, so a failure to show leaves isConflict unchanged
                // and badge updates continue.
                isConflict = true;
            } catch (Exception e) {
                EMLog.e("MainActivity", "---------color conflictBuilder error" + e.getMessage());
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The registrations that follow pair with the removals in onStop, so each resume is
        // matched by one removal.
        if (!isConflict) {
            updateUnreadBadge();
        }
        // 单聊AC注册
        ChatManager.getInstance().registerActivity(this);
        // 添加IM消息监听
        EMClient.getInstance().chatManager().addMessageListener(messageListener);
    }


    /**
     * Callable from SDK callback threads: the work is posted to the UI thread, where the badge is
     * redrawn and, only while the message tab is showing, its list is reloaded.
     */
    public void refreshUnreadCount() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateUnreadBadge();
                if (currentTab == 2 && messageFragment != null) {
                    messageFragment.refreshAll();
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isConflict", isConflict);
    }

    @Override
    protected void onStop() {
        // Removed before super.onStop, mirroring onResume, so messages received while stopped are
        // not handled here.
        EMClient.getInstance().chatManager().removeMessageListener(messageListener);
        ChatManager.getInstance().unregisterActivity(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration from handleStartupIntent; open dialogs are dismissed so they do
        // not outlive the window, and the application's activity stack is cleared.
        EMClient.getInstance().removeClientListener(clientListener);
        if (conflictDialog != null && conflictDialog.isShowing()) {
            conflictDialog.dismiss();
            dialogShowing = false;
        }
        if (updateDialog != null) {
            updateDialog.dismiss();
        }
        ShareApplication.instance.clearActivityStack();
    }

    public static WebView getWebView() {
        return webView;
    }

    /**
     * Click handler for the bottom tabs. Message and self tabs need a signed-in user; otherwise a
     * login dialog is shown with request code 21 or 22, which onActivityResult uses to choose its
     * follow-up.
     */
    public void bottom_click(View view) {
        switch (view.getId()) {
            case R.id.bottom_homepage:
                selectedTab = 0;
                switchTab(selectedTab);
                break;
            case R.id.bottom_friend:
                selectedTab = 1;
                switchTab(selectedTab);
                break;
            case R.id.bottom_message:
                if (ShareApplication.currentUser == null) {
                    showLoginDialog(21);
                    return;
                }
                selectedTab = 2;
                switchTab(selectedTab);
                break;
            case R.id.bottom_self:
                if (ShareApplication.currentUser == null) {
                    showLoginDialog(22);
                    return;
                }
                selectedTab = 3;
                switchTab(selectedTab);
                break;
            default:
                break;
        }
    }

    /**
     * index must be 0 to 3. The old tab is deselected before currentTab is overwritten: moving
     * from 0 to 2 clears tab 0, selects tab 2 and sets currentTab to 2. Every switch adds a back
     * stack entry.
     */
    public void switchTab(int index) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        selectedTab = index;
        transaction.replace(R.id.fragments_content, fragments[index]);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
        bottomTabs[currentTab].setSelected(false);
        // 把当前tab设为选中状态
        bottomTabs[selectedTab].setSelected(true);
        currentTab = selectedTab;
    }

    /**
     * 显示登录dialog
     */
    protected void showLoginDialog(final int requestCode) {
        // Confirming opens LoginActivity for a result with the given code, 21 or 22 from
        // bottom_click.
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMainText("您还没有登录哦~请先登录");
        dialog.setCancelText("随便看看");
        dialog.setCommitText("立即登录");
        dialog.setCommitListener(new ConfirmDialog.OnCommitListener() {
            @Override
            public void onCommit() {
                Intent intent = new Intent();
                intent.setClass(activity, LoginActivity.class);
                startActivityForResult(intent, requestCode);
            }
        });
        dialog.show();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Example: lastBackPressTime 0, press at 5000 ms gives a difference of 5000 ≥ 2000, so a
        // toast shows and 5000 is stored; a press at 6500 gives 1500 < 2000, so the task goes to
        // the back and the activity finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long currentTime = System.currentTimeMillis();
            if ((currentTime - lastBackPressTime) >= backPressInterval) {
                ToastUtils.showToast("再按一次退出应用");
                lastBackPressTime = currentTime;
            } else {
                // 退出应用
                moveTaskToBack(false);
                finish();
            }
            // Consuming every back press keeps the default back handling in super from running, so
            // back never pops the fragment back stack.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for any resultCode, so codes 21 and 22 return to home even if login was not
        // completed; 17 shows the qr_scan_result extra as a toast when data came back.
        switch (requestCode) {
            case 17:
                if (data != null) {
                    Bundle bundle = data.getExtras();
                    ToastUtils.showToast(bundle.getString("qr_scan_result"));
                }
                break;
            case 22:
                switchTab(0);
                break;
            case 21:
                switchTab(0);
                // Reloads the message list after switching to home.
                messageFragment.refreshAll();
                break;
            default:
                break;
        }
    }

    public void updateUnreadBadge() {
        int unreadMsgCount = getUnreadMsgCount();
        // 更新未读消息条数
        if (unreadMsgCount > 0) {
            unreadBadge.setText(String.valueOf(unreadMsgCount));
            unreadBadge.setVisibility(View.VISIBLE);
        } else {
            unreadBadge.setVisibility(View.INVISIBLE);
        }
    }

    public int getUnreadMsgCount() {
        // Total unread count kept by the chat SDK across all conversations.
        return EMClient.getInstance().chatManager().getUnreadMsgsCount();
    }

}
