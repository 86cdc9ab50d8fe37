package com.torrovik.cardterminal.hal;

public class PreferencesConstants {
    /** The serial port that the DUKPT key loader is attached to. */
    public static final String SETTING_DUKPT_PORT = "SETTING_DUKPT_PORT";
}
