/*
 * Serial wraps the Ddi driver's com port calls: initPort records the port number, and initOpen
 * must follow to open it with the given line settings. After that the opened flag gates close,
 * write and read. read polls the driver every POLL_MS until its length, terminator or deadline
 * condition is met, collecting the chunks in one stream. The two shorter read overloads pass no
 * terminator, and the single-argument one also passes no expected length.
 */
package com.torrovik.cardterminal.hal.n5;

import android.content.Context;

import com.torrovik.cardterminal.hal.BaseSerial;
import com.torrovik.cardterminal.hal.exception.serial.SerialCloseException;
import com.torrovik.cardterminal.hal.exception.serial.SerialDataReadException;
import com.torrovik.cardterminal.hal.exception.serial.SerialDataWriteException;
import com.torrovik.cardterminal.hal.exception.serial.SerialInvalidParamsException;
import com.torrovik.cardterminal.hal.exception.serial.SerialNotOpenedException;
import com.torrovik.cardterminal.hal.exception.serial.SerialOpenException;
import com.torrovik.cardterminal.hal.exception.serial.SerialTimeoutException;
import com.xinguodu.ddiinterface.Ddi;
import com.xinguodu.ddiinterface.struct.ComAttr;

import java.io.ByteArrayOutputStream;

/**
 * Serial port of the N5 driver. The port number comes from the Port given to open; the driver
 * handle is that number.
 */
public class Serial extends BaseSerial
{
  private static final int POLL_MS = 20;

  /**
   * Stays -1 until initPort runs, and initOpen rejects that value as invalid.
   */
  private int portNumber = -1;
  private boolean opened;

  /** The context is not needed by the driver's ports. */
  public Serial(Context context)
  {
  }

  @Override
  public void initPort(Port port)
  {
    portNumber = port.number;
  }

  @Override
  public void initOpen(BaudRate baudRate, DataBits dataBits, Parity parity, StopBits stopBits)
      throws SerialOpenException, SerialInvalidParamsException
  {
    if (portNumber < 0 || baudRate == null || dataBits == null || parity == null || stopBits == null)
      throw new SerialInvalidParamsException();
    ComAttr attr = new ComAttr();
    attr.setBaudRate(baudRate.getValue());
    attr.setDataBits(dataBits.getValue());
    attr.setParity(parity.getValue());
    attr.setStopBits(stopBits.getValue());
    if (Ddi.openCom(portNumber, attr) != 0)
      throw new SerialOpenException();
    opened = true;
  }

  @Override
  public void close() throws SerialNotOpenedException, SerialCloseException
  {
    if (!opened)
      throw new SerialNotOpenedException();
    // Cleared before the driver call, so even a failed close leaves the object closed, and a
    // second close throws SerialNotOpenedException.
    opened = false;
    if (Ddi.ddi_com_close(portNumber) != 0)
      throw new SerialCloseException();
  }

  @Override
  public void write(byte[] data) throws SerialNotOpenedException, SerialInvalidParamsException, SerialDataWriteException
  {
    if (!opened)
      throw new SerialNotOpenedException();
    if (data == null)
      throw new SerialInvalidParamsException();
    // A short write counts as a failure; nothing is retried.
    if (Ddi.ddi_com_write(portNumber, data, data.length) != data.length)
      throw new SerialDataWriteException();
  }

  /**
   * Reads until expectedLength bytes arrived (0: any), the terminator accepts the data, or the
   * timeout (ms) passes; a timeout with no data throws SerialTimeoutException.
   */
  @Override
  public byte[] read(int timeout, int expectedLength, Terminator terminator)
      throws SerialNotOpenedException, SerialInvalidParamsException, SerialDataReadException, SerialTimeoutException
  {
    if (!opened)
      throw new SerialNotOpenedException();
    if (timeout < 0 || expectedLength < 0)
      throw new SerialInvalidParamsException();
    ByteArrayOutputStream received = new ByteArrayOutputStream();
    byte[] buffer = new byte[512];
    // With timeout 0 the loop still reads once, then returns whatever came or throws the timeout.
    long deadline = System.currentTimeMillis() + timeout;
    while (true)
    {
      // Never asks for more than is still missing: with expectedLength 600 and 512 already
      // received, want is 88.
      int want = expectedLength > 0 ? Math.min(buffer.length, expectedLength - received.size()) : buffer.length;
      int n = Ddi.ddi_com_read(portNumber, buffer, want);
      if (n < 0)
        throw new SerialDataReadException();
      received.write(buffer, 0, n);
      byte[] data = received.toByteArray();
      boolean done = expectedLength > 0 ? data.length >= expectedLength : data.length > 0;
      if (terminator != null)
        done = (expectedLength > 0 && done) || terminator.terminate(data);
      if (done)
        return data;
      if (System.currentTimeMillis() >= deadline)
      {
        // Partial data at the deadline is returned rather than thrown.
        if (data.length == 0)
          throw new SerialTimeoutException();
        return data;
      }
      try
      {
        Thread.sleep(POLL_MS);
      }
      catch (InterruptedException e)
      {
        // Restores the interrupt flag that catching the exception cleared, then reports a read
        // failure.
        Thread.currentThread().interrupt();
        throw new SerialDataReadException();
      }
    }
  }

  @Override
  public byte[] read(int timeout, int expectedLength)
      throws SerialNotOpenedException, SerialInvalidParamsException, SerialDataReadException, SerialTimeoutException
  {
    return read(timeout, expectedLength, null);
  }

  @Override
  public byte[] read(int timeout)
      throws SerialNotOpenedException, SerialInvalidParamsException, SerialDataReadException, SerialTimeoutException
  {
    return read(timeout, 0, null);
  }
}
