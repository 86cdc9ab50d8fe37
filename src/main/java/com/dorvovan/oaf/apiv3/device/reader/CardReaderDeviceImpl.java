/*
 * Drives the contactless field for CardType.RF and, for any other type, the contact slot numbered
 * by CardTypes.toSlotIndex; a driver return of 0 counts as success.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import com.dorvovan.common.Logger2;
import com.xinguodu.ddiinterface.Ddi;

/** The contact slot and the contactless field of the driver. */
public class CardReaderDeviceImpl implements CardReaderDevice {

    private static final int RF_TYPE_A_B = 0;

    @Override
    public boolean enable(CardType cardType) {
        int ret = cardType == CardType.RF ? Ddi.ddi_rf_open() : Ddi.ddi_iccpsam_open(CardTypes.toSlotIndex(cardType));
        Logger2.debug("enable {} ret {}", cardType, ret);
        return ret == 0;
    }

    @Override
    public boolean disable(CardType cardType) {
        int ret = cardType == CardType.RF ? Ddi.ddi_rf_close() : Ddi.ddi_iccpsam_close(CardTypes.toSlotIndex(cardType));
        return ret == 0;
    }

    @Override
    public boolean detect(CardType cardType) {
        if (cardType == CardType.RF) {
            // Detection of a contactless card works by powering the card on in the field.
            return Ddi.ddi_rf_poweron(RF_TYPE_A_B) == 0;
        }
        return Ddi.ddi_iccpsam_get_status(CardTypes.toSlotIndex(cardType)) == 0;
    }
}
