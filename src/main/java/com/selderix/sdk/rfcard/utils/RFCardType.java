/*
 * Maps contactless card identification bytes to the numeric card type codes defined here. The
 * single-byte overload tests only the ISO 14443-4 bit of the SAK. The four-argument overload packs
 * SAK and ATQA into one int and matches it against known SAK/ATQA pairs in up to three passes:
 * first with the ATQA's high nibble masked, then unmasked, and finally by falling back on the
 * typeByte marker. The private SAK and ATQA tables serve as the switch case labels.
 */
package com.selderix.sdk.rfcard.utils;

import android.util.Log;

import com.selderix.file.logfile;

public class RFCardType {
	
	
	/* SAK byte
	    Bit 6 indicates if the PICC supports ISO14443-4
	    0x00 - sak of MF_UL and MF_ULC
	    0x08 - sak of MF-CLASSIC-1K and MF-PLUS-2K-SL1
	    0x09 - MF-MINI
	    0x10 - sak of MF-PLUS-2K-SL2
	    0x11 - sak of MF-PLUS-4K-SL2
	    0x18 - sak of MF-CLASSIC-4K and MF-PLUS-4K-SL1
	    0x20 - sak of MF-PLUS-SL3 and MF-DESFIRE
	    0x28 - sak of JCOP
	*/

    private static final int sak_ul                          = 0x00;
    /**
     * Several SAK values repeat (0x08, 0x18, 0x20), and the ATQA half of each case label is what
     * keeps the combined switch keys distinct, as Java requires.
     */
    private static final int sak_ulc                         = 0x00;
    private static final int sak_mini                        = 0x09;
    private static final int sak_mfc_1k                      = 0x08;
    private static final int sak_mfc_4k                      = 0x18; // 24
    private static final int sak_mfp_2k_sl1                  = 0x08;
    private static final int sak_mfp_4k_sl1                  = 0x18; // 24
    private static final int sak_mfp_2k_sl2                  = 0x10;
    private static final int sak_mfp_4k_sl2                  = 0x11; // 17
    private static final int sak_mfp_2k_sl3                  = 0x20; // 32
    private static final int sak_mfp_4k_sl3                  = 0x20; // 32
    private static final int sak_desfire                     = 0x20; // 32
    private static final int sak_jcop                        = 0x28; // 40

    /**
     * Each ATQA value puts the first ATQA byte in bits 8 to 15 and the second in bits 0 to 7,
     * matching how getCardType builds its key from atqa_1 and atqa_2.
     */
    private static final int atqa_ul                         = 0x4400;
    private static final int atqa_ulc                        = 0x4400;
    private static final int atqa_mfc                        = 0x0200;
    private static final int atqa_mfp_s                      = 0x0400;
    private static final int atqa_mfp_x                      = 0x4200;
    private static final int atqa_desfire                    = 0x4403;
    private static final int atqa_jcop                       = 0x0400;
    private static final int atqa_mini                       = 0x0400;


    private static final int mifare_ultralight               = 0x01;
    private static final int mifare_ultralight_c             = 0x02;
    private static final int mifare_classic                  = 0x03;
    private static final int mifare_classic_1k               = 0x04;
    private static final int mifare_classic_4k               = 0x05;
    private static final int mifare_plus                     = 0x06;
    private static final int mifare_plus_2k_sl1              = 0x07;
    private static final int mifare_plus_4k_sl1              = 0x08;
    private static final int mifare_plus_2k_sl2              = 0x09;
    private static final int mifare_plus_4k_sl2              = 0x0A;
    private static final int mifare_plus_2k_sl3              = 0x0B;
    private static final int mifare_plus_4k_sl3              = 0x0C;
    private static final int mifare_desfire                  = 0x0D;

    private static final int jcop                            = 0x0F;
    private static final int mifare_mini                     = 0x10;


