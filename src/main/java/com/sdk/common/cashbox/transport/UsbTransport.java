/*
 * Reads requests from a USB serial port, hands each one to the transport's handler and writes any
 * answer back to the same port. run opens the serial port with values converted from the
 * ComUsbSettings, then repeatedly reads chunks until one ends in a zero byte. It joins the chunks
 * into one string, cuts it at the first zero character and submits each non-empty request to a
 * cached thread pool. stop clears the running flag and closes the serial port, so the loop exits
 * at its next flag check.
 */
package com.sdk.common.cashbox.transport;

import android.util.Log;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.BaseSerial;
import com.torrovik.cardterminal.hal.exception.serial.SerialHardwareException;
import com.torrovik.cardterminal.hal.exception.serial.SerialInvalidParamsException;
import com.torrovik.cardterminal.hal.exception.serial.SerialOpenException;
import com.torrovik.cardterminal.hal.exception.serial.SerialTimeoutException;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.CashboxSettings;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implementation of message transport for USB.
 */

public class UsbTransport extends MessageTransport<String, byte[]> {
    private static final String logTag = "com.sdk.common.cashbox.transport.g";

    /**
     * Starts true, so run reads as soon as it is called; stop sets it false and nothing here sets
     * it back.
     */
    private AtomicBoolean running = new AtomicBoolean(true);
    private CashboxSettings.ComUsbSettings settings;

    public UsbTransport(final CashboxSettings.ComUsbSettings settings) {
    	Logger.instance().i(logTag, "UsbTransport constructor");	
        this.settings = settings;
    }
    
    private void configureSerial() throws SerialInvalidParamsException, SerialOpenException, SerialHardwareException {
    	final CashboxSettings.ComUsbSettings.StopBitsOption sbo = settings.getStopBits();
    	// Defaults to one stop bit; the switch only maps _1 and _2.
    	int sb = 1;
    	
    	switch(sbo) {
    	case _1:
    		sb = 1;
    		break;
    	case _2:
    		sb = 2;
    		break;
    	    }
    	
    	// The baud rate is configured as a hexadecimal string, so "2580" parses to 9600.
    	final BaseSerial.BaudRate baudRate = BaseSerial.BaudRate.fromIntValue(Integer.parseInt(settings.getBaudRate(), 16));
    	final BaseSerial.DataBits dataBits = BaseSerial.DataBits.fromIntValue(settings.getDataBits());
    	final BaseSerial.Parity parity = BaseSerial.Parity.fromIntValue(settings.getParity().getValue());
    	final BaseSerial.StopBits stopBits = BaseSerial.StopBits.fromIntValue(sb);
    			
    	// Any open failure propagates out of run, which logs it and returns without reading.
    	AbstractTerminal.getInstance().getSerial().open(baudRate, dataBits, parity, stopBits, new BaseSerial.Port(BaseSerial.PortType.USB, "/dev/ttyUSB", settings.getPortNumber()));
    }
    
    @Override
    public void run() {
        try {
            final ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
	    
	    configureSerial();

            readLoop:
            while (running.get()) {
                final StringBuilder builderA = new StringBuilder();
                byte[] bytes;
		
                do {
			    bytes = new byte[0];
			    
			    try {
				if (!running.get()) {
				    break;
				}
				
				// Each read waits up to 1000 for at most 1024 bytes and stops early once the last
				// byte received is zero, the request terminator.
				bytes = AbstractTerminal.getInstance().getSerial().read(1000, 1024, new BaseSerial.Terminator() {
				    @Override
				    public boolean terminate(byte[] data) {
				        if(data != null && data.length > 0 && data[data.length - 1] == 0) {
					    return true;
					}
				        
				        return false;
				    }
				});
			     }catch (final SerialTimeoutException e) {
				 // data read before the timeout is discarded
				 continue readLoop;
			    }
				
				// An empty read leaves the chunk loop before the condition indexes the last byte
				// of an empty array.
				if (bytes.length == 0) {
				    break;
				}
			    
                        // trim strips the zero bytes at both ends, so the cut below only applies
                        // to a zero left inside the text.
                        builderA.append(new String(bytes).trim());
			
                } while (bytes[bytes.length - 1] != 0);
		        
                final int index = (builderA.toString()).indexOf((char) 0);
                final String request = index == -1 ? builderA.toString() : builderA.toString().substring(0, index);
		
                if (!builderA.toString().isEmpty()) {
		    	// Handling runs off the read thread, so reading continues while earlier requests
		    	// are still being answered.
		    	executor.submit(() -> {
			    final byte[] answer = getHandler().handle(request);

	                    if (answer != null) {
	                    	AbstractTerminal.getInstance().getSerial().write(answer);
	                    	Logger.instance().d(logTag, "OUT <<<" + new String(answer, StandardCharsets.UTF_8));
	                    }
			    
			    return null;
                    });
                }
            }
        } catch (Exception e) {
            Logger.instance().e(logTag, Log.getStackTraceString(e));
        }
    }

    @Override
    public void stop() {
        running.set(false);

        try {
            AbstractTerminal.getInstance().getSerial().close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
