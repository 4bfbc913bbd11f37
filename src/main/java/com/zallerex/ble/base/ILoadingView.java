/*
 * Callbacks for showing, ending and reporting the outcome of a progress dialog.
 */
package com.zallerex.ble.base;

public interface ILoadingView {

    void showLoading(BaseProgressActivity.SweetProcessBuilder processBuilder);

    void hideLoading();

    void overtime();

    void cancel();

    void error();

}