	/**
	 * Results of the single-byte overload, which only ever returns CONTACTLESS_CARD_TYPE_A_CPU or
	 * CONTACTLESS_CARD_UNKNOWN.
	 */
	public static final int CONTACTLESS_CARD_TYPE_A_CPU   = 0x00;
	/* CPU card*/
	public static final int CONTACTLESS_CARD_TYPE_B_CPU   = 0x100;
	/* CPU card*/
	public static final int CONTACTLESS_CARD_TYPE_A_CLASSIC_MINI   = 0x01;
	/*  Mifare Mini card*/
	public static final int CONTACTLESS_CARD_TYPE_A_CLASSIC_1K   = 0x02;
	/* Mifare Classic 1K card*/
	public static final int CONTACTLESS_CARD_TYPE_A_CLASSIC_4K   = 0x03;
	/* Mifare Classic 4K card*/
	public static final int CONTACTLESS_CARD_TYPE_A_UL_64   = 0x04;
	/* Mifare Ultra Light 64 card*/
	public static final int CONTACTLESS_CARD_TYPE_A_UL_192   =0x05 ;
	/*Mifare Ultra Light 192 card*/
	public static final int CONTACTLESS_CARD_TYPE_A_MP_2K_SL1   =0x06;
	/*Mifare Plus-2K, Security Level1 */
	public static final int CONTACTLESS_CARD_TYPE_A_MP_4K_SL1    =0x07;
	/*Mifare Plus-4K, Security Level1 */
	public static final int CONTACTLESS_CARD_TYPE_A_MP_2K_SL2  =0x08;
	/*Mifare Plus-2K, Security Level2 */
	public static final int CONTACTLESS_CARD_TYPE_A_MP_4K_SL2  =0x09;
	/*Mifare Plus-4K, Security Level2 */

	public static final int CONTACTLESS_CARD_UNKNOWN          = 0xff;  //  unknown


    /**
     * Results of the four-argument overload. CONTACTLESS_CARD_S50 shares the value 0 with
     * CONTACTLESS_CARD_TYPE_A_CPU, so a caller must know which overload produced a number.
     */
    public static final int CONTACTLESS_CARD_S50 		= 0;   /*! S50 card*/
    public static final int CONTACTLESS_CARD_S70 		= 1;   /*! S70 card*/
    public static final int CONTACTLESS_CARD_PRO  		=2;   	/*! PRO card*/
    public static final int CONTACTLESS_CARD_S50_PRO 	=3;   /*! S50 Pro card*/
    public static final int CONTACTLESS_CARD_S70_PRO 	=4;   /*! S70 Pro card*/
    
    public static final int CONTACTLESS_CARD_CPU = 5;   /*! CPU card*/


	/**
	 * Shifts the SAK right by 5 and tests the low bit, which is bit 0x20 of the byte. Example:
	 * 0x28 gives 1 and so TYPE_A_CPU, while 0x08 gives 0 and so UNKNOWN. For a negative byte, the
	 * arithmetic shift still leaves bit 0x20 in the tested position.
	 */
	public static int getCardType(byte cardType ){
        /*
        SAK (SELECT_ACKNOWLEDGE) - 8 bits, b6=1: ISO 14443-4 compliant
          */
		if(((cardType>>5)&0x01)==0x01)
			return CONTACTLESS_CARD_TYPE_A_CPU;
		return CONTACTLESS_CARD_UNKNOWN;
	}
	
