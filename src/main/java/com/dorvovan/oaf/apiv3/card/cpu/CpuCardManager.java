/*
 * Tracks, for each card type, whether its CPU card slot is active and whether it is in secure
 * mode, using one map that every method locks on. getInstance returns a single shared instance
 * that is created on first use. A card type with no entry reads as inactive and not secure, so
 * deactivating a slot or clearing the slots simply removes entries.
 */
package com.dorvovan.oaf.apiv3.card.cpu;

import com.dorvovan.oaf.apiv3.device.reader.CardType;

import java.util.HashMap;

public class CpuCardManager {

    /**
     * Holds entries only for active slots, which keeps an absent key and an inactive slot the same
     * thing.
     */
    private final HashMap<CardType, SlotState> slotStates = new HashMap();

    class SlotState{
        boolean active;
        boolean secure;

        public SlotState(boolean active, boolean secure) {
            this.active = active;
            this.secure = secure;
        }
    }

    public static CpuCardManager getInstance() {
        return CpuCardManager.InstanceHolder.INSTANCE;
    }

    public void setActive(CardType cardType, boolean active) {
        setActiveSecure(cardType, active, false);
    }

    /**
     * Activating replaces any earlier state rather than merging with it, so setActive(RF, true)
     * after setActiveSecure(RF, true, true) leaves RF not secure. Deactivating drops the secure
     * flag along with the entry.
     */
    public void setActiveSecure(CardType cardType, boolean active, boolean secure) {
        synchronized (slotStates) {
            if (active) {
                slotStates.put(cardType, new SlotState(true, secure));
            } else {
                slotStates.remove(cardType);
            }
        }
    }

    public boolean isActive(CardType cardType) {
        synchronized (slotStates) {
            if (slotStates.containsKey(cardType)) {
                return slotStates.get(cardType).active;
            }
            return false;
        }
    }

    public boolean isSecure(CardType cardType) {
        synchronized (slotStates) {
            if (slotStates.containsKey(cardType)) {
                return slotStates.get(cardType).secure;
            }
            return false;
        }
    }

    /**
     * Removes only the RF and ICC1 entries; any other card type keeps its state.
     */
    public void clearSlots() {
        synchronized (slotStates) {
            if (slotStates.containsKey(CardType.RF)) {
                slotStates.remove(CardType.RF);
            }
            if (slotStates.containsKey(CardType.ICC1)) {
                slotStates.remove(CardType.ICC1);
            }
        }
    }

    /**
     * Class initialization runs once, on the first getInstance call, so every caller receives the
     * same object.
     */
    private static class InstanceHolder {
        static final CpuCardManager INSTANCE = new CpuCardManager();
    }
}
