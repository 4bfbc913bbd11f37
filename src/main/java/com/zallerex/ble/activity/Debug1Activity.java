/*
 * Shows the hardware, boot and application versions that a connected device reports over BLE.
 * initView sends one version request through the BleSessionController field. Reply frames come
 * back through the listener installed in register(); onEvent turns each one into hex text and
 * hands it to handleReceive. handleReceive picks which board row to fill from the frame's first
 * two bytes and from the device type that initData reads from the launching intent. Machine_Type
 * must therefore already be set when a frame arrives. A failed write only raises a toast.
 */
package com.zallerex.ble.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

import com.zallerex.ble.R;
import com.zallerex.ble.base.BaseProgressActivity;
import com.zallerex.ble.ble.BleSessionController;
import com.zallerex.ble.protocol.OpkProtocol;
import com.zallerex.ble.util.AppLog;
import com.zallerex.ble.util.StringUtils;
import com.zallerex.ble.util.ToastSingle;
import com.zallerex.ble.view.CustomNavigatorBar;
import com.zallerex.ble.view.scrollview.ObservableScrollView;

/**
 * 调试信息--1
 */
public class Debug1Activity extends BaseProgressActivity implements View.OnClickListener {

    private final BleSessionController session = BleSessionController.getInstance();
    /**
     * Kept as one method reference in a field so register() and unRegister() pass the very same
     * object. Writing this::onEvent at each call could yield a different instance, and then the
     * clear call would not match the one that was set.
     */
    private final BleSessionController.FrameListener frameListener = this::onEvent;
    /**
     * Five-second timer ticking once per second. requestVersionInfo starts it each time a request
     * is sent.
     */
    private CountDownTimer mCountDownTimer = new CountDownTimer(5 * 1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
        }
    };
    private ObservableScrollView mScrollContent;
    private CustomNavigatorBar mNav;
    private TextView mTvhw1;
    private TextView mTvCmdReceive;
    private String Machine_Type;

    @Override
    public int getLayoutResId() {
        return R.layout.activity_version;
    }

    @Override
    public void initPre() {
    }

    @Override
    public void initData() {
        super.initData();
        TextView tv_dev_type = findViewById(R.id.tv_dev_type);
        // Precondition: the intent must carry extras with a "device_type" string. handleReceive
        // switches on this value, and a type matching none of its cases makes every frame a no-op.
        Machine_Type = getIntent().getExtras().getString("device_type");
        tv_dev_type.setText(Machine_Type);

    }


    /**
     * 请求版本信息
     */
    private void requestVersionInfo() {
        // The same timer instance is started on every request, so calling this again starts it
        // over from five seconds.
        mCountDownTimer.start();
        // writeHex turns the eight hex digits into four bytes. The answer does not come back
        // through the write callback but through the session's frame listener.
        sendCommand(OpkProtocol.VERSION_INFO_REQUEST);
    }

    /**
     * Parses a version frame given as uppercase-or-lowercase hex text, two characters per byte.
     * Characters 0-3 choose the board and 6-25 carry the versions, while characters 4-5 are not
     * read. Any matching frame shorter than 26 characters (13 bytes) makes substring throw
     * StringIndexOutOfBoundsException. Frames with other prefixes, or types without a matching
     * case, change nothing on screen.
     */
    private void handleReceive(String data) {
        // Prefix "5502" means first byte 0x55 and second byte 0x02, and it fills row 1. The two
        // motor-system types label that row 电机板, while 磁悬浮系统 labels it 接口板.
        if (data.startsWith("5502")) {
            switch (Machine_Type) {
                case "同步带电机系统":
                case "齿条电机系统":
                {
                    TextView tv_dev1 = findViewById(R.id.tv_dev1);
                    tv_dev1.setVisibility(View.VISIBLE);
                    tv_dev1.setText("电机板");

                    TextView tv_hw1_t = findViewById(R.id.tv_hw1_t);
                    tv_hw1_t.setVisibility(View.VISIBLE);
                    tv_hw1_t.setText("硬        件:");
                    // Each byte is shown as its two hex characters, not converted to decimal. For
                    // example, bytes 01 0A at characters 6-9 give "V01.0A".
                    String hwzhengwei = data.substring(6, 8);
                    String hwfuwei = data.substring(8, 10);
                    String hardware = "V" + hwzhengwei + "."
                            + hwfuwei;
                    TextView tv_hw1 = findViewById(R.id.tv_hw1);
                    tv_hw1.setVisibility(View.VISIBLE);
                    tv_hw1.setText(hardware);

                    TextView tv_iap1_t = findViewById(R.id.tv_iap1_t);
                    tv_iap1_t.setVisibility(View.VISIBLE);
                    tv_iap1_t.setText("引导程序:");
                    String bootzhengwei = data.substring(10, 12);
                    String bootfuwei = data.substring(12, 14);
                    String bootguzhang = data.substring(14, 16);
                    String bootbianhao = data.substring(16, 18);
                    // Four bytes at characters 10-17 form "Vaa.bb-cc.dd". For example, 02 03 00 05
                    // shows "V02.03-00.05".
                    String boot = "V" + bootzhengwei + "." + bootfuwei + "-"
                            + bootguzhang + "." + bootbianhao;
                    TextView tv_iap1 = findViewById(R.id.tv_iap1);
                    tv_iap1.setVisibility(View.VISIBLE);
                    tv_iap1.setText(boot);


                    TextView tv_app1_t = findViewById(R.id.tv_app1_t);
                    tv_app1_t.setVisibility(View.VISIBLE);
                    tv_app1_t.setText("应用程序:");
                    // Application version uses the same four-byte layout as the boot version, one
                    // field further along at characters 18-25.
                    String appzhengwei = data.substring(18, 20);
                    String appfuwei = data.substring(20, 22);
                    String appguzhang = data.substring(22, 24);
                    String appbianhao = data.substring(24, 26);
                    String app = "V" + appzhengwei + "." + appfuwei + "-"
                            + appguzhang + "." + appbianhao;
                    TextView tv_app1 = findViewById(R.id.tv_app1);
                    tv_app1.setVisibility(View.VISIBLE);
                    tv_app1.setText(app);
                }
                break;
                // Same offsets as the motor-system case above; only the board label differs.
                case "磁悬浮系统":
                {
                    TextView tv_dev1 = findViewById(R.id.tv_dev1);
                    tv_dev1.setVisibility(View.VISIBLE);
                    tv_dev1.setText("接口板");

                    TextView tv_hw1_t = findViewById(R.id.tv_hw1_t);
                    tv_hw1_t.setVisibility(View.VISIBLE);
                    tv_hw1_t.setText("硬        件:");
                    String hwzhengwei = data.substring(6, 8);
                    String hwfuwei = data.substring(8, 10);
                    String hardware = "V" + hwzhengwei + "."
                            + hwfuwei;
                    TextView tv_hw1 = findViewById(R.id.tv_hw1);
                    tv_hw1.setVisibility(View.VISIBLE);
                    tv_hw1.setText(hardware);

                    TextView tv_iap1_t = findViewById(R.id.tv_iap1_t);
                    tv_iap1_t.setVisibility(View.VISIBLE);
                    tv_iap1_t.setText("引导程序:");
                    String bootzhengwei = data.substring(10, 12);
                    String bootfuwei = data.substring(12, 14);
                    String bootguzhang = data.substring(14, 16);
                    String bootbianhao = data.substring(16, 18);
                    String boot = "V" + bootzhengwei + "." + bootfuwei + "-"
                            + bootguzhang + "." + bootbianhao;
                    TextView tv_iap1 = findViewById(R.id.tv_iap1);
                    tv_iap1.setVisibility(View.VISIBLE);
                    tv_iap1.setText(boot);


                    TextView tv_app1_t = findViewById(R.id.tv_app1_t);
                    tv_app1_t.setVisibility(View.VISIBLE);
                    tv_app1_t.setText("应用程序:");
                    String appzhengwei = data.substring(18, 20);
                    String appfuwei = data.substring(20, 22);
                    String appguzhang = data.substring(22, 24);
                    String appbianhao = data.substring(24, 26);
                    String app = "V" + appzhengwei + "." + appfuwei + "-"
                            + appguzhang + "." + appbianhao;
                    TextView tv_app1 = findViewById(R.id.tv_app1);
                    tv_app1.setVisibility(View.VISIBLE);
                    tv_app1.setText(app);
                }
                break;
            }
        } else if (data.startsWith("5503")) {
            // A "5503" frame fills row 2, and only for 磁悬浮系统. Other device types leave it
            // unhandled.
            switch (Machine_Type) {
                case "磁悬浮系统":
                {
                    TextView tv_dev2 = findViewById(R.id.tv_dev2);
                    tv_dev2.setVisibility(View.VISIBLE);
                    tv_dev2.setText("电机板");

                    TextView tv_hw2_t = findViewById(R.id.tv_hw2_t);
                    tv_hw2_t.setVisibility(View.VISIBLE);
                    tv_hw2_t.setText("硬        件:");
                    String hwzhengwei = data.substring(6, 8);
                    String hwfuwei = data.substring(8, 10);
                    String hardware = "V" + hwzhengwei + "."
                            + hwfuwei;
                    TextView tv_hw2 = findViewById(R.id.tv_hw2);
                    tv_hw2.setVisibility(View.VISIBLE);
                    tv_hw2.setText(hardware);

                    TextView tv_iap2_t = findViewById(R.id.tv_iap2_t);
                    tv_iap2_t.setVisibility(View.VISIBLE);
                    tv_iap2_t.setText("引导程序:");
                    String bootzhengwei = data.substring(10, 12);
                    String bootfuwei = data.substring(12, 14);
                    String bootguzhang = data.substring(14, 16);
                    String bootbianhao = data.substring(16, 18);
                    String boot = "V" + bootzhengwei + "." + bootfuwei + "-"
                            + bootguzhang + "." + bootbianhao;
                    TextView tv_iap2 = findViewById(R.id.tv_iap2);
                    tv_iap2.setVisibility(View.VISIBLE);
                    tv_iap2.setText(boot);


                    TextView tv_app2_t = findViewById(R.id.tv_app2_t);
                    tv_app2_t.setVisibility(View.VISIBLE);
                    tv_app2_t.setText("应用程序:");
                    String appzhengwei = data.substring(18, 20);
                    String appfuwei = data.substring(20, 22);
                    String appguzhang = data.substring(22, 24);
                    String appbianhao = data.substring(24, 26);
                    String app = "V" + appzhengwei + "." + appfuwei + "-"
                            + appguzhang + "." + appbianhao;
                    TextView tv_app2 = findViewById(R.id.tv_app2);
                    tv_app2.setVisibility(View.VISIBLE);
                    tv_app2.setText(app);
                }
                break;
            }
        } else if (data.startsWith("5504")) {
            // A "5504" frame fills row 3, again only for 磁悬浮系统, with the same byte offsets as rows
            // 1 and 2.
            switch (Machine_Type) {
                case "磁悬浮系统":
                {
                    TextView tv_dev3 = findViewById(R.id.tv_dev3);
                    tv_dev3.setVisibility(View.VISIBLE);
                    tv_dev3.setText("电机板");

                    TextView tv_hw3_t = findViewById(R.id.tv_hw3_t);
                    tv_hw3_t.setVisibility(View.VISIBLE);
                    tv_hw3_t.setText("硬        件:");
                    String hwzhengwei = data.substring(6, 8);
                    String hwfuwei = data.substring(8, 10);
                    String hardware = "V" + hwzhengwei + "."
                            + hwfuwei;
                    TextView tv_hw3 = findViewById(R.id.tv_hw3);
                    tv_hw3.setVisibility(View.VISIBLE);
                    tv_hw3.setText(hardware);

                    TextView tv_iap3_t = findViewById(R.id.tv_iap3_t);
                    tv_iap3_t.setVisibility(View.VISIBLE);
                    tv_iap3_t.setText("引导程序:");
                    String bootzhengwei = data.substring(10, 12);
                    String bootfuwei = data.substring(12, 14);
                    String bootguzhang = data.substring(14, 16);
                    String bootbianhao = data.substring(16, 18);
                    String boot = "V" + bootzhengwei + "." + bootfuwei + "-"
                            + bootguzhang + "." + bootbianhao;
                    TextView tv_iap3 = findViewById(R.id.tv_iap3);
                    tv_iap3.setVisibility(View.VISIBLE);
                    tv_iap3.setText(boot);


                    TextView tv_app3_t = findViewById(R.id.tv_app3_t);
                    tv_app3_t.setVisibility(View.VISIBLE);
                    tv_app3_t.setText("应用程序:");
                    String appzhengwei = data.substring(18, 20);
                    String appfuwei = data.substring(20, 22);
                    String appguzhang = data.substring(22, 24);
                    String appbianhao = data.substring(24, 26);
                    String app = "V" + appzhengwei + "." + appfuwei + "-"
                            + appguzhang + "." + appbianhao;
                    TextView tv_app3 = findViewById(R.id.tv_app3);
                    tv_app3.setVisibility(View.VISIBLE);
                    tv_app3.setText(app);
                }
                break;
            }
        }
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        mNav = findViewById(R.id.nav);
        mNav.setMidText("调试信息1");
        mNav.setLeftImageOnClickListener(this);

        mScrollContent = findViewById(R.id.scroll_content);
        mScrollContent.setOnScrollChangedListener(
                new ObservableScrollView.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged(ObservableScrollView sv, int l, int t, int oldl,
                                                int oldt) {
                    }
                });


        mTvhw1 = findViewById(R.id.tv_hw1);
        // onEvent writes to mTvCmdReceive, so it has to be looked up before the request below can
        // bring back a reply.
        mTvCmdReceive = findViewById(R.id.tv_cmd_receive);

        // Sent once per initView call. Any further frames the device sends are still parsed while
        // the listener is registered.
        requestVersionInfo();
    }

    @Override
    public void setListener() {
        super.setListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The nav back arrow calls finish() directly, which skips the setResult(RESULT_OK)
            // done in onBackPressed.
            case R.id.left_image:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Writes a hex command through the session and logs the session state first. The success
     * callback does nothing. On failure the status code is ignored and only a toast is shown.
     */
    private void sendCommand(final String command) {
        AppLog.w("BleSessionController.getInstance().getState():" + session.getState());
        session.writeHex(command,
                new BleSessionController.WriteCallback() {

                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFailure(final int status) {
                        // runOnUiThread posts the toast to the main thread, so it works whichever
                        // thread invokes the callback.
                        runOnUiThread(() -> ToastSingle.getInstance().showToast(Debug1Activity.this,
                                getString(R.string.text_ble_write_unavailable)));
                    }
                });
    }

    /**
     * Parses base-16 text, for example "1A" gives 26. Any parse failure, including null or "zz",
     * returns 0, so a real "00" and bad input look the same.
     */
    public int toInt(String hex) {
        try {
            return Integer.parseInt(hex, 16);
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public void register() {
        super.register();
        // Subscribing in register() and unsubscribing in unRegister() must stay paired. The
        // session holds one frame listener, so this screen takes it over until unRegister().
        session.setFrameListener(frameListener);
    }

    /**
     * The session delivers frames on the main thread, which handleReceive and mTvCmdReceive need
     * because they touch views. Each notification overwrites the raw-hex line before it is parsed.
     */
    public void onEvent(byte[] frame) {
        String hex = StringUtils.byteArrayToHexString(frame);
        mTvCmdReceive.setText(hex);
        handleReceive(hex);
    }

    @Override
    public void unRegister() {
        super.unRegister();
        session.clearFrameListener(frameListener);
    }


    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed() finishes the activity, so the caller
        // receives RESULT_OK on system back.
        setResult(RESULT_OK); // 设置结果码，一般来说，cancel对应RESULT_CANCELED, ok对应RESULT_OK
        super.onBackPressed();
    }
}
