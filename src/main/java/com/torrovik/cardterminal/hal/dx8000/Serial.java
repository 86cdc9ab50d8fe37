/*
 * Implements BaseSerial over a USerialPort obtained from DeviceHelper. initPort chooses the port
 * by type and initOpen opens and configures it. write, read and close then act on that port, so
 * initPort must come first. read polls the port in a loop, collecting chunks until a terminator
 * accepts the data, enough bytes arrive or the time limit passes.
 */
package com.torrovik.cardterminal.hal.dx8000;

import android.os.RemoteException;
import android.os.SystemClock;

import com.torrovik.cardterminal.hal.BaseSerial;
import com.torrovik.cardterminal.hal.exception.serial.SerialCloseException;
import com.torrovik.cardterminal.hal.exception.serial.SerialDataReadException;
import com.torrovik.cardterminal.hal.exception.serial.SerialDataWriteException;
import com.torrovik.cardterminal.hal.exception.serial.SerialHardwareException;
import com.torrovik.cardterminal.hal.exception.serial.SerialInvalidParamsException;
import com.torrovik.cardterminal.hal.exception.serial.SerialOpenException;
import com.torrovik.cardterminal.hal.exception.serial.SerialTimeoutException;
import com.usdk.apiservice.aidl.data.BytesValue;
import com.usdk.apiservice.aidl.serialport.USerialPort;

import java.io.ByteArrayOutputStream;

public class Serial extends BaseSerial
{


    /**
     * Null until initPort picks a USB or RS232 port; initOpen reports a hardware error while it is
     * null.
     */
    private USerialPort serialPort;

    /**
     * A negative timeout never expires. Otherwise 20 ms of slack is allowed, so a 1000 ms timeout
     * ends only once more than 1020 ms have passed.
     */
    private boolean isTimeout(long startTime, int timeout)
    {
        if (timeout < 0)
        {
            return false;
        }
        return (((System.currentTimeMillis() - startTime) > (timeout + 20)));
    }

    @Override
    public void close() throws SerialCloseException
    {
        try
        {
            int status = serialPort.close();
            if (status != 0)
            {
                throw new SerialCloseException();
            }
        }
        catch (RemoteException re)
        {
            throw new SerialCloseException();
        }
    }

    @Override
    public void write(byte[] bytes) throws SerialInvalidParamsException, SerialDataWriteException
    {
        if (bytes != null)
        {
            try
            {
                // Each write waits up to 5000 on the port. A negative result, and any exception
                // including the one thrown for it, becomes a new SerialDataWriteException.
                int result = serialPort.write(bytes, 5000);
                if (result < 0)
                {
                    throw new SerialDataWriteException();
                }
            }
            catch (Exception e)
            {
                throw new SerialDataWriteException();
            }
        }
        else
        {
            throw new SerialInvalidParamsException();
        }
    }

    @Override
    public byte[] read(int timeout, int dataLength, Terminator terminator) throws SerialInvalidParamsException, SerialDataReadException, SerialTimeoutException, SerialHardwareException, SerialOpenException
    {
        // Negative timeouts are rejected, so read never waits without limit. Even with timeout 0
        // the loop body runs once, because the elapsed time starts below the 20 ms slack.
        if (timeout >= 0)
        {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            int read = 0;
            long startTime = System.currentTimeMillis();
            while (!isTimeout(startTime, timeout))
            {
                BytesValue value = new BytesValue();
                try
                {
                    // Each pass asks for the full dataLength, not the remainder, and hands the
                    // whole timeout to the port.
                    serialPort.readData(dataLength, value, timeout);
                }
                catch (RemoteException e)
                {
                    throw new SerialDataReadException();
                }
                int readResult = 0;
                if (value.getData() != null && value.getData().length > 0)
                {
                    readResult = value.getData().length;
                    stream.write(value.getData(), 0, readResult);
                }
                read += readResult;
                // The terminator sees all bytes gathered so far. For example, with dataLength 10,
                // chunks of 4 and 6 bytes return all 10 on the second pass.
                if ((terminator != null && terminator.terminate(stream.toByteArray())) || read >= dataLength)
                {
                    return stream.toByteArray();
                }
                SystemClock.sleep(100);
            }
            throw new SerialTimeoutException();
        }
        else
        {
            throw new SerialInvalidParamsException();
        }
    }

    @Override
    public byte[] read(int timeout, int dataLength) throws SerialInvalidParamsException, SerialDataReadException, SerialTimeoutException, SerialHardwareException, SerialOpenException
    {
        return read(timeout, dataLength, null);
    }

    @Override
    public byte[] read(int timeout) throws SerialInvalidParamsException, SerialDataReadException, SerialTimeoutException, SerialHardwareException, SerialOpenException
    {
        // Without a given length, up to 1024 bytes are awaited.
        return read(timeout, 1024, null);
    }

    @Override
    public void initPort(final Port port)
    {
        // Any other port type leaves serialPort unchanged.
        switch (port.type)
        {
            case USB:
            {
                serialPort = DeviceHelper.me().getSerialPort("USBD");
            }
            break;
            case RS232:
            {
                serialPort = DeviceHelper.me().getSerialPort("BASECOM0");
            }
            break;
        }
    }

    @Override
    public void initOpen(BaudRate baudRate, DataBits dataBits, Parity parity, StopBits stopBits) throws SerialOpenException, SerialInvalidParamsException, SerialHardwareException
    {
        try
        {
            if (serialPort != null)
            {
                int openStatus = serialPort.open();
                if (openStatus == 0)
                {
                    // A failed open gives SerialOpenException. A failed init, or a RemoteException
                    // from either call, gives SerialInvalidParamsException.
                    int initStatus = serialPort.init(baudRate.getValue(), parity.getValue(), dataBits.getValue());
                    if (initStatus != 0)
                    {
                        throw new SerialInvalidParamsException();
                    }
                }
                else
                {
                    throw new SerialOpenException();
                }
            }
            else
            {
                throw new SerialHardwareException();
            }
        }
        catch (RemoteException re)
        {
            throw new SerialInvalidParamsException();
        }
    }

}
