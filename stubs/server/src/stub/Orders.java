/*
 * Part of the backend stand-in (see Server): the nurse's orders: list, details, follow-up, payment confirmation (nurse_bill.php get_order_list / get_order_follow / add_follow_state / get_order_follow_state, get_bill.php get_peizhen_detail / get_peihu_detail, nurse_order.php receive_money).
 */
package stub;

public class Orders {
}
