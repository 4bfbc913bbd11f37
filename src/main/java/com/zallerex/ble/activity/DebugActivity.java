/*
 * Drives a debug screen over the shared BLE session controller. On first resume it sends the 0x40
 * request. Each status reply arriving through the frame listener is decoded by handleReceive,
 * which fills that slot's status and data views and posts the next request 200 ms later. Each of
 * the five rows has read and write buttons that build a payload from the row's index, sub-index
 * and value fields, wrap it with OpkProtocol.canOpenFrame and write it; a matching reply fills
 * that row's value field. onPause and unRegister detach the frame listener and drop any pending
 * posted request.
 */
package com.zallerex.ble.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zallerex.ble.R;
import com.zallerex.ble.base.BaseProgressActivity;
import com.zallerex.ble.ble.BleSessionController;
import com.zallerex.ble.protocol.HexCodec;
import com.zallerex.ble.protocol.OpkProtocol;
import com.zallerex.ble.util.AppLog;
import com.zallerex.ble.util.StringUtils;
import com.zallerex.ble.util.ToastSingle;
import com.zallerex.ble.util.ViewUtils;
import com.zallerex.ble.view.CustomNavigatorBar;
import com.zallerex.ble.view.scrollview.ObservableScrollView;

import java.util.Arrays;

/**
 * Debug page. It polls five status and debug values in a fixed chain over the BLE session, and
 * reads or writes the parameter of each of its five rows through framed commands.
 */
public class DebugActivity extends BaseProgressActivity implements View.OnClickListener {
    private CustomNavigatorBar mNav;
    private ObservableScrollView mScrollContent;
    private TextView mTvCmdReceive;
    private TextView mTvCmdSend;
    private Button mBtnRead1;
    private Button mBtnWrite1;
    private Button mBtnRead2;
    private Button mBtnWrite2;
    private Button mBtnRead3;
    private Button mBtnWrite3;
    private Button mBtnRead4;
    private Button mBtnWrite4;
    private Button mBtnRead5;
    private Button mBtnWrite5;

    /**
     * Per parameter row: the COB-ID 0x600+node, low byte first, and the index, sub-index and value
     * fields. handleReceive finds each row's reply under 0x580+node: C0, C1, 81, 82, D0.
     */
    private static final String[] ROW_COB_IDS = {"4006", "4106", "0106", "0206", "5006"};
    private static final int[][] ROW_FIELDS = {
            {R.id.et_para_id1, R.id.et_para_sub_id1, R.id.et_para_value1},
            {R.id.et_para_id2, R.id.et_para_sub_id2, R.id.et_para_value2},
            {R.id.et_para_id3, R.id.et_para_sub_id3, R.id.et_para_value3},
            {R.id.et_para_id4, R.id.et_para_sub_id4, R.id.et_para_value4},
            {R.id.et_para_id5, R.id.et_para_sub_id5, R.id.et_para_value5}};

