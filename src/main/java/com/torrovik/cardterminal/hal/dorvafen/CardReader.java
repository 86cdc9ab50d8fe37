/*
 * Drives the terminal's contact, contactless and magnetic readers behind BaseCardReader. enable
 * starts searches whose listeners stop all three searches on the first result and raise the
 * tapped, dipped or swiped flag. Callers poll those flags, then either read swiped tracks from a
 * static MagneticCardInfo or send APDUs with exchangeAPDU. exchangeAPDU picks the CPU card handler
 * for the reader that fired and powers the card on before the first exchange. disable clears the
 * flags, stops searching and powers the card off, so the next exchange powers on again.
 */
package com.torrovik.cardterminal.hal.dorvafen;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.torrovik.cardterminal.hal.BaseCardReader;
import com.torrovik.cardterminal.hal.exception.cardreader.CardReaderErrors;
import com.torrovik.cardterminal.hal.exception.cardreader.CardReaderException;
import com.torrovik.common.APDUCommand;
import com.torrovik.common.ApduLogEntry;
import com.torrovik.utils.logger.Logger;
import com.dorvafen.yapi.device.reader.icc.e_2;
import com.dorvafen.yapi.device.reader.mag.d_2;
import com.sdk.common.logics.common.staterouter.StateRouter;

public class CardReader implements BaseCardReader
{
    // Nombre de la clase actual para mostrarlo en los logs
    private static final String TAG = CardReader.class.getName();

    /**
     * Obtained from the same DeviceHelper call as rfReader with a different index; cardInside also
     * queries it directly.
     */
    com.dorvafen.yapi.device.reader.icc.b_2 icReader;

    com.dorvafen.yapi.device.reader.icc.b_2 rfReader;
    com.dorvafen.yapi.device.reader.mag.b_2 magReader;

    /**
     * Holds the handler from the last exchange and stays set after disable, so a later
     * exchangeAPDU with no flag raised reuses it.
     */
    private com.dorvafen.yapi.card.cpu.b_2 cpuCardHandler;

    private final d_2 magListener;
    private final e_2 rfListener;
    private final e_2 icListener;

    private static final String LOGIN = "00000000";
    /**
     * Static, so swiped tracks are shared by every CardReader instance; a track the listener
     * doesn't deliver keeps its earlier value until readMagneticCard clears it.
     */
    private static MagneticCardInfo magneticCardInfo = new MagneticCardInfo();

    /**
     * Volatile so a flag written in a listener callback is seen by the thread polling the getters
     * below.
     */
    volatile Boolean tapped = false;
    volatile Boolean dipped = false;
    volatile Boolean swiped = false;
    /**
     * Set after a successful power-on in exchangeAPDU and cleared only when powerOffCard succeeds;
     * while true, exchanges skip powering on.
     */
    Boolean handlerIsActive = false;

    public CardReader()
    {
        try
        {
            Context context = StateRouter.getInstance().getGlobalManager().c().getContext();

            icReader = DeviceHelper.getIccCardReader(1,context);
            rfReader = DeviceHelper.getIccCardReader(7,context);
            magReader = DeviceHelper.getMagCardReader(context);

            magReader.r(true);

            DeviceHelper.getDeviceService(context).a(new Bundle(), LOGIN);
        }
        catch (RemoteException e)
        {
            // Any RemoteException during setup aborts construction unchecked, before the listeners
            // are built.
            throw new RuntimeException(e);
        }

        magListener = new d_2.b_2()
                            {
                                @Override
                                public void onSearchResult (int retCode, com.dorvafen.yapi.device.reader.mag.a_2 magCardInfo)
                                        throws RemoteException
                                {
                                    // Each listener first stops all three searches, so the first
                                    // reader to report ends every search, even when its result
                                    // code is nonzero and no flag gets set.
                                    stopSearch();

                                    if (retCode == 0)
                                    {
                                        if (magCardInfo.f() != null)
                                        {
                                            // Tracks are converted with String.getBytes, which
                                            // uses the platform default charset.
                                            magneticCardInfo.setTrack1(magCardInfo.f().getBytes());
                                        }

                                        if (magCardInfo.h() != null)
                                        {
                                            magneticCardInfo.setTrack2(magCardInfo.h().getBytes());
                                        }

                                        if (magCardInfo.j() != null)
                                        {
                                            magneticCardInfo.setTrack3(magCardInfo.j().getBytes());
                                        }

                                        swiped = true;
                                    }
                                }
                            };

        rfListener = new e_2.b_2()
                            {
                                @Override
                                public void onSearchResult (int retCode, Bundle info)
                                        throws RemoteException
                                {
                                    stopSearch();

                                    if (retCode == 0)
                                    {
                                        // Only a result whose CardType is CPUCARD raises the flag;
                                        // other results still stop the searches.
                                        if ("CPUCARD".equals(info.getString("CardType")))
                                        {
                                            Logger.instance().v(TAG, "Card tapped");

                                            tapped = true;
                                        }
                                    }
                                }
                            };

        icListener = new e_2.b_2()
                            {
                                @Override
                                public void onSearchResult (int retCode, Bundle info)
                                        throws RemoteException
                                {
                                    stopSearch();

                                    if (retCode == 0)
                                    {
                                        if ("CPUCARD".equals(info.getString("CardType")))
                                        {
                                            Logger.instance().v(TAG, "Card dipped");

                                            dipped = true;
                                        }
                                    }
                                }
                            };

    }

