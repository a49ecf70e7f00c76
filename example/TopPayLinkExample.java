import com.melvavio.security.TopPayLink;

/**
 * The merchant site's part: queries the gateway that TopPayLink.ini names about orders of stubs/orders.txt.
 * Run from the repo root, with the gateway stand-in listening on the ini's port:
 * java -cp target/classes example/TopPayLinkExample.java
 */
public class TopPayLinkExample
{
    public static void main(String[] args)
    {
        TopPayLink tpl = new TopPayLink("TopPayLink.ini");
        // Java evaluates the concatenation left to right, so ErrorCode is read after
        // initTopPayLink has set it.
        System.out.println("initTopPayLink: " + tpl.initTopPayLink() + " ErrorCode " + tpl.ErrorCode);

        String status = tpl.inqueryOrder("8880000000001", "ORD0000002", "000000025050", "156", "20261203", "0001");
        System.out.println("inqueryOrder ORD0000002 status: " + status + " ErrorCode " + tpl.ErrorCode);

        String stat = tpl.inqueryStat("8880000000001", "20261201", "20261231", "156", "0001");
        // The stat reply is a 4-digit count then a 12-digit amount: "0003000000038050" prints
        // count 0003 amount 000000038050. Null is tested before substring.
        System.out.println("inqueryStat 156/0001 in December: " + (stat == null ? null
                : "count " + stat.substring(0, 4) + " amount " + stat.substring(4)) + " ErrorCode " + tpl.ErrorCode);

        int batch = tpl.inqueryBatch("8880000000001", "20261201", "20261231", "156", "0001", "batch.txt");
        System.out.println("inqueryBatch to batch.txt: " + batch + " ErrorCode " + tpl.ErrorCode);

        System.out.println("finalizeTopPayLink: " + tpl.finalizeTopPayLink());
    }
}
