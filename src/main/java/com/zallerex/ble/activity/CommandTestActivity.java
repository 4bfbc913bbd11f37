/*
 * A screen for sending a hand-typed hex command over the shared BLE session and showing what is
 * sent and received. onCreate builds the views, wires the click handlers and registers
 * frameListener with the session singleton, and onDestroy removes that same listener. A command is
 * checked for being non-empty, for containing only hex characters, and for decoding with HexCodec
 * before writeHex is called. On a successful write the command is appended to the send log, while
 * every incoming frame is appended to the receive log as hex.
 */
package com.zallerex.ble.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zallerex.ble.R;
import com.zallerex.ble.ble.BleSessionController;
import com.zallerex.ble.protocol.HexCodec;
import com.zallerex.ble.util.AppLog;
import com.zallerex.ble.util.StringUtils;
import com.zallerex.ble.util.ToastSingle;
import com.zallerex.ble.view.CleanableEditText;
import com.zallerex.ble.view.CustomNavigatorBar;

import kale.ui.view.SelectorButton;

/**
 * 命令测试界面
 */
public class CommandTestActivity extends AppCompatActivity implements View.OnClickListener {
    private CleanableEditText mEtCommand;
    private SelectorButton mBtnSend;
    private CustomNavigatorBar mNav;
    private TextView mTvCmdSend;
    private TextView mTvCmdReceive;
    /**
     * Accumulates every received frame as hex, one per line, and is never cleared, so the receive
     * view keeps growing for the life of the activity.
     */
    private String mReceive = "";

    private final BleSessionController session = BleSessionController.getInstance();
    /**
     * Kept in a field so the exact object registered in onCreate can be passed to
     * clearFrameListener in onDestroy; a new method reference there would be a different instance.
     */
    private final BleSessionController.FrameListener frameListener = this::onEvent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_command_test);

        initView();
        setListener();

        session.setFrameListener(frameListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        mEtCommand = findViewById(R.id.et_command);
        mBtnSend = findViewById(R.id.btn_send);
        mNav = findViewById(R.id.nav);
        mTvCmdSend = findViewById(R.id.tv_cmd_send);
        mTvCmdReceive = findViewById(R.id.tv_cmd_receive);
    }

    /**
     * 设置监听器
     */
    private void setListener() {
        mBtnSend.setOnClickListener(this);
        mNav.setLeftImageOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Handles both the send button and the navigator bar's left image, which closes the
        // screen; any other id does nothing.
        switch (v.getId()) {
            case R.id.btn_send:
                sendCommand();
                break;
            case R.id.left_image:
                finish();
                break;
        }
    }

    /**
     * 发送命令指令
     */
    private void sendCommand() {
        if (mEtCommand.getText() == null || StringUtils.isEmpty(mEtCommand.getText().toString())) {
            ToastSingle.getInstance().showToast(this,"命令为空!");
            return;
        }
        // Passing the character check does not guarantee the text decodes, so decode is run first
        // as a trial and its result discarded; only its exception matters.
        if (isHexData(mEtCommand.getText().toString())) {
            try {
                //检查16进制字符串能否解析为字节数组
                HexCodec.decode(mEtCommand.getText().toString());
            } catch (Exception e) {
                ToastSingle.getInstance().showToast(this, "命令不正确!");
                e.printStackTrace();
                return;
            }
            //发送命令指令，并有参数传递
            session.writeHex(mEtCommand.getText().toString(), new BleSessionController.WriteCallback() {
                @Override
                public void onSuccess() {
                    // The text is read again from the edit box when the callback runs, not
                    // captured at send time.
                    mTvCmdSend.append("\n" + mEtCommand.getText().toString());
                }

                @Override
                public void onFailure(int status) {
                    AppLog.e("Send onFail!");
                    // The toast is posted through runOnUiThread, so this failure path also works
                    // if the session reports from a background thread.
                    runOnUiThread(() -> ToastSingle.getInstance().showToast(CommandTestActivity.this,
                            getString(R.string.text_ble_write_unavailable)));
                }
            });
        } else {
            ToastSingle.getInstance().showToast(this, "不是16进制命令!");
        }

    }

    /**
     * 是否为16进制数据
     */
    private boolean isHexData(String str) {

        // Null is rejected. An empty string would return true, but sendCommand filters empty input
        // before calling this.
        if (str == null)
            return false;

        char[] chars = str.toCharArray();

        // Each character must be 0-9, A-F or a-f; for example "0x1F" is rejected when the loop
        // reaches 'x'.
        for (int i = 0; i < chars.length; i++) {
            if ((chars[i] >= '0' && chars[i] <= '9') || (chars[i] >= 'A' && chars[i] <= 'F') || (chars[i] >= 'a' && chars[i] <= 'f')) {
                continue;
            }
            return false;
        }
        return true;

    }

    //帧在主线程中处理
    public void onEvent(byte[] values) {

        // The whole accumulated string is set again on each frame rather than appending to the
        // view.
        mReceive += StringUtils.byteArrayToHexString(values) + "\n";
        mTvCmdReceive.setText(mReceive); //接收到数据后显示
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //注销帧监听，注销后会话不再把收到的帧交给本界面
        session.clearFrameListener(frameListener);
    }
}
