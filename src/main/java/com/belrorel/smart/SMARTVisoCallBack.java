/*
 * Singleton receiver for calls that the remote board service makes back into this process. The
 * enable flag is republished to onEnableVisoAgent observers as a Boolean, and the two string lists
 * are handed straight to OEMManager.
 */
package com.belrorel.smart;

import android.os.RemoteException;

import java.util.List;

import oemsrc.OEMManager;

import org.bellalia.common.tools.android.UscCommonObservable;

public class SMARTVisoCallBack extends ISMARTVisoCallBack.Stub {
    /**
     * Observers receive a Boolean argument each time enableVisoAgent is called.
     */
    public UscCommonObservable onEnableVisoAgent = new UscCommonObservable();

    private SMARTVisoCallBack() {
    }

    /**
     * The instance is created when Holder is first initialized, which happens once, on the first
     * call to get.
     */
    public static SMARTVisoCallBack get() {
        return Holder.INSTANCE;
    }

    @Override // com.belrorel.smart.ISMARTVisoCallBack
    public void enableVisoAgent(boolean enable) throws RemoteException {
        this.onEnableVisoAgent.notifyObservers(Boolean.valueOf(enable));
    }

    @Override // com.belrorel.smart.ISMARTVisoCallBack
    public void setAllowedOpsList(List<String> allowedOpsList) throws RemoteException {
        OEMManager.get().setAllowedOpsList(allowedOpsList);
    }

    @Override // com.belrorel.smart.ISMARTVisoCallBack
    public void setDelegatedCommandsList(List<String> delegatedCommandsList) throws RemoteException {
        OEMManager.get().setDelegatedCommandsList(delegatedCommandsList);
    }

    public static class Holder {
        static final SMARTVisoCallBack INSTANCE = new SMARTVisoCallBack();
    }
}
