// Stand-in for Google Play Billing's product entry of a product query (the billing service is not
// rebuilt).
package u1;

public class m_2 {
    public final String a;

    public m_2(String sku) {
        this.a = sku;
    }
}
