/*
 * Part of the backend stand-in (see Server): articles, work state, profile and notes (get_info.php, nurse_bill.php get_nurse_state, nurse_order.php set_nurse_state, userinfo.php set, get_memo.php).
 */
package stub;

public class Info {
}
