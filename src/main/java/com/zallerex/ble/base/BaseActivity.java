/*
 * Base Activity that runs a fixed setup sequence from onCreate and shows every screen edge to
 * edge. Subclasses supply the layout and override the empty IActivity and IRegister hooks they
 * need. Only initPre runs before the content view exists. The layout sits inside a
 * ProtectionLayout that colors the top and bottom bar areas, and its padding grows by the
 * system-bar and cutout insets.
 */
package com.zallerex.ble.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.view.insets.ColorProtection;
import androidx.core.view.insets.Protection;
import androidx.core.view.insets.ProtectionLayout;

import com.zallerex.ble.R;
import com.zallerex.ble.util.KeyBoardUtil;

import java.util.Arrays;
import java.util.List;

public abstract class BaseActivity extends AppCompatActivity implements IRegister, IActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(savedInstanceState);
    }

    /**
     * 创建宿主Activity时的初始化函数
     */
    private void init(Bundle savedInstanceState) {
        initPre();
        // Added to BaseActivityStack before the view is built; onDestroy passes this same instance
        // to finishActivity.
        BaseActivityStack.getInstance().addActivity(this);
        setProtectedContentView(getLayoutResId());
        // initData, initAdapter, initView and setListener all run after the content view is set,
        // so findView works inside them.
        initData();
        initAdapter();
        initView(savedInstanceState);
        setListener();
        register();
    }

    private void setProtectedContentView(int layoutResId) {
        // Content now draws under the status and navigation bars, which is why the inset listener
        // below has to pad it.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        ProtectionLayout protectionLayout = new ProtectionLayout(this);
        protectionLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        List<Protection> protections = Arrays.asList(
                new ColorProtection(WindowInsetsCompat.Side.TOP,
                        ContextCompat.getColor(this, R.color.colorPrimaryDark)),
                new ColorProtection(WindowInsetsCompat.Side.BOTTOM,
                        ContextCompat.getColor(this, R.color.white)));
        protectionLayout.setProtections(protections);

        // Inflating against protectionLayout without attaching lets the layout's XML attributes
        // resolve; addView then sizes it to fill the wrapper.
        View contentView = LayoutInflater.from(this)
                .inflate(layoutResId, protectionLayout, false);
        protectionLayout.addView(contentView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        super.setContentView(protectionLayout);

        // Preserve each layout's declared padding and apply system-bar insets on top.
        int baseLeft = contentView.getPaddingLeft();
        int baseTop = contentView.getPaddingTop();
        int baseRight = contentView.getPaddingRight();
        int baseBottom = contentView.getPaddingBottom();
        // The base padding is read once, so each inset pass adds to the declared value rather than
        // to the last result: a top padding of 8 with a 24 status bar gives 32 on every pass, not
        // 56 on the second.
        ViewCompat.setOnApplyWindowInsetsListener(contentView, (view, insets) -> {
            Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            view.setPadding(
                    baseLeft + systemInsets.left,
                    baseTop + systemInsets.top,
                    baseRight + systemInsets.right,
                    baseBottom + systemInsets.bottom);
            // Returned unconsumed so the layout's children still receive the same insets.
            return insets;
        });
        // Asks for an inset pass now so the padding is applied without waiting for the next system
        // change.
        ViewCompat.requestApplyInsets(contentView);

        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
                getWindow(), getWindow().getDecorView());
        // Light status-bar appearance is off, so its icons stay light over the dark top color;
        // navigation bars get dark icons over the white bottom color.
        controller.setAppearanceLightStatusBars(false);
        controller.setAppearanceLightNavigationBars(true);
    }

    @Override
    public void initPre() {

    }

    @Override
    public void initData() {

    }

    @Override
    public void initAdapter() {

    }

    @Override
    public void initView(Bundle savedInstanceState) {

    }

    @Override
    public void setListener() {

    }

    @Override
    public void register() {

    }

    @Override
    public void unRegister() {

    }


    /**
     * The return type is inferred from the assignment target, so a wrong target type fails with
     * ClassCastException where the result is assigned.
     */
    protected <T extends View> T findView(int res) {
        return findViewById(res);
    }

    @Override
    public void finish() {
        KeyBoardUtil.hide(getWindow().getDecorView());
        super.finish();
    }

    @Override
    protected void onDestroy() {
        unRegister();
        super.onDestroy();
        BaseActivityStack.getInstance().finishActivity(this);
    }
}
