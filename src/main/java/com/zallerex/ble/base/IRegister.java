/*
 * Paired setup and teardown hooks, which BaseActivity calls from onCreate and onDestroy.
 */
package com.zallerex.ble.base;

public interface IRegister {
   void register();

   void unRegister();
}
