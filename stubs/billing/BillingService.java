package billing;

/**
 * Stand-in for the app-store billing service, which is not rebuilt here. It answers every
 * purchase as unpaid; only a test's own call to setPaid changes that answer.
 */
public final class BillingService {

    private static boolean paid = false;

    private BillingService() {
    }

    /** Asks for the item to be bought and tells whether it is paid. */
    public static boolean purchase(String item) {
        return paid;
    }

    /** For tests only: sets the answer that purchase gives. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }
}
