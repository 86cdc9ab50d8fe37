/*
 * Holds a device's function type together with a mode byte, set either through the two-argument
 * constructor or through the setters.
 */
package com.mf.mpos.command;

import com.mf.mpos.pub.PosConstants;

/**
 * 设备配置信息
 * 
 */
public class DeviceConfig
{
  private PosConstants.FunctionType state;
  /**
   * Mode starts at 6 whenever the no-argument constructor is used.
   */
  private byte mode = 6;
  
  public PosConstants.FunctionType getState()
  {
    return this.state;
  }
  
  public void setState(PosConstants.FunctionType state)
  {
    this.state = state;
  }
  
  public byte getMode()
  {
    return this.mode;
  }
  
  public void setMode(byte mode)
  {
    this.mode = mode;
  }
  
  public DeviceConfig() {}
  
  public DeviceConfig(PosConstants.FunctionType state, byte mode)
  {
    this.state = state;
    this.mode = mode;
  }
}
