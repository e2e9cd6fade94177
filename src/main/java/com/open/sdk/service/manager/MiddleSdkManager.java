package com.open.sdk.service.manager;

import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.open.sdk.service.IMiddleSdk;
import com.open.sdk.service.IOpenSdkService;

/**
 * 中层SDK 相关的操作
 * */

public class MiddleSdkManager {

    /**
     * Set when getInstance binds the service. Every public method below calls through it.
     */
    private static volatile IMiddleSdk mMiddleSdkService = null;
    /**
     * Name looked up in ServiceManager. Changing it after a successful bind has no effect,
     * because binding runs only until it succeeds.
     */
    public static String OPEN_SDK_SERVICE = "customOpenSdk";
    private static volatile MiddleSdkManager mMiddleSdkManager;
    private MiddleSdkManager() {

    }

    /**
     * Creates the single instance and binds the service in the same locked step. If the bind
     * fails, later calls try to bind again.
     */
    public static MiddleSdkManager getInstance() {
        if (mMiddleSdkManager == null || mMiddleSdkService == null) {
            synchronized (MiddleSdkManager.class) {
                if (mMiddleSdkService == null) {
                    bindMiddleSdkService();
                }
                if (mMiddleSdkManager == null) {
                    mMiddleSdkManager = new MiddleSdkManager();
                }
            }
        }
        return mMiddleSdkManager;
    }

