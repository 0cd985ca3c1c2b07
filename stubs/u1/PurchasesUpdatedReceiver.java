// Stand-in for Google Play Billing's receiver of purchase updates (the billing service is not
// rebuilt): hands a result to the app's PurchasesUpdatedListener until g() detaches it.
package u1;

public class PurchasesUpdatedReceiver {
    public f_2 listener;

    public PurchasesUpdatedReceiver(f_2 listener) {
        this.listener = listener;
    }

    public void g() {
        listener = null;
    }
}