    private final BleSessionController session = BleSessionController.getInstance();
    /**
     * This main-looper handler spaces out the polling chain. removeCallbacksAndMessages(null) in
     * onPause and unRegister drops a queued next request, so the chain stops.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True only between onResume and onPause. The write-failure toast checks it, so no toast
     * appears while the page is in the background.
     */
    private boolean debugPageForeground;
    /**
     * Set on the first resume so the chain starts once per instance. Because onPause drops the
     * pending request, a chain cut off by a pause does not restart on the next resume.
     */
    private boolean initialDebugRequestIssued;
    /**
     * Each incoming frame is hex-encoded, shown raw, then parsed. A reply shorter than the offsets
     * handleReceive reads makes substring throw; the RuntimeException is logged and the frame
     * dropped instead of crashing the page.
     */
    private final BleSessionController.FrameListener frameListener = frame -> {
        String text = HexCodec.encode(frame);
        try {
            if (mTvCmdReceive != null) {
                mTvCmdReceive.setText(text);
            }
            handleReceive(text);
        } catch (RuntimeException exception) {
            AppLog.e("Ignored malformed debug response", exception);
        }
    };
    /**
     * Five-second timer, started before each poll request and cancelled in unRegister; its tick
     * and finish callbacks take no action.
     */
    private CountDownTimer mCountDownTimer = new CountDownTimer(5000, 1000) {
        public void onTick(long millisUntilFinished) {

        }
        public void onFinish() {

        }
    };
    @Override
    public int getLayoutResId() {
        return R.layout.activity_debug;
    }
    @Override
    public void initData() {
        super.initData();
    }
    /**
     * 请求接口调试数据，发送 "AA4005"+命令编码+校验和，校验和=0XFF-(前面各字节之和的低8位)
     * @param requestOpCode 命令编码，如 "0x40"
     */
    private void requestInterfaceDebugData(String requestOpCode){

        mCountDownTimer.start();
        // Opcodes match in either the 0x or the 0X spelling; any other code sends nothing.
        switch (requestOpCode){
            case "0X01":
            case "0x01":
                // By the formula above, for 0x01 the bytes AA+40+05+01 sum to 0xF0, and 0xFF-0xF0
                // gives the final byte 0F.
                sendCommand("AA4005010F");
                break;
            case "0X02":
            case "0x02":
                sendCommand("AA4005020E");
                break;
            case "0X40":
            case "0x40":
                sendCommand("AA400540D0");
                break;
            case "0X41":
            case "0x41":
                sendCommand("AA400541CF");
                break;
            case "0X50":
            case "0x50":
                sendCommand("AA400550C0");
                break;
            default:
                return;
        }
    }

