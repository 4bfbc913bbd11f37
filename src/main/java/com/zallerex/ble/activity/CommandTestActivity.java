package com.zallerex.ble.activity;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.zallerex.ble.R;
import com.zallerex.ble.model.CharacteristicIBleCallbackOnSuccess;
import com.zallerex.ble.util.StringUtils;
import com.zallerex.ble.util.ToastSingle;
import com.zallerex.ble.view.CleanableEditText;
import com.zallerex.ble.view.CustomNavigatorBar;
import com.orhanobut.logger.Logger;
import com.vise.baseble.ViseBluetooth;
import com.vise.baseble.callback.data.ICharacteristicCallback;
import com.vise.baseble.exception.BleException;
import com.vise.baseble.model.BluetoothLeDevice;
import com.vise.baseble.utils.HexUtil;

import java.util.List;

import kale.ui.view.SelectorButton;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 命令测试界面
 */
public class CommandTestActivity extends AppCompatActivity implements View.OnClickListener {
    private CleanableEditText mEtCommand;
    private SelectorButton mBtnSend;
    private CustomNavigatorBar mNav;
    private TextView mTvCmdSend;
    private TextView mTvCmdReceive;
    private String mReceive = "";

    private ViseBluetooth mViseBleInstance;
    private BluetoothLeDevice mBluetoothLeDevice;
    private BluetoothGattCharacteristic mWriteCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_command_test);

        initData();
        initView();
        setListener();

        // Registration comes after initView, because onEvent writes to mTvCmdReceive and would
        // otherwise hit an unassigned view.
        EventBus.getDefault().register(this);
    }

    private void initData() {
        //得到传入的BLE设备
        mBluetoothLeDevice = getIntent().getParcelableExtra("BLEDevice");
        //得到viseBle单例对象
        mViseBleInstance = ViseBluetooth.getInstance();
        // The service list is read once, here, so characteristics discovered after this activity
        // is created are never picked up.
        BluetoothGatt bluetoothGatt = mViseBleInstance.getBluetoothGatt();
        //获得蓝牙服务集合
        List<BluetoothGattService> services = bluetoothGatt.getServices();
        for (BluetoothGattService service : services) {
            //获得蓝牙特征集合
            List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
            // Every writable characteristic in every service overwrites the previous one, so the
            // last one found wins; if none is writable, mWriteCharacteristic stays null.
            for (BluetoothGattCharacteristic gattCharacteristic : characteristics) {
                //获得特征的属性
                int charaProp = gattCharacteristic.getProperties();
                //BLE_PROPERTY_WRITE 0x08 判断有写入数据的特征
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                    //得到当前可写的mWriteCharacteristic
                    mWriteCharacteristic = gattCharacteristic;
                }
            }
        }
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
        mEtCommand = (CleanableEditText) findViewById(R.id.et_command);
        mBtnSend = (SelectorButton) findViewById(R.id.btn_send);
        mNav = (CustomNavigatorBar) findViewById(R.id.nav);
        mTvCmdSend = (TextView) findViewById(R.id.tv_cmd_send);
        mTvCmdReceive = (TextView) findViewById(R.id.tv_cmd_receive);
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
        switch (v.getId()) {
            case R.id.btn_send:
                sendCommad();
                break;
            // left_image is the navigation bar's left image, which serves as the back action here.
            case R.id.left_image:
                finish();
                break;
        }
    }

    /**
     * 发送命令指令
     */
    private void sendCommad() {
        if (mEtCommand.getText() == null || StringUtils.isEmpty(mEtCommand.getText().toString())) {
            ToastSingle.getInstance().showToast(this,"命令为空!");
            return;
        }
        // The check only vets characters, so odd-length input such as "ABC" passes here; any
        // exception the decoder throws is caught and shown as a toast.
        if (isHexData(mEtCommand.getText().toString())) {
            byte[] data;
            try {
                //将16进制字符串解析为字节数组
                data = HexUtil.decodeHex(mEtCommand.getText().toString().toCharArray());
            } catch (Exception e) {
                ToastSingle.getInstance().showToast(this, "命令不正确!");
                e.printStackTrace();
                return;
            }
            //发送命令指令，并有参数传递
            ViseBluetooth.getInstance().writeCharacteristic(mWriteCharacteristic, data, new ICharacteristicCallback() {
                @Override
                public void onSuccess(BluetoothGattCharacteristic characteristic) {
                    // The sent log takes the field's text when the write succeeds, one line per
                    // successful write.
                    mTvCmdSend.append("\n" + mEtCommand.getText().toString());
                }

                @Override
                public void onFailure(BleException exception) {
                    Logger.e("Send onFail!");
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

        // Null is rejected. An empty string would return true, but sendCommad filters empty input
        // before calling this.
        if (str == null)
            return false;

        char[] chars = str.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            // Only 0-9, A-F and a-f are allowed, so spaces, separators or a "0x" prefix make the
            // whole command invalid.
            if ((chars[i] >= '0' && chars[i] <= '9') || (chars[i] >= 'A' && chars[i] <= 'F') || (chars[i] >= 'a' && chars[i] <= 'f')) {
                continue;
            }
            return false;
        }
        return true;

    }

    @Subscribe(threadMode = ThreadMode.MAIN)  //事件在主线程中处理
    public void onEvent(CharacteristicIBleCallbackOnSuccess event) {
        BluetoothGattCharacteristic bluetoothGattCharacteristic = event.getBluetoothGattCharacteristic();//一直接到蓝牙传来的一段数据，一个字节为8位
        byte[] values = bluetoothGattCharacteristic.getValue();

        // Each notification adds one hex line, and the full history is re-rendered every time for
        // as long as the activity lives.
        mReceive += StringUtils.byteArrayToHexString(values) + "\n";
        mTvCmdReceive.setText(mReceive); //接收到数据后显示
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //注销掉注册在EventBus里的该参与者，注销后EventBus不会对其进行事件订阅的调用
        EventBus.getDefault().unregister(this);
    }
}
