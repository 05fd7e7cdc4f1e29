/*
 * Part of the backend stand-in (see Server): open orders and commissions (nurse_order.php get_not_rec_list, order_nurse_receive, get_order_draw).
 */
package stub;

public class Grabbing {
}