    private static void bindMiddleSdkService() {
        // Every manager in this package looks up this same registered service and asks it for a
        // different sub-interface.
        IBinder binder = ServiceManager.getService(OPEN_SDK_SERVICE);
        try {
            // getMiddleSdk is itself a remote call, hence the RemoteException catch. If it throws,
            // the field stays null.
            mMiddleSdkService = IOpenSdkService.Stub.asInterface(binder).getMiddleSdk();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 用于接口测试
     */
    public int showTest(int test) {
        // Returned unchanged when the remote call throws.
        int res = 0;
        try {

            res = mMiddleSdkService.showTest(test);

        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }

    //================= 中层SDK：以下为 设置中的相关接口 Begin
    /**
     * 对 app 的 socket 连接进行控制
     * @param appName （传 空格“_ ”,则控制 socket下的所有功能）
     * @param enable 是否启用
     */
    public boolean setAppEnable(String appName, boolean enable) {
        // Stays false when the remote call throws, so a remote error reads the same as a false
        // reply.
        boolean res = false;
        try {
            res = mMiddleSdkService.setAppEnable(appName, enable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * 获取遥控器开关机锁的状态  value: false:解锁状态   value: true:锁机状态
     */
    public boolean isRemoteLockEnable() {
        // On RemoteException this returns false, which is also the unlocked value, so a remote
        // error reads as unlocked.
        boolean res = false;
        try {
            res = mMiddleSdkService.isRemoteLockEnable();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * 遥控器开关机锁  enable: false，解锁遥控器开关机
     * enable: true，锁定遥控器开关机 开机状态下仍然可以用遥控器开关机
     */
    public void setRemoteLockEnable(boolean enable) {
        // Remote errors are only logged. The caller gets no sign that the lock state did not
        // change.
        try {
            mMiddleSdkService.setRemoteLockEnable(enable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取按键锁（包括CH+/CH-以及遥控器的上下左右/锁键）
     * value: false:解锁状态   value: true:锁机状态
     */
    public boolean isKeyPadLockEnable() {
        // Same fallback: a remote error returns false, meaning unlocked.
        boolean res = false;
        try {
            res = mMiddleSdkService.isKeyPadLockEnable();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * 按键锁；设置锁定（包括CH+/CH-以及遥控器的上下左右/锁键）
     * enable: false，解锁遥控器上下左右
     * enable: true，锁定遥控器上下左右 锁定后，只能通过主机端解锁
     */
    public void setKeyPadLockEnable(boolean enable) {
        try {
            mMiddleSdkService.setKeyPadLockEnable(enable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取最大音量设置  value: false:解锁状态   value: true:锁机状态
     */
    public boolean isLimitMaxVolumeEnable() {
        // Same fallback: a remote error returns false.
        boolean res = false;
        try {
            res = mMiddleSdkService.isLimitMaxVolumeEnable();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * 最大音量设置  enable: false,  可调节最大音量设置
     * enable: true，锁定最大音量设置 只能通过adb配置文件来修改
     */
    public void setLimitMaxVolumeEnable(boolean enable) {
        try {
            mMiddleSdkService.setLimitMaxVolumeEnable(enable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取USB锁  value: false:解锁状态   value: true:锁机状态
     */
    public boolean isUsbPortsLockEnable() {
        boolean res = false;
        try {
            res = mMiddleSdkService.isUsbPortsLockEnable();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * usb锁 enable: false,  adb screencap等pc端控制的功能可用
     * enable: true，adb无效 只作为充电功能，拷贝功能无效
     */
    public void setUsbPortsLockEnable(boolean enable) {
        try {
            mMiddleSdkService.setUsbPortsLockEnable(enable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置8386定时开关机（保存在9350中）
     *
     * @param on，  true：开启定时开机
     *              false：关闭定时开机
     * @param hour，  开关机的小时
     * @param minutes，  开关机的分钟
     * @param seconds，  开关机的秒
     */
    public void set_8386_TimeOnOff(boolean on, int hour, int minutes, int seconds) {
        try {
            // Arguments are forwarded unchecked. Any range limit on hour, minutes or seconds is up
            // to the service.
            mMiddleSdkService.set_8386_TimeOnOff(on, hour, minutes, seconds);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置关闭8386定时开关机
     */
    public void cancle_8386_TimeOnOff() {
        try {
            // Counterpart of set_8386_TimeOnOff and takes no time arguments.
            mMiddleSdkService.cancle_8386_TimeOnOff();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取菜单锁值
     * value: false:解锁   value: true:锁定
     */
    public boolean isMenuLockEnable() {
        boolean res = false;
        try {
            res = mMiddleSdkService.isMenuLockEnable();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * 菜单锁
     * enable: false,  adb不配置菜单锁参数
     * enable: true，锁定菜单功能，连8386 mainActivity adb 配置影响
     */
    public void setMenuLock(boolean enable) {
        try {
            mMiddleSdkService.setMenuLock(enable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置9950平台定时开机（保存在RTC里面）
     *
     * @param date，  日期
     * @param time_t，  时间
     */
    public void set_9950_RTCBootTime(String date, int time_t) {
        try {
            // date and time_t are forwarded as given, without parsing here.
            mMiddleSdkService.set_9950_RTCBootTime(date, time_t);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 取消设置9950平台定时开机（保存在RTC里面）
     */
    public void cancel_9950_RTCBootTime() {
        try {
            mMiddleSdkService.cancel_9950_RTCBootTime();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * RTC关闭9950平台
     *
     * @param date，  日期
     * @param shutdownTime，  关机时间
     */
    public void set_9950_RTCShutdownTime(String date, String shutdownTime) {
        try {
            // Unlike the boot-time setter, the shutdown time is passed as a String rather than an
            // int.
            mMiddleSdkService.set_9950_RTCShutdownTime(date, shutdownTime);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取设置锁值
     * value: false:解锁   value: true:锁机
     */
    public boolean isSettingLockEnable() {
        // Same fallback: a remote error returns false, meaning unlocked.
        boolean res = false;
        try {
            res = mMiddleSdkService.isSettingLockEnable();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * 设置锁定
     * enable: false  构造权限前，允许访问设置
     * enable: true   构造权限前，禁止访问设置
     */
    public void setSettingLockEnable(boolean enable) {
        try {
            mMiddleSdkService.setSettingLockEnable(enable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取锁值
     * value: false:解锁   value: true:锁机
     */
    public boolean is_9950_TouchlockEnable() {
        boolean res = false;
        try {
            res = mMiddleSdkService.is_9950_TouchlockEnable();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * 设置锁定
     * enable: false  构造权限前，允许
     * enable: true   构造权限前，禁止
     */
    public void set_9950_TouchlockEnable(boolean enable) {
        try {
            mMiddleSdkService.set_9950_TouchlockEnable(enable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取8386锁值
     * value: false:解锁   value: true:锁机
     */
    public boolean is_8386_TouchlockEnable() {
        boolean res = false;
        try {
            res = mMiddleSdkService.is_8386_TouchlockEnable();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * 设置8386锁定
     * enable: false  构造权限前，允许
     * enable: true   构造权限前，禁止
     */
    public void set_8386_TouchlockEnable(boolean enable) {
        try {
            mMiddleSdkService.set_8386_TouchlockEnable(enable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    //================= 中层SDK：以上为 设置中的相关接口 END


}
