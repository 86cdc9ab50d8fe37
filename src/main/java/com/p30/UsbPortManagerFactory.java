/*
 * Replaces any earlier USB serial manager with a new one that treats two vendor/product pairs as
 * CDC-ACM devices, plugs it into ExComm as the RS232 transport, and opens the requested port. The
 * transport callbacks read the shared static manager each time they run, so after a later open
 * they talk to the new manager.
 */
package com.p30;

import android.content.Context;
import android.util.Pair;

import com.torrovik.cardterminal.hal.BasePinPad;
import com.torrovik.utils.logger.Logger;
import com.ex.trans.api.ExComm;
import com.ex.utils.ByteUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class UsbPortManagerFactory
{

    private static UsbSerialPortManager manager;
    private static final String TAG = "UsbPortManagerFactory";


    public static void open(int portIndex, Context context, BasePinPad.OpenPortCallback callback) throws Exception
    {
        Map<Pair<Integer, Integer>, UsbSerialPortManager.DriverType> customTable;
        customTable = new LinkedHashMap<Pair<Integer, Integer>, UsbSerialPortManager.DriverType>();
        // Keys are (vendor ID, product ID) pairs, and the LinkedHashMap keeps insertion order when
        // the manager copies them into its probe table.
        customTable.put(Pair.create(0x0103, 0x6061), UsbSerialPortManager.DriverType.CdcAcm);
        customTable.put(Pair.create(0x0D28, 0xCCDD), UsbSerialPortManager.DriverType.CdcAcm);
        if (manager != null) {
            try {
                manager.dispose();
            } catch (IllegalArgumentException e) {
                // its receiver went with the context (an activity gone since) it was registered on
                Logger.instance().e(TAG, "dispose: " + e.getMessage());
            }
        }
        manager = new UsbSerialPortManager(context, customTable);
        ExComm.setRs232Oper(new ExComm.IRs232Oper()
        {
            @Override
            public int b(byte[] bytes, int count)
            {
                byte[] data=new byte[count];
                ByteUtils.memcpy(data,bytes,count);
                // Returns the manager's status, 0 on success or a negative code, not a byte count.
                int hr=manager.write(data,count);
                Logger.instance().e(TAG, "portSends:" + HexDump.toHexString(data, 0, count));
                return hr;
            }

            @Override
            public int a(byte[] bytes, int count)
            {
                // Reads into a scratch buffer and copies out only the bytes actually received;
                // zero or negative results from the manager are passed back unchanged.
                byte[] data=new byte[count];
                int len=manager.read(data,count);
                if (len>0){
                    ByteUtils.memcpy(bytes,data,len);
                    Logger.instance().e(TAG, "portRecvs:" + HexDump.toHexString(bytes, 0, len));
                    return len;
                }
                return len;
            }

            @Override
            public int a(int i, int j, int k, int l)
            {
                return 0;
            }
        });

        manager.open(portIndex, callback);

    }

    public static UsbSerialPortManager getManager()
    {
        return manager;
    }
}