    /**
     * Stops the readers in contact, contactless, magnetic order; if one throws, the readers after
     * it are not stopped.
     */
    private void stopSearch()
            throws RemoteException
    {
        icReader.c();
        rfReader.c();
        magReader.c();
    }

    private void disableFlags ()
    {
        tapped = false;
        dipped = false;
        swiped = false;
    }

    /**
     * Starts the requested searches in contactless, contact, magnetic order without clearing the
     * flags, so stale flags remain until disable. A RemoteException starting the contactless or
     * contact search returns early and skips the readers after it; a magnetic failure is only
     * logged.
     */
    @Override
    public void enable (boolean magnetic, boolean icc, boolean contactless)
            throws CardReaderException
    {
        // Contactless
        if(contactless)
        {
            try{
                rfReader.a(rfListener, 100, new String[]{"CPUCARD"});
            }catch (RemoteException e){
                Logger.instance().e(TAG,Log.getStackTraceString(e));
                return;
            }
        }

        // Contact
        if(icc)
        {
            try{
                icReader.a(icListener, 100, new String[]{"CPUCARD"});
            }catch (RemoteException e){
                Logger.instance().e(TAG,Log.getStackTraceString(e));
                return;
            }
        }

        if(magnetic)
        {
            try
            {
                magReader.a(magListener, 100, new Bundle());
            }
            catch (RemoteException e)
            {
                Logger.instance().e(TAG, Log.getStackTraceString(e));
            }
        }
    }

    @Override
    public void disable ()
    {
        try
        {
            // Flags are cleared before the searches are stopped. powerOffCard runs even if
            // stopSearch throws.
            disableFlags();
            stopSearch();
        }
        catch (RemoteException e)
        {
            Logger.instance().e(TAG,Log.getStackTraceString(e));
        }
        finally
        {
            powerOffCard();
        }
    }

    @Override
    public boolean magneticCardSwiped ()
    {
        return swiped;
    }

    @Override
    public boolean cardInserted ()
            throws CardReaderException
    {
        return dipped;
    }

    @Override
    public boolean ctlsCardTapped ()
            throws CardReaderException
    {
        return tapped;
    }

    /**
     * Unlike the flag getters, asks the contact reader directly; any failure, including a runtime
     * one, becomes ICC_CANNOT_RESET.
     */
    @Override
    public boolean cardInside ()
            throws CardReaderException
    {
        try
        {
            return icReader.c1();
        }
        catch (Exception ex)
        {
            throw new CardReaderException(CardReaderErrors.ICC_CANNOT_RESET);
        }
    }

    @Override
    public void readMagneticCard (MagneticCardInfo magneticCardInfo)
    {
        // The parameter shadows the static field, so reads through this come from the static
        // tracks, not the argument.
        magneticCardInfo.setTrack1(this.magneticCardInfo.getTrack1());
        magneticCardInfo.setTrack2(this.magneticCardInfo.getTrack2());
        magneticCardInfo.setTrack3(this.magneticCardInfo.getTrack3());
        this.magneticCardInfo.clear();
    }

    /**
     * Returns 0 without touching the card; powering on happens lazily in exchangeAPDU.
     */
    @Override
    public int resetICC ()
    {
        return 0;
    }