    /**
     * Sums colon-separated hex bytes and returns 0xFF minus the low 8 bits as two lowercase hex
     * digits. For example, "AA:40:05:01" sums to 240, binary 11110000; 255-240=15, toHexString
     * gives "f", and padding gives "0f". A byte that fails to parse counts as 0 through toInt.
     */
    private String calcCmdByte_CRC(String hexString) {
        String[] hexData = hexString.split(":");
        int sum = 0;

        for (int i = 0; i < hexData.length; i++) {
            sum += toInt(hexData[i]);
        }

        // 将十进制数转为二进制
        hexString = Integer.toBinaryString(sum);
        hexString = StringUtils.padStart(hexString, 8, '0');

        // 取二进制数的低 8 位
        int endIndex = hexString.length();
        // Padding to 8 and then keeping the last 8 binary digits takes the sum mod 256, e.g. 0x1F0
        // becomes 0xF0.
        if (endIndex > 8) {
            hexString = hexString.substring(endIndex - 8);
        }
        int result = Integer.parseInt(hexString, 2);
        result = 255 - result;
        hexString = Integer.toHexString(result);

        // 补齐为两位十六进制字符串
        return StringUtils.padStart(hexString, 2, '0');
    }
    private void sendCANOpenCmd(String payloadHex) {
        // The framed string is shown in the send field before the write, so the view shows what
        // was sent even if the write later fails.
        String sendStr = OpkProtocol.canOpenFrame(payloadHex);
        mTvCmdSend.setText(sendStr);
        sendCommand(sendStr);
    }
    /**
     * 处理返回数据
     */
    private void handleReceive(String result){
        // Status replies start with 5540. Characters 6-8 name the opcode, 8-10 hold the run
        // status, and 10-18 hold four data bytes shown in reverse order, e.g. 11223344 displays as
        // 0X44332211.
        if (result.startsWith("5540")){
            String operationOpCode = result.substring(6,8);
            // Every case except 50 posts the next request 200 ms later, so the chain runs 40, 41,
            // 01, 02, 50 and then ends; an unlisted opcode also ends it.
            switch (operationOpCode){
                case "01":
                    String tv3_run_status = result.substring(8,10);
                    TextView tv3 = findViewById(R.id.tv3_Run_Status);
                    tv3.setVisibility(View.VISIBLE);
                    tv3.setText("0X"+tv3_run_status);
                    String tv3_debug_data_01 = result.substring(10,12);
                    String tv3_debug_data_02 = result.substring(12,14);
                    String tv3_debug_data_03 = result.substring(14,16);
                    String tv3_debug_data_04 = result.substring(16,18);
                    TextView tv3_debug_data = findViewById(R.id.tv3_Debug_Data);
                    tv3_debug_data.setVisibility(View.VISIBLE);
                    tv3_debug_data.setText("0X"+tv3_debug_data_04+tv3_debug_data_03+tv3_debug_data_02+tv3_debug_data_01);
                    handler.postDelayed(() ->{requestInterfaceDebugData("0x02");}, 200);
                    break;
                case "02":
                    String tv4_run_status = result.substring(8,10);
                    TextView tv4 = findViewById(R.id.tv4_Run_Status);
                    tv4.setVisibility(View.VISIBLE);
                    tv4.setText("0X"+tv4_run_status);
                    String tv4_debug_data_01 = result.substring(10,12);
                    String tv4_debug_data_02 = result.substring(12,14);
                    String tv4_debug_data_03 = result.substring(14,16);
                    String tv4_debug_data_04 = result.substring(16,18);
                    TextView tv4_debug_data = findViewById(R.id.tv4_Debug_Data);
                    tv4_debug_data.setVisibility(View.VISIBLE);
                    tv4_debug_data.setText("0X"+tv4_debug_data_04+tv4_debug_data_03+tv4_debug_data_02+tv4_debug_data_01);
                    handler.postDelayed(() ->{requestInterfaceDebugData("0x50");}, 200);
                    break;
                case "40":
                    String tv1_run_status = result.substring(8,10);
                    TextView tv1 = findViewById(R.id.tv1_Run_Status);
                    tv1.setVisibility(View.VISIBLE);
                    tv1.setText("0X"+tv1_run_status);
                    String tv1_debug_data_01 = result.substring(10,12);
                    String tv1_debug_data_02 = result.substring(12,14);
                    String tv1_debug_data_03 = result.substring(14,16);
                    String tv1_debug_data_04 = result.substring(16,18);
                    TextView tv1_debug_data = findViewById(R.id.tv1_Debug_Data);
                    tv1_debug_data.setVisibility(View.VISIBLE);
                    tv1_debug_data.setText("0X"+tv1_debug_data_04+tv1_debug_data_03+tv1_debug_data_02+tv1_debug_data_01);
                    handler.postDelayed(() ->{requestInterfaceDebugData("0x41");}, 200);
                    break;
                case "41":
                    String tv2_run_status = result.substring(8,10);
                    TextView tv2 = findViewById(R.id.tv2_Run_Status);
                    tv2.setVisibility(View.VISIBLE);
                    tv2.setText("0X"+tv2_run_status);
                    String tv2_debug_data_01 = result.substring(10,12);
                    String tv2_debug_data_02 = result.substring(12,14);
                    String tv2_debug_data_03 = result.substring(14,16);
                    String tv2_debug_data_04 = result.substring(16,18);
                    TextView tv2_debug_data = findViewById(R.id.tv2_Debug_Data);
                    tv2_debug_data.setVisibility(View.VISIBLE);
                    tv2_debug_data.setText("0X"+tv2_debug_data_04+tv2_debug_data_03+tv2_debug_data_02+tv2_debug_data_01);
                    handler.postDelayed(() ->{requestInterfaceDebugData("0x01");}, 200);
                    break;
                case "50":
                    String tv5_run_status = result.substring(8,10);
                    TextView tv5 = findViewById(R.id.tv5_Run_Status);
                    tv5.setVisibility(View.VISIBLE);
                    tv5.setText("0X"+tv5_run_status);
                    String tv5_debug_data_01 = result.substring(10,12);
                    String tv5_debug_data_02 = result.substring(12,14);
                    String tv5_debug_data_03 = result.substring(14,16);
                    String tv5_debug_data_04 = result.substring(16,18);
                    TextView tv5_debug_data = findViewById(R.id.tv5_Debug_Data);
                    tv5_debug_data.setVisibility(View.VISIBLE);
                    tv5_debug_data.setText("0X"+tv5_debug_data_04+tv5_debug_data_03+tv5_debug_data_02+tv5_debug_data_01);
                    break;
            }
        }else if(result.startsWith("5520")){
            String bodyOpCode = result.substring(6,12);
            switch (bodyOpCode){
                case "C00543":
                    EditText et1 = findViewById(R.id.et_para_value1);
                    et1.setText(result.substring(24,26)+result.substring(22,24)+result.substring(20,22)+result.substring(18,20));
                    break;
                case "C10543":
                    EditText et2 = findViewById(R.id.et_para_value2);
                    et2.setText(result.substring(24,26)+result.substring(22,24)+result.substring(20,22)+result.substring(18,20));
                    break;
                case "810543":
                    EditText et3 = findViewById(R.id.et_para_value3);
                    et3.setText(result.substring(24,26)+result.substring(22,24)+result.substring(20,22)+result.substring(18,20));
                    break;
                case "820543":
                    EditText et4 = findViewById(R.id.et_para_value4);
                    et4.setText(result.substring(24,26)+result.substring(22,24)+result.substring(20,22)+result.substring(18,20));
                    break;
                case "D00543":
                    EditText et5 = findViewById(R.id.et_para_value5);
                    et5.setText(result.substring(24,26)+result.substring(22,24)+result.substring(20,22)+result.substring(18,20));
                    break;
            }
        }
    }
    @Override
    public void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        mNav = findViewById(R.id.nav);
        mNav.setLeftImageOnClickListener(this);
        mScrollContent = findViewById(R.id.scroll_content);
        mScrollContent.setOnScrollChangedListener(new ObservableScrollView.OnScrollChangedListener() {
            @Override
            public void onScrollChanged(ObservableScrollView scrollView, int l, int t, int oldl, int oldt) {

            }
        });
        mTvCmdReceive = findViewById(R.id.tv_cmd_receive);
        mTvCmdSend = findViewById(R.id.tv_cmd_send);
        mBtnRead1 = findViewById(R.id.read_button1);
        mBtnWrite1 = findViewById(R.id.write_button1);
        mBtnRead2 = findViewById(R.id.read_button2);
        mBtnWrite2 = findViewById(R.id.write_button2);
        mBtnRead3 = findViewById(R.id.read_button3);
        mBtnWrite3 = findViewById(R.id.write_button3);
        mBtnRead4 = findViewById(R.id.read_button4);
        mBtnWrite4 = findViewById(R.id.write_button4);
        mBtnRead5 = findViewById(R.id.read_button5);
        mBtnWrite5 = findViewById(R.id.write_button5);
    }

    @Override
    public void setListener() {
        mBtnRead1.setOnClickListener(this);
        mBtnWrite1.setOnClickListener(this);
        mBtnRead2.setOnClickListener(this);
        mBtnWrite2.setOnClickListener(this);
        mBtnRead3.setOnClickListener(this);
        mBtnWrite3.setOnClickListener(this);
        mBtnRead4.setOnClickListener(this);
        mBtnWrite4.setOnClickListener(this);
        mBtnRead5.setOnClickListener(this);
        mBtnWrite5.setOnClickListener(this);
    }

    @Override
    public void initPre() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        debugPageForeground = true;
        // The listener is attached before the first request goes out, so the first reply has a
        // receiver.
        session.setFrameListener(frameListener);
        if (!initialDebugRequestIssued) {
            initialDebugRequestIssued = true;
            requestInterfaceDebugData("0x40");
        }
    }

    @Override
    protected void onPause() {
        debugPageForeground = false;
        // Detaching and dropping pending posts together means a reply arriving after the pause
        // neither updates the views nor queues another request.
        session.clearFrameListener(frameListener);
        handler.removeCallbacksAndMessages(null);
        super.onPause();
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
        switch (v.getId()){
            case R.id.read_button1:
            case R.id.read_button2:
            case R.id.read_button3:
            case R.id.read_button4:
            case R.id.read_button5:
                // The row number is the clicked button's position in this list, which must match
                // the row order of ROW_FIELDS and ROW_COB_IDS.
                int readRow = Arrays.asList(mBtnRead1, mBtnRead2, mBtnRead3, mBtnRead4, mBtnRead5).indexOf(v);
                String paddedReadIndex = "0000"+ViewUtils.getEditText(findViewById(ROW_FIELDS[readRow][0]));
                // The index is left-padded with zeros, cut to its last four hex digits, then has
                // its two bytes swapped: 2000 gives 0020, 1A gives 1A00, and a longer entry keeps
                // only its last four digits.
                String readIndex = paddedReadIndex.substring(paddedReadIndex.length()-4,paddedReadIndex.length());
                readIndex = ROW_COB_IDS[readRow]+"40"+readIndex.substring(2,4)+readIndex.substring(0,2);
                String paddedReadSubIndex = "00"+ViewUtils.getEditText(findViewById(ROW_FIELDS[readRow][1]));
                // A read payload is the COB-ID, command byte 40, the swapped index, the sub-index
                // padded or cut to two digits, then four zero data bytes. Index 2000 with
                // sub-index 1 on row 1 gives 40064000200100000000.
                String readPayload = readIndex + paddedReadSubIndex.substring(paddedReadSubIndex.length()-2,paddedReadSubIndex.length());
                readPayload = readPayload + "00000000";
                sendCANOpenCmd(readPayload);
                break;
            case R.id.write_button1:
            case R.id.write_button2:
            case R.id.write_button3:
            case R.id.write_button4:
            case R.id.write_button5:
                int writeRow = Arrays.asList(mBtnWrite1, mBtnWrite2, mBtnWrite3, mBtnWrite4, mBtnWrite5).indexOf(v);
                String paddedWriteIndex = "0000"+ViewUtils.getEditText(findViewById(ROW_FIELDS[writeRow][0]));
                String writeIndex = paddedWriteIndex.substring(paddedWriteIndex.length()-4,paddedWriteIndex.length());
                // A write uses command byte 23 with the same index and sub-index encoding as a
                // read.
                writeIndex = ROW_COB_IDS[writeRow]+"23"+writeIndex.substring(2,4)+writeIndex.substring(0,2);
                String paddedWriteSubIndex = "00"+ViewUtils.getEditText(findViewById(ROW_FIELDS[writeRow][1]));
                String writePayload = writeIndex + paddedWriteSubIndex.substring(paddedWriteSubIndex.length()-2,paddedWriteSubIndex.length());
                String paddedWriteValue = "00000000"+ViewUtils.getEditText(findViewById(ROW_FIELDS[writeRow][2]));
                // The value is padded or cut to eight hex digits and sent low byte first: 1234
                // becomes 00001234, then 34120000.
                String writeValue = paddedWriteValue.substring(paddedWriteValue.length()-8,paddedWriteValue.length());
                writeValue = writeValue.substring(6,8)+writeValue.substring(4,6)+writeValue.substring(2,4)+writeValue.substring(0,2);
                writePayload = writePayload + writeValue;
                sendCANOpenCmd(writePayload);
                break;
            case R.id.left_image:
                finish();
                break;
        }
    }

    private void sendCommand(String cmd) {
        // Success needs no action. A failure is logged where the callback runs, and the toast is
        // posted to the UI thread, shown only while the page is in the foreground and neither
        // finishing nor destroyed.
        session.writeHex(cmd, new BleSessionController.WriteCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(int status) {
                AppLog.e("BLE_SESSION debug write failed: " + status);
                DebugActivity.this.runOnUiThread(() -> {
                    if (debugPageForeground && !isFinishing() && !isDestroyed()) {
                        ToastSingle.getInstance().showToast(
                                DebugActivity.this,
                                getString(R.string.text_ble_write_unavailable)
                        );
                    }
                });
            }
        });
    }
    /*16进制字符串转int值*/
    public int toInt(String s){
        // Any text that Integer.parseInt cannot read in base 16, null included, gives 0, so a bad
        // byte adds nothing to a checksum sum.
        int result = 0;
        try{
            result = Integer.parseInt(s,16);
        }catch(Exception e){
            result =0;
        }
        return result;
    }

    @Override
    public void register()
    {
        super.register();
    }

    @Override
    public void unRegister()
    {
        // Repeats the onPause cleanup and also cancels the countdown timer, so after either one no
        // queued request or frame handling remains.
        super.unRegister();
        debugPageForeground = false;
        handler.removeCallbacksAndMessages(null);
        mCountDownTimer.cancel();
        session.clearFrameListener(frameListener);
    }

    @Override
    public void onBackPressed()
    {
        // The result is set before super, so the caller receives RESULT_OK when the back key
        // closes the page.
        setResult(RESULT_OK);
        super.onBackPressed();
    }

}
