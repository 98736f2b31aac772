/*
 * Splash screen that runs only as the root of its task and asks in one batch for whichever
 * recording, storage, phone-state and Bluetooth permissions are not yet granted. It then opens
 * MainActivity after a 2.2 second delay. The delay starts right away when nothing is missing, or
 * once the permission result arrives, whatever the user chose. Pending starts are posted on one
 * Handler so that onDestroy can drop them, and back presses are ignored while the screen shows.
 */
package com.lorlevo.app.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;

import com.ixrevia.app5512.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 欢迎界面
 */
public class WelcomeActivity extends BaseActivity{
    // Holds the delayed start of the main screen, which onDestroy cancels.
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, otherwise the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_welcome);

        // When launched into an existing task, the screen closes at once without requesting
        // permissions or starting anything.
        if (!isTaskRoot()) {// 判断该Activity是不是任务的根Activity
            finish();
            return;
        }

        // 请求录音权限
        List<String> permissionsNeeded = new ArrayList<>();
        
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
        }
        
        // 请求存储权限
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        
        // 请求电话状态权限（来电时保持SIP通话）
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
        }
        
        // 请求蓝牙权限（Android 12+）
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
        } else {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.BLUETOOTH);
            }
        }
        
        // Request code 1 is not checked again in the result callback.
        if (!permissionsNeeded.isEmpty()) {
            // 请求所有需要的权限
            ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[0]), 1);
        } else {
            // 延迟后进入主页面
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connected();
                }
            }, 2200);
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults is not inspected, so denied permissions still lead to the main screen.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 延迟后进入主页面
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                connected();
            }
        }, 2200);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // bug is inherited; when it equals "N", every resume starts MainActivity and closes this
        // screen at once, without waiting for the delay or the permission flow.
        if (bug.equals("N")) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }

    }

    /***
     * 直接进入主页面
     *
     */
    private void connected() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        // Drops any pending start, so MainActivity is not opened after this screen is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // 屏蔽返回键
    }

}
