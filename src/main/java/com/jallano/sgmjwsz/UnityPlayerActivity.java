/*
 * Hosts a Unity player as the whole screen and forwards lifecycle, configuration, memory, focus
 * and input events to it, while adding a remove-ads purchase flow on top. A bought flag is kept as
 * an int under "buy" in a shared preferences file named from the package; isBuyed reads it and
 * SetBuyed writes it. onCreate registers the package name as the single product with the GooglePay
 * singleton and shows the inflated banner only while the flag is unset. It also installs listeners
 * that set the flag and hide the banner. Each onResume asks for a payment recheck, and the static
 * ShowBuy offers the same purchase through a dialog on the last created activity.
 */
package com.jallano.sgmjwsz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.gp.googlepay.GoogleItem;
import com.gp.googlepay.GooglePay;
import com.gp.googlepay.LogUtils;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class UnityPlayerActivity extends Activity {
    private static final String TAG = "UnityPlayerActivity";
    /**
     * Set in onCreate so the static ShowBuy can reach an activity; stays null until the first
     * onCreate runs.
     */
    private static UnityPlayerActivity mActivity = null;
    protected UnityPlayer mUnityPlayer;

    /**
     * The file name must match the one built in isBuyed, or a purchase recorded here would never
     * be read back.
     */
    private void SetBuyed() {
        SharedPreferences prefs = this.getSharedPreferences(String.format("%s.v2.playerprefs", this.getPackageName()), MODE_MULTI_PROCESS);
        prefs.edit().putInt("buy", 1).apply();
    }

    /**
     * Does nothing before any activity exists; posting to the main looper lets this be called from
     * any thread and still build the dialog on the UI thread.
     */
    public static void ShowBuy() {
        if (mActivity == null)
            return;
        LogUtils.INSTANCE.d(TAG, "ShowBuy");
        Handler handlerMain = new Handler(mActivity.getMainLooper());
        handlerMain.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                        .setTitle("確定解鎖？")
                        .setMessage("去除廣告並解鎖存檔功能");
                builder.setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        }
                );
                // Buys the same product id that onCreate prepared, the package name; the result
                // arrives through the purchase listener set in onCreate.
                builder.setPositiveButton("解鎖",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                GooglePay.INSTANCE.buyProduct(mActivity, mActivity.getPackageName());
                            }
                        }
                );
                AlertDialog dialog = builder.create();
                // Back can dismiss the dialog, but a stray touch outside it cannot.
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        });
    }
    /**
     * Any stored value other than 1, including the default 0 on a fresh install, counts as not
     * bought.
     */
    private boolean isBuyed() {
        SharedPreferences prefs = this.getSharedPreferences(String.format("%s.v2.playerprefs", this.getPackageName()), MODE_MULTI_PROCESS);
        int buyed = prefs.getInt("buy", 0);
        return buyed == 1;
    }
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_MULTIPLE events go straight to the player here; the rest take normal
        // dispatch and reach the player through onKeyDown and onKeyUp.
        return event.getAction() == KeyEvent.ACTION_MULTIPLE ? this.mUnityPlayer.injectEvent(event) : super.dispatchKeyEvent(event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.mUnityPlayer.configurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes before
        // setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        mActivity = this;
        // The extra is rewritten before the player is constructed, so any change from the hook is
        // already in the intent then.
        String cmdLine = this.updateUnityCommandLineArguments(this.getIntent().getStringExtra("unity"));
        this.getIntent().putExtra("unity", cmdLine);
        this.mUnityPlayer = new UnityPlayer(this);
        this.setContentView(this.mUnityPlayer);

        this.mUnityPlayer.requestFocus();

        // The product list holds one id, the package name, matching the id passed to buyProduct.
        List<String> list = new ArrayList<String>();
        String packageName = getPackageName();
        list.add(packageName);
        GooglePay.INSTANCE.init(this);
        GooglePay.INSTANCE.prepare(list);

        LayoutInflater inflater = LayoutInflater.from(this);
        final View view = inflater.inflate(R.layout.activity_app, null);

        // The banner is attached only while unbought; its click listener is still set either way.
        if(!isBuyed()) {
            this.mUnityPlayer.addView(view);
        }
        view.findViewById(R.id.btn_remove_ads).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GooglePay.INSTANCE.buyProduct(UnityPlayerActivity.this, packageName);
            }
        });

        Handler handlerMain = new Handler(this.getMainLooper());
        GooglePay.OnPurchasesListener mPurchasesListener = new GooglePay.OnPurchasesListener() {
            @Override
            public void onPurchasesFailed(int returnCode) {
                // A return code of -3 triggers a recheck instead of the failure toast.
                if (returnCode == -3) {
                    GooglePay.INSTANCE.recheckPayment();
                } else {
                    handlerMain.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(UnityPlayerActivity.this,
                                    getString(R.string.buy_failed), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
            @Override
            public void onPurchasesSucceed(@NotNull List<GoogleItem> list) {
                // An empty success list is ignored, so the flag is set only when at least one item
                // comes back.
                if (list.size() > 0) {
                    UnityPlayerActivity.this.SetBuyed();

                    handlerMain.post(new Runnable() {
                        @Override
                        public void run() {
                            view.setVisibility(View.GONE);
                            Toast.makeText(UnityPlayerActivity.this,
                                    getString(R.string.buy_success), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        };
        GooglePay.INSTANCE.setPurchaseListener(mPurchasesListener);
        GooglePay.OnCheckPurchaseListener mCheckPurchaseListener = new GooglePay.OnCheckPurchaseListener() {
            @Override
            public void onCheckSucceed(@NotNull List<GoogleItem> list) {
                // Because onResume rechecks every time, this isBuyed guard keeps the flag write
                // and toast from repeating on each resume for a buyer.
                if (list.size() > 0 && !UnityPlayerActivity.this.isBuyed()) {
                    UnityPlayerActivity.this.SetBuyed();

                    handlerMain.post(new Runnable() {
                        @Override
                        public void run() {
                            view.setVisibility(View.GONE);
                            Toast.makeText(UnityPlayerActivity.this,
                                    getString(R.string.buy_success), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        };
        GooglePay.INSTANCE.setCheckPurchaseListener(mCheckPurchaseListener);
    }

    @Override
    protected void onDestroy() {
        this.mUnityPlayer.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return this.mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return this.mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return this.mUnityPlayer.injectEvent(event);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        this.mUnityPlayer.lowMemory();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replacing the stored intent makes later getIntent calls return the newest one.
        this.setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.mUnityPlayer.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.mUnityPlayer.resume();
        // Recheck results come back through the check listener registered in onCreate.
        GooglePay.INSTANCE.recheckPayment();
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.mUnityPlayer.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.mUnityPlayer.stop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return this.mUnityPlayer.injectEvent(event);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only the critical running level is passed on to the player as low memory; other trim
        // levels are ignored.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
            this.mUnityPlayer.lowMemory();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        this.mUnityPlayer.windowFocusChanged(hasFocus);
    }

    /**
     * Returns the value unchanged; subclasses can override it to alter the "unity" extra before
     * the player is created.
     */
    protected String updateUnityCommandLineArguments(String cmdLine) {
        return cmdLine;
    }
}
