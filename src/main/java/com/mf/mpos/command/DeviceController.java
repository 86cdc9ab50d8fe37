/*
 * Declares the operations a device controller offers: sending text or a pair of strings, lifecycle
 * steps from init and open through pause, resume, reset, finish and release, and a CommandResult
 * listener plus an onError callback for reporting outcomes.
 */
package com.mf.mpos.command;

/**
 * 设备控制接口
 * 
 */
public abstract interface DeviceController
{
  public abstract void sendText(String text);
  
  public abstract void init();
  
  public abstract void sendPair(String first, String second);
  
  public abstract void open();
  
  public abstract void close();
  
  public abstract void reset();
  
  public abstract void finish();
  
  public abstract void flush();
  
  public abstract void pause();
  
  public abstract void resume();
  
  public abstract void release();
  
  public abstract void setListener(CommandResult listener);
  
  public abstract void onError(int code, String message);
  
  public abstract void start();
  
  public abstract void stop();
  
  public abstract void cancel();
}