    @Override
    public int exchangeAPDU (APDUCommand cmd)
            throws CardReaderException
    {
        Logger.instance().d(TAG, cmd, new ApduLogEntry(true));

        Context context = StateRouter.getInstance().getGlobalManager().c().getContext();
        int ret;

        try
        {
            // When both flags are set the contactless reader wins, being assigned last; with
            // neither set the handler from an earlier exchange is kept.
            if(dipped)
            {
                cpuCardHandler = DeviceHelper.getCpuCardHandler(icReader, context);
            }
            if(tapped)
            {
                cpuCardHandler = DeviceHelper.getCpuCardHandler(rfReader, context);
            }

            // Fails without exchanging anything when no card has been detected since
            // construction.
            if ( cpuCardHandler == null )
            {
                Logger.instance().v(TAG,"cpuCardHandler == null");
                throw new CardReaderException(CardReaderErrors.APDU_ERROR);
            }

            if(!handlerIsActive)
            {
                // Powers on with a fresh 16-byte buffer only on the first exchange since the last
                // successful powerOffCard; a result of 0 counts as failure.
                if (cpuCardHandler.b(new byte[16]) == 0)
                {
                    Logger.instance().v(TAG, "Power On Fail");
                    throw new CardReaderException(CardReaderErrors.APDU_ERROR);
                } else
                    handlerIsActive = true;
            }

            com.dorvafen.yapi.card.cpu.a_2 apdu = new com.dorvafen.yapi.card.cpu.a_2();

            apdu.c( cmd.getP1() ) ;
            apdu.d( cmd.getP2() ) ;
            apdu.b( cmd.getLc() ) ;
            // Le 255 is passed as 0 and any other Le unchanged, so Le 16 goes out as 16.
            apdu.c( (cmd.getLe() == 255) ? 0 : cmd.getLe() ) ;

            apdu.b( cmd.getIns() );
            apdu.a( cmd.getCla() );

            // Input longer than the target array makes arraycopy throw here, and the call ends as
            // APDU_ERROR through the catch below.
            System.arraycopy(cmd.getDataIn(), 0, apdu.b(), 0, cmd.getDataIn().length);

            ret = cpuCardHandler.a(apdu);

            // Response fields are copied into cmd before ret is checked, so the caller's command
            // holds the status words even when the exchange then fails.
            cmd.setLc(apdu.f());
            cmd.setLe(apdu.g());
            cmd.setSwa(apdu.j());
            cmd.setSwb(apdu.k());
            cmd.setDataOutLen(apdu.d());

            // If getDataOut is shorter than the length copied, arraycopy throws and the call ends
            // as APDU_ERROR.
            System.arraycopy(apdu.c(),0,cmd.getDataOut(), 0, Math.min( cmd.getDataOutLen(), apdu.d() ) );

            Logger.instance().d(TAG, cmd, new ApduLogEntry(false));

            // Success returns 0. Failures show in the log and as APDU_ERROR.
            if(ret != 0)
            {
                Logger.instance().v(TAG,"Exchange Fail!");
                throw new CardReaderException(CardReaderErrors.APDU_ERROR);
            }

            return 0;
        }
        catch (Exception e)
        {
            // This catch also receives the CardReaderExceptions thrown above, replacing each with
            // a fresh APDU_ERROR, so a nonzero ret logs Exchange Fail! twice.
            e.printStackTrace();
            Logger.instance().v(TAG,"Exchange Fail!");

            throw new CardReaderException(CardReaderErrors.APDU_ERROR);
        }
    }

    @Override
    public void powerOffCard ()
    {
        try
        {
            // With no handler yet this throws NullPointerException, which is swallowed;
            // handlerIsActive is cleared only when this call returns normally.
            cpuCardHandler.v();
            handlerIsActive = false;
        }
        catch (Exception ex)
        {
            // failures while powering off are ignored
        }
    }

    @Override
    public boolean isEnableContactlessReader(Context context) {return false;}

    @Override
    public void logApdu (APDUCommand cmd, boolean isSent)
    {
        // Writes the same log entry exchangeAPDU writes, with isSent true for an outgoing command
        // and false for a response.
        Logger.instance().d(TAG, cmd, new ApduLogEntry(isSent));
    }
}
