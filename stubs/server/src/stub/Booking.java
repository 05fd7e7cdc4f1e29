/*
 * Part of the backend stand-in (see Server): booking (get_bill.php cities, packages and members, hospital.php, cost_issue.php, member_issue.php, account.php get_notice / pay_at_hospital).
 */
package stub;

public class Booking {
}
