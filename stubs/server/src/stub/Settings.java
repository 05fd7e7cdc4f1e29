/*
 * Part of the backend stand-in (see Server): settings, account and reports (userinfo.php modify_pass, account.php get_account_money, setSuggest.php, report.php, version.php).
 */
package stub;

public class Settings {
}