	/*
    *  Detects the card type from the SAK and ATQA bytes
    */
	public static int getCardType(int sak, int atqa_1, int atqa_2, byte typeByte) {
		int sak_atqa =0;
		int detected_card = CONTACTLESS_CARD_UNKNOWN;
		// Key layout: SAK in bits 24 to 31, atqa_1 in bits 8 to 15, atqa_2 in bits 0 to 7, with
		// bits 16 to 23 left zero. Example: SAK 0x08 with ATQA 0x02 0x00 gives 0x08000200.
		sak_atqa = sak<<24 |  (atqa_1<<8) | atqa_2 ;
		Log.d("CardType", "%s pHasMoreCards = %d sak_atqa= %d detected_card= %d" + sak_atqa + detected_card);

		// Example: ATQA 0x42 0x00 with SAK 0x08 gives 0x08004200, which becomes 0x08000200 and so
		// matches the atqa_mfc label. In this pass the high nibble of atqa_1 plays no part.
		sak_atqa &= 0xFFFF0FFF; // clear the upper nibble of the ATQA
		Log.d("CardType", " sak_atqa = %d \n" + sak_atqa);
		// First pass: pairs of the 1K kind and the mini pair map to S50, and pairs of the 4K kind
		// map to S70.
		switch(sak_atqa){
			case (sak_mfc_1k<<24) | atqa_mfc:
			case (sak_mfp_2k_sl1<<24) | atqa_mfp_s:
			case (sak_mfp_2k_sl1<<24) | atqa_mfp_x:
			case (sak_mini<<24) | atqa_mini:
				detected_card = CONTACTLESS_CARD_S50;	
				break;
			case (sak_mfc_4k<<24) | atqa_mfc:
			case (sak_mfp_4k_sl1<<24) | atqa_mfp_s:
			case (sak_mfp_4k_sl1<<24) | atqa_mfp_x:
				detected_card = CONTACTLESS_CARD_S70;	
				break;
			default:
				break;
		}
		
		android.util.Log.d("CardType", "detected_card= %d\n" +  detected_card);
		
		if(detected_card == CONTACTLESS_CARD_UNKNOWN){
			// Writes the raw decimal bytes to the log file, but only when the masked pass matched
			// nothing.
			logfile.printLog("cardbyte:"+sak+":"+atqa_1+":"+atqa_2);
			
			// The key is rebuilt without the mask, so these labels compare the full ATQA. Example:
			// SAK 0x00 with ATQA 0x44 0x00 gives 0x00004400, which matches the Ultralight label
			// and yields S50. Masked, the same pair would have become 0x00000400 and matched
			// nothing.
			sak_atqa = sak<<24 |  (atqa_1<<8) | atqa_2 ;
			switch(sak_atqa)
			{
			case (sak_ul<<24) | atqa_ul:
			case (sak_mfp_2k_sl2<<24) | atqa_mfp_s:
			case (sak_mfp_2k_sl2<<24) | atqa_mfp_x:
				detected_card = CONTACTLESS_CARD_S50;
				break;
			case (sak_mfp_4k_sl2<<24) | atqa_mfp_s:
			case (sak_mfp_4k_sl2<<24) | atqa_mfp_x:
				detected_card = CONTACTLESS_CARD_S70;
				break;
			// SAK 0x20 with ATQA 0x04 0x00, 0x42 0x00 or 0x44 0x03 is classed as CPU.
			case (sak_desfire<<24) | atqa_jcop:
			case (sak_mfp_2k_sl3<<24) | atqa_mfp_x:
			case (sak_desfire<<24) | atqa_desfire:
				detected_card = CONTACTLESS_CARD_CPU;
				break;
			// SAK 0x28 with ATQA 0x04 0x00 counts as CPU only when typeByte is the character 'A'
			// or 'B'.
			case (sak_jcop<<24) | atqa_jcop:
				if(typeByte == 'A'|| typeByte == 'B'){
					detected_card = CONTACTLESS_CARD_CPU;
					break;
				}
				detected_card = CONTACTLESS_CARD_UNKNOWN;
				break;
			default:
				break;
			}
		}
		
		// Final fallback: any pair still unmatched is reported as CPU when typeByte is 'A' or 'B'.
		// Example: SAK 0x20 with ATQA 0x00 0x44 makes key 0x20000044, which matches no label, so
		// typeByte 'A' returns 5.
		if(detected_card == CONTACTLESS_CARD_UNKNOWN){
			if(typeByte == 'A'|| typeByte == 'B'){
				detected_card = CONTACTLESS_CARD_CPU;
			}else{
				detected_card = CONTACTLESS_CARD_UNKNOWN;
			}
		}
		
		android.util.Log.d("CardType", "detected_card===== %d\n" +  detected_card);
		// The result is always CONTACTLESS_CARD_S50, S70, CPU or UNKNOWN.
		return detected_card;
	}
}
