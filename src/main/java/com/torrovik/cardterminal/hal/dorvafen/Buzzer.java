/*
 * Wraps the device beeper behind BaseBuzzer: the constructor fetches it once through DeviceHelper
 * using the global context, and the two beep methods pass it code 1 or code 2, swallowing remote
 * failures.
 */
package com.torrovik.cardterminal.hal.dorvafen;

import android.os.RemoteException;

import com.torrovik.cardterminal.hal.BaseBuzzer;
import com.dorvafen.yapi.device.beeper.b_2;
import com.sdk.common.logics.common.staterouter.StateRouter;

public class Buzzer implements BaseBuzzer
{
    b_2 beeper;

    public Buzzer()
    {
        try
        {
            beeper = DeviceHelper.getBeeper(StateRouter.getInstance().getGlobalManager().c().getContext());
        }
        catch (RemoteException e)
        {
            // A RemoteException while fetching the beeper is rethrown unchecked, so construction
            // fails instead of leaving beeper null for the beep methods.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void beepSuccess ()
    {
        try
        {
            beeper.b(1);
        }
        catch (RemoteException e)
        {
            // a failed beep is ignored
        }
    }

    @Override
    public void beepError ()
    {
        try
        {
            beeper.b(2);
        }
        catch (RemoteException e)
        {
            // a failed beep is ignored
        }
    }
}
