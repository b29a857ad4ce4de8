package handlers;

import com.solrozo.qcm.monetizations.core.OwnedPurchase;

/**
 * Claims an unacknowledged purchase found at billing setup; true stops the search.
 */
public interface PurchaseHandler {
    boolean handlePurchase(OwnedPurchase purchase);
}
